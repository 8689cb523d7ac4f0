/*
 * Holds the node base URL and bearer token that NotificationSync puts into its request URLs and
 * Authorization headers. Sessions compare by value.
 */
package app.audio;

import java.util.Objects;

public final class Session {
    // Base URL of the node's API.
    public final String nodeUrl;
    public final String token;

    public Session(String nodeUrl, String token) {
        this.nodeUrl = nodeUrl;
        this.token = token;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Session)) return false;
        Session o = (Session) other;
        return Objects.equals(nodeUrl, o.nodeUrl) && Objects.equals(token, o.token);
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares, so equal sessions get equal hashes.
        int result = nodeUrl.hashCode();
        return 31 * result + token.hashCode();
    }

    @Override
    public final String toString() {
        return "Session(nodeUrl=" + nodeUrl + ", token=" + token + ")";
    }
}
