/*
 * Carries a URL, an optional MIME type and a file name as Tauri command arguments. url starts
 * empty and name starts as "download", and both setters reject null. mime starts null and may stay
 * null.
 */
package chat.dissent.mobile.phone;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class UrlArgs {
    private String mime;
    private String url = "";
    private String name = "download";

    public final String getMime() {
        return this.mime;
    }

    public final String getName() {
        return this.name;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setMime(String mime) {
        this.mime = mime;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    public final void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }
}
