/*
 * Tests push handling against a mock server acting as the node, with a session pointing at it
 * stored before each test. Message pushes fetch pending items and show each one as a notification,
 * using the per-device encrypted preview when it decrypts and the plain one otherwise. The items
 * are then acknowledged. Other tests cover call pushes, sync outcomes, item parsing, the
 * stay-connected service's long-poll loop with its stop and backoff paths, and open-target
 * intents. The envelope helper builds previews in the format the plug-in must decrypt: ECDH with
 * an ephemeral P-256 key, an HMAC-SHA256 key derivation, then AES-GCM.
 */
package chat.dissent.mobile.phone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import app.audio.ListItem;
import app.audio.NotificationSync;
import app.audio.PreviewKeys;
import app.audio.ShowOutcome;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import java.math.BigInteger;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.crypto.*;
import javax.crypto.spec.*;
import links.LinkReceiver;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import store.SessionStore;

public class PushSyncTest extends PluginHarness {
    private final MockWebServer node = new MockWebServer();

    @Before
    public void session() throws Exception {
        node.start();
        // The mock server's base URL ends in a slash, which is dropped before it is stored as
        // nodeUrl.
        call("sessionSet", "{\"nodeUrl\":\"" + node.url("").toString().replaceAll("/$", "") + "\",\"token\":\"tok\"}");
    }

    @After
    public void stopNode() throws Exception {
        node.shutdown();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    private Notification shown(int id) {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String note(int id) {
        Notification n = shown(id);
        // Formats a notification as "title|text" so a whole notification can be compared in one
        // assertion.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static String target(Notification n) {
        // Reads the open-target string carried by the notification's tap intent, for example
        // "dm:t".
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("dissent_open");
    }

    private static void push(String... kv) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        Robolectric.setupService(PushFcm.class).onMessageReceived(new RemoteMessage(data));
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls for up to about 10 seconds (1000 × 10 ms), then asserts, so a timeout fails the
        // test instead of hanging it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    private static KeyPair ecKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /** The uncompressed point: the last 65 bytes of the X.509 form. */
    private static byte[] raw(PublicKey key) {
        byte[] x509 = key.getEncoded();
        // Relies on the point being the tail of the encoding, which holds for the P-256 keys made
        // by ecKey.
        return Arrays.copyOfRange(x509, x509.length - 65, x509.length);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The parts are fed in order, so the MAC covers their concatenation.
        for (byte[] p : parts) mac.update(p);
        return mac.doFinal();
    }

    /** A p1 envelope of {"t":text} for the device key whose raw public point is to. */
    private static String envelope(byte[] to, String text) throws Exception {
        KeyPair eph = ecKey();
        byte[] ephRaw = raw(eph.getPublic());
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(eph.getPrivate());
        ka.doPhase(PreviewKeys.decodePublicKey(to), true);
        // The salt is 130 bytes: the ephemeral point in bytes 0–64, followed by the recipient's
        // point in bytes 65–129.
        byte[] salt = Arrays.copyOf(ephRaw, 130);
        System.arraycopy(to, 0, salt, 65, 65);
        // The inner HMAC keys the salt over the shared secret to get a pseudorandom key. The outer
        // one expands it with the label and a counter byte of 1, giving one 32-byte block used as
        // the AES-256 key.
        byte[] key = hmac(hmac(salt, ka.generateSecret()), "dissent-preview-v1".getBytes(UTF_8), new byte[] {1});
        // A zero nonce is used, but every call makes a new ephemeral key, so each envelope is
        // encrypted under a different derived key.
        byte[] iv = new byte[12];
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        // The format is "p1.", then the ephemeral point, nonce and ciphertext with its GCM tag,
        // each as unpadded URL-safe Base64.
        return "p1." + e.encodeToString(ephRaw) + "." + e.encodeToString(iv) + "."
                + e.encodeToString(c.doFinal(("{\"t\":\"" + text + "\"}").getBytes(UTF_8)));
    }

    @Test
    public void notifyPermission() throws Exception {
        // Without the permission the command reports false and asks for POST_NOTIFICATIONS; once
        // it is granted, the same command reports true.
        assertFalse(call("notifyPermission", "{}").result.getBoolean("granted"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call("notifyPermission", "{}").result.getBoolean("granted"));
    }

    @Test
    public void tokens() throws Exception {
        assertEquals(FirebaseMessaging.getInstance().a(), call("pushToken", "{}").result.getString("token"));
        // A new token delivered to the messaging service must reach the web side as a push-token
        // event.
        Robolectric.setupService(PushFcm.class).onNewToken("n1");
        assertTrue(events.contains("push-token {\"token\":\"n1\"}"));
    }

    /** Each row shows its preview decrypted for this device's key, else the plain one; all are acked. */
    @Test
    public void messagePush() throws Exception {
        byte[] pub = Base64.getDecoder().decode(call("previewKeyNew", "{}").result.getString("public_key"));
        // The key id is the first 16 hex digits of SHA-256 over the raw public point; %064x keeps
        // leading zero bytes, so the prefix always has 16 digits.
        String kid = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(pub))).substring(0, 16);
        String good = envelope(pub, "secret");
        // Row 1 is sealed for this device and should read "secret". Row 2 is sealed for an
        // unrelated key and has a blank sender. Row 3 has four characters cut from its ciphertext,
        // so it fails authentication. Rows 2 and 3 fall back to their plain previews.
        String[][] rows = {{"1", "Ann", good}, {"2", " ", envelope(raw(ecKey().getPublic()), "x")}, {"3", "Bo", good.substring(0, good.length() - 4)}};
        StringBuilder body = new StringBuilder();
        for (String[] r : rows) {
            // %1$s reuses the row id, so the plain previews are "p1", "p2" and "p3".
            body.append(body.length() == 0 ? "" : ",").append(String.format(
                    "{\"id\":\"%s\",\"type\":\"dm\",\"sender_name\":\"%s\",\"preview\":\"p%1$s\",\"target_id\":\"t\",\"previews\":{\"%s\":\"%s\"}}",
                    r[0], r[1], kid, r[2]));
        }
        // The first response answers the pending-list fetch, the second answers the
        // acknowledgement.
        node.enqueue(json("{\"data\":[" + body + "]}"));
        node.enqueue(json("{}"));
        push("type", "message");
        // Notification ids are the hashCode of each item's id string; the blank sender in row 2
        // shows the default title.
        assertEquals("Ann|secret Dissent|p2 Bo|p3", note("1".hashCode()) + " " + note("2".hashCode()) + " " + note("3".hashCode()));
        assertEquals("dm:t", target(shown("1".hashCode())));
        RecordedRequest pending = node.takeRequest();
        assertEquals("GET /api/v1/notifications/pending Bearer tok", pending.getMethod() + " " + pending.getPath() + " " + pending.getHeader("Authorization"));
        RecordedRequest ack = node.takeRequest();
        // All three ids are acknowledged, including the rows whose decryption failed.
        assertEquals("/api/v1/notifications/ack {\"ids\":[\"1\",\"2\",\"3\"]}", ack.getPath() + " " + ack.getBody().readUtf8());
    }

    @Test
    public void callPushWithNodeDown() throws Exception {
        // With the node unreachable, the sync that the push triggers fails.
        node.shutdown();
        push("type", "call", "conversation_id", "c1");
        // The call notification is still shown at 4204 with a full-screen intent, and the failed
        // sync leaves a generic notification at 4203.
        assertEquals("call:c1", target(shown(4204)));
        assertNotNull(shown(4204).fullScreenIntent);
        assertEquals("Dissent|You may have new messages", note(4203));
    }

    @Test
    public void outcomes() throws Exception {
        // The five responses are consumed in order: a 500 error, an empty list, a body that is not
        // JSON, one item, then the acknowledgement for that item.
        node.enqueue(new MockResponse().setResponseCode(500));
        node.enqueue(json("{\"data\":[]}"));
        node.enqueue(json("oops"));
        node.enqueue(json("{\"data\":[{\"id\":\"9\"}]}"));
        node.enqueue(json("{}"));
        List<ShowOutcome> got = new ArrayList<>();
        // The results are: 500 gives FAILED, the empty list gives NOTHING, the non-JSON body also
        // gives NOTHING, and the single item gives SHOWN and triggers the acknowledgement request.
        for (int i = 0; i < 4; i++) got.add(NotificationSync.syncNotifications(activity));
        // Clearing the session makes the fifth sync return FAILED without any request, so the
        // count stays at 5: four fetches plus one acknowledgement.
        call("sessionSet", "{}");
        got.add(NotificationSync.syncNotifications(activity));
        assertEquals("[FAILED, NOTHING, NOTHING, SHOWN, FAILED]", got.toString());
        assertEquals(5, node.getRequestCount());
    }

    @Test
    public void parseNotifications() {
        // A dm becomes "dm:target". A channel with a server becomes "channel:server:target". An
        // item with no type and a blank server becomes "channel:target". A missing or blank sender
        // gives the default title.
        List<ListItem> l = NotificationSync.parseNotifications("{\"data\":[{\"id\":\"1\",\"type\":\"dm\",\"target_id\":\"a\"},"
                + "{\"id\":\"2\",\"type\":\"channel\",\"server_id\":\"s\",\"target_id\":\"b\",\"sender_name\":\"Al\"},"
                + "{\"id\":\"3\",\"server_id\":\" \",\"target_id\":\"c\",\"sender_name\":\" \"}]}");
        StringBuilder s = new StringBuilder();
        for (ListItem i : l) s.append(i.id).append(' ').append(i.openTarget).append(' ').append(i.title).append(';');
        assertEquals("1 dm:a Dissent;2 channel:s:b Al;3 channel:c Dissent;", s.toString());
        // Items lacking target_id or id are dropped.
        assertTrue(NotificationSync.parseNotifications("{\"data\":[{\"id\":\"1\"},{\"type\":\"dm\"}]}").isEmpty());
        assertTrue(NotificationSync.parseNotifications("{}").isEmpty());
    }

    private ServiceController<StayConnected> stayStart() throws Exception {
        // The command only records a start request, so the service is built from the recorded
        // intent and onStartCommand is called here directly.
        call("stayStart", "{}");
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<StayConnected> c = Robolectric.buildService(StayConnected.class, started).create();
        c.get().onStartCommand(started, 0, 1);
        return c;
    }

    @Test
    public void stayStartStop() throws Exception {
        // Queued in order: a wait response carrying a call wake, the pending list, then its
        // acknowledgement.
        node.enqueue(json("{\"wake\":{\"type\":\"call\",\"conversation_id\":\"c2\"}}"));
        node.enqueue(json("{\"data\":[{\"id\":\"5\",\"sender_name\":\"Cy\",\"preview\":\"hi\"}]}"));
        node.enqueue(json("{}"));
        ServiceController<StayConnected> c = stayStart();
        assertEquals(4202, shadowOf(c.get()).getLastForegroundNotificationId());
        // The fourth request is the loop's next wait; with nothing queued, the mock server holds
        // it open.
        waitFor(() -> node.getRequestCount() >= 4);
        // The assertion combines the first request's path with the second request's Authorization
        // header.
        assertEquals("/api/v1/notifications/wait Bearer tok", node.takeRequest().getPath() + " " + node.takeRequest().getHeader("Authorization"));
        assertEquals("Cy|hi", note("5".hashCode()));
        assertEquals("call:c2", target(shown(4204)));
        call("stayStop", "{}");
        assertEquals(StayConnected.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The worker thread is captured before destroy so its exit and any uncaught exception can
        // be checked afterwards.
        Thread worker = c.get().worker;
        List<Throwable> crashes = new ArrayList<>();
        worker.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        c.destroy();
        // Answers the held wait request so the worker can return from it, notice the stop and
        // exit.
        node.enqueue(json("{}"));
        worker.join(5000);
        assertFalse(StayConnected.running || worker.isAlive());
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void stayStopDuringBackoff() throws Exception {
        // With no active network the service waits instead of contacting the node.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        ServiceController<StayConnected> c = stayStart();
        Thread worker = c.get().worker;
        List<Throwable> crashes = new ArrayList<>();
        worker.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // TIMED_WAITING shows the worker is inside its timed backoff wait when the service is
        // destroyed; it must still exit without crashing and without any request.
        waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING);
        c.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals("[] 0", crashes + " " + node.getRequestCount());
    }

    @Test
    public void stayUnauthorized() throws Exception {
        node.enqueue(new MockResponse().setResponseCode(401));
        ServiceController<StayConnected> c = stayStart();
        // A 401 from the node makes the service stop itself and clears the stored session.
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
        assertNull(SessionStore.load(activity));
        c.destroy();
    }

    @Test
    public void openTarget() throws Exception {
        // While a link listener is registered, an open intent is delivered at once as an event.
        controller.newIntent(new Intent().putExtra("dissent_open", "dm:a"));
        assertTrue(events.contains("open-target {\"target\":\"dm:a\"}"));
        LinkReceiver.listener = null;
        // With the listener cleared, the target is held until taken; openTargetTake returns it
        // once, then null.
        controller.newIntent(new Intent().putExtra("dissent_open", "dm:b"));
        assertEquals("dm:b", call("openTargetTake", "{}").result.getString("target"));
        assertTrue(call("openTargetTake", "{}").result.isNull("target"));
    }
}
