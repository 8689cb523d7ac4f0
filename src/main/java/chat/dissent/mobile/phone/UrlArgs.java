package chat.dissent.mobile.phone;

import Q2.e;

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
        e.e("<set-?>", name);
        this.name = name;
    }

    public final void setUrl(String url) {
        e.e("<set-?>", url);
        this.url = url;
    }
}
