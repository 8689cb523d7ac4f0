/*
 * Carries a node URL and a token as Tauri command arguments. Both start null and the setters
 * accept null, so readers must handle a missing value.
 */
package chat.dissent.mobile.phone;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SessionArgs {
    private String nodeUrl;
    private String token;

    public final String getNodeUrl() {
        return this.nodeUrl;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setNodeUrl(String nodeUrl) {
        this.nodeUrl = nodeUrl;
    }

    public final void setToken(String token) {
        this.token = token;
    }
}
