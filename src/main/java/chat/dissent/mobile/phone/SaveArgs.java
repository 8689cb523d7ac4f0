package chat.dissent.mobile.phone;

import Q2.e;

import app.tauri.annotation.InvokeArg;

/**
 * Omitted fields fall back to empty data, the generic binary MIME type and the file name
 * "download".
 */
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
        e.e("<set-?>", data);
        this.data = data;
    }

    public final void setMime(String mime) {
        e.e("<set-?>", mime);
        this.mime = mime;
    }

    public final void setName(String name) {
        e.e("<set-?>", name);
        this.name = name;
    }
}
