package store;

import android.content.Context;

import app.audio.SecureStore;
import app.audio.Session;

/** The node session kept in the secure store by sessionSet. */
public final class SessionStore {
    private SessionStore() {
    }

    /** The stored session, or null when either value is missing or cannot be read. */
    public static Session load(Context ctx) {
        try {
            SecureStore store = SecureStore.getInstance(ctx);
            String nodeUrl = store.get("dissent-native", "node_url");
            String token = store.get("dissent-native", "token");
            if (nodeUrl == null || token == null) {
                return null;
            }
            return new Session(nodeUrl, token);
        } catch (Exception e) {
            return null;
        }
    }
}
