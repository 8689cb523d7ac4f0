/*
 * Exercises the plug-in's secure-storage commands for keychain entries, the session and the
 * preview key pair, all backed by the "dissent-secure" preferences file. ok runs a command through
 * the harness and fails the test on any error. The later tests read and tamper with the stored
 * values directly to check that they are sealed and that a corrupted key is handled.
 */
package chat.dissent.mobile.phone;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import app.audio.SecureStore;
import app.audio.Session;
import app.tauri.plugin.JSObject;

import java.util.Base64;

import org.junit.Test;

public class SecureStoreTest extends PluginHarness {
    /**
     * The prefix is deliberately left unclosed; callers append "}" or more fields.
     */
    static final String SA = "{\"service\":\"s\",\"account\":\"a\"";

    JSObject ok(String cmd, String json) throws Exception {
        app.tauri.plugin.Invoke i = call(cmd, json);
        assertNull(i.error);
        return i.result;
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("dissent-secure", 0);
    }

    String key(String s, String a) {
        return SecureStore.buildKey(s, a);
    }

    @Test
    public void keychainSetGetDelete() throws Exception {
        // A missing entry reads as null, and a set without a value stores the empty string rather
        // than null.
        assertTrue(ok("keychainGet", SA + "}").isNull("value"));
        ok("keychainSet", SA + ",\"value\":\"v\"}");
        assertEquals("v", ok("keychainGet", SA + "}").getString("value"));
        ok("keychainSet", SA + "}");
        assertEquals("", ok("keychainGet", SA + "}").getString("value"));
        ok("keychainDelete", SA + "}");
        assertTrue(ok("keychainGet", SA + "}").isNull("value"));
    }

    @Test
    public void sessionSet() throws Exception {
        ok("sessionSet", "{\"nodeUrl\":\"https://n\",\"token\":\"t\"}");
        assertEquals(new Session("https://n", "t"), store.SessionStore.load(activity));
        // A session without a token clears the stored one, and nothing is left in the preferences
        // file.
        ok("sessionSet", "{\"nodeUrl\":\"https://n\"}");
        assertNull(store.SessionStore.load(activity));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void previewKeyNewGetDrop() throws Exception {
        JSObject made = ok("previewKeyNew", "{}");
        byte[] pub = Base64.getDecoder().decode(made.getString("public_key"));
        // 65 bytes starting with 0x04 is the uncompressed form of a P-256 point.
        assertEquals(65, pub.length);
        assertEquals(4, pub[0]);
        assertTrue(made.getLong("created_at") > 0);
        assertEquals(made.toString(), ok("previewKeyGet", "{}").toString());
        ok("previewKeyDrop", "{}");
        assertEquals(0, ok("previewKeyGet", "{}").length());
    }

    @Test
    public void storedValuesAreSealed() throws Exception {
        ok("keychainSet", SA + ",\"value\":\"plain-secret\"}");
        String stored = prefs().getString(key("s", "a"), null);
        byte[] raw = Base64.getDecoder().decode(stored);
        // Decoding as ISO-8859-1 maps each byte to one character, so the search also covers the
        // plaintext appearing raw inside the decoded bytes.
        assertFalse(stored.contains("plain-secret") || new String(raw, "ISO-8859-1").contains("plain-secret"));
        // Flipping one bit of the GCM tag must make reading the value throw instead of returning
        // altered data.
        raw[raw.length - 1] ^= 1;
        prefs().edit().putString(key("s", "a"), Base64.getEncoder().encodeToString(raw)).commit();
        assertThrows(javax.crypto.AEADBadTagException.class, () -> SecureStore.getInstance(activity).get("s", "a"));
        // Different service/account pairs must not collide even when "|" appears inside them.
        assertNotEquals(key("a|b", "c"), key("a", "b|c"));
    }

    @Test
    public void unreadablePreviewKeyLoadsAsNull() throws Exception {
        ok("previewKeyNew", "{}");
        // Overwriting the public part with bytes that are not a valid key must make previewKeyGet
        // report no key rather than fail.
        prefs().edit().putString(key("dissent-preview", "public"), "AAAA").commit();
        assertEquals(0, ok("previewKeyGet", "{}").length());
    }
}
