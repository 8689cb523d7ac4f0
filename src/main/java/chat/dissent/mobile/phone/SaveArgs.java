/*
 * Carries the data, MIME type and file name of a Tauri command argument. Absent fields keep their
 * defaults: empty data, the generic binary type application/octet-stream and the name "download".
 * Each setter throws on null, so a default is replaced only by a real string.
 */
package chat.dissent.mobile.phone;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SaveArgs {
    private String data = "";
    private String mime = "application/octet-stream";
    private String name = "download";

    public final String getData() {
        return this.data;
    }

    public final String getMime() {
        return this.mime;
    }

    public final String getName() {
        return this.name;
    }

    public final void setData(String data) {
        Intrinsics.checkNotNullParameter(data, "<set-?>");
        this.data = data;
    }

    public final void setMime(String mime) {
        Intrinsics.checkNotNullParameter(mime, "<set-?>");
        this.mime = mime;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }
}
