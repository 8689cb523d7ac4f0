/*
 * Fetches the node's pending notification rows over HTTP, posts each as an Android notification,
 * then acknowledges them with a POST that lists their ids. syncNotifications drives the whole
 * path: it loads the session, fetches rows and parses them through parseNotifications, decrypts
 * per-device previews when a key is stored, posts the rows and sends the ack. Both HTTP calls go
 * through the shared client provider and carry the session token as a bearer header. The outcome
 * is FAILED with no session or on a failed or non-2xx fetch, NOTHING on a 2xx with no rows, and
 * SHOWN once rows are posted, even if the ack fails.
 */
package app.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import chat.dissent.mobile.MainActivity;
import chat.dissent.mobile.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.clients.ClientProvider;

import androidx.core.app.NotificationCompat;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import store.SessionStore;

/** Data half of the sync: fetch pending rows from the node and show them as native ones. */
public abstract class NotificationSync {

    /**
     * One provider serves every call; acquire() is asked for a client before each request, and the
     * result is cast to OkHttpClient.
     */
    public static final ClientProvider client = new ClientProvider(ClientFactory.defaultClient);

    /**
     * Fetch the pending rows, post them and acknowledge them. The result tells the
     * caller whether anything was shown.
     */
    public static ShowOutcome syncNotifications(Context ctx) {
        // Errors outside the inner catches, such as a missing digest algorithm or a notification
        // manager failure, reach the outer catch and are rethrown to the caller instead of
        // becoming FAILED.
        try {
            Session session = SessionStore.load(ctx);
            // The result stays FAILED unless the fetch returns a 2xx; a null session returns it
            // unchanged.
            ShowOutcome result = ShowOutcome.FAILED;
            if (session == null) {
                return result;
            }

            Request.Builder pendingBuilder = new Request.Builder();
            pendingBuilder.url(session.nodeUrl + "/api/v1/notifications/pending");
            pendingBuilder.header("Authorization", "Bearer ".concat(session.token));
            Request pendingRequest = pendingBuilder.build();

            Integer status;
            List<ListItem> items;
            // try-with-resources closes the response. A non-success status keeps its code but
            // yields no rows.
            try (Response r = ((OkHttpClient) client.acquire()).newCall(pendingRequest).execute()) {
                status = r.code();
                if (r.isSuccessful()) {
                    ResponseBody body = r.body();
                    items = parseNotifications(body != null ? body.string() : "");
                } else {
                    items = Collections.emptyList();
                }
            } catch (Exception err) {
                Log.w("Dissent", "pending fetch failed", err);
                // No status means no shown.
                status = null;
                items = Collections.emptyList();
            }

            // Example: 200 with {"data":[]} gives NOTHING, 200 with two rows gives SHOWN, and 503
            // leaves FAILED.
            if (status != null && 200 <= status && status <= 299) {
                result = items.size() > 0 ? ShowOutcome.SHOWN : ShowOutcome.NOTHING;
            }
            if (result != ShowOutcome.SHOWN) {
                return result;
            }

            // This runs on every sync that has rows. The posts below use the "messages" channel
            // id, so the channel must exist before notify.
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(
                new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH)
            );

            // Only reach for the key if some row carries a previews envelope.
            StoredKeyPair key = null;
            // The loop stops at the first row that carries previews. If no row has them, key stays
            // null and every row uses its plain preview.
            for (ListItem item : items) {
                if (item.previews != null) {
                    key = PreviewKeys.loadPreviewKey(ctx);
                    break;
                }
            }

            for (ListItem item : items) {
                // The encrypted preview for this device's key wins; the row's plain
                // preview is the fallback.
                String text = null;
                if (key != null && item.previews != null) {
                    // The key id is the first 16 hex characters of the SHA-256 of the raw public
                    // key, which is its first 8 bytes. A limit of -1 means joinToString never
                    // truncates before substring.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.publicRaw);
                    String keyId = ArraysKt.joinToString(digest, "", "", "", -1, "...", HexFormatter.HEX_BYTE).substring(0, 16);
                    // optString returns "" when there is no entry for this device's id, and the
                    // empty string skips decryption.
                    String envelope = item.previews.optString(keyId);
                    if (envelope.length() != 0) {
                        try {
                            List<String> parts = StringsKt.split(envelope, new String[] {"."}, false, 0);
                            // The envelope has four dot-separated fields: the tag "p1", the
                            // sender's ephemeral public key, the GCM IV and the ciphertext, the
                            // last three in base64url. Any other shape leaves text null.
                            if (parts.size() == 4 && Objects.equals(parts.get(0), "p1")) {
                                byte[] ephemeralPublic = Base64.getUrlDecoder().decode(parts.get(1));
                                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                                PrivateKey privateKey =
                                    keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key.privatePkcs8));
                                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                                agreement.init(privateKey);
                                // ECDH of the stored private key with the ephemeral public key
                                // yields the shared secret that feeds the key derivation.
                                agreement.doPhase(PreviewKeys.decodePublicKey(ephemeralPublic), true);
                                byte[] shared = agreement.generateSecret();

                                // HKDF-SHA256: both public keys as salt, then a single expand block.
                                byte[] salt = ArraysKt.plus(ephemeralPublic, key.publicRaw);
                                Mac extract = Mac.getInstance("HmacSHA256");
                                extract.init(new SecretKeySpec(salt, "HmacSHA256"));
                                byte[] prk = extract.doFinal(shared);
                                // Appending counter byte 1 to the info makes this the first expand
                                // block. One HMAC-SHA256 output is 32 bytes, so the AES key is
                                // 256-bit.
                                byte[] info = ArraysKt.plus(PreviewKeys.HKDF_INFO, new byte[] {1});
                                Mac expand = Mac.getInstance("HmacSHA256");
                                expand.init(new SecretKeySpec(prk, "HmacSHA256"));
                                byte[] aesKey = expand.doFinal(info);

                                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                SecretKeySpec spec = new SecretKeySpec(aesKey, "AES");
                                byte[] iv = Base64.getUrlDecoder().decode(parts.get(2));
                                // 128 is the GCM tag length in bits. doFinal throws when the tag
                                // does not match, and the catch below turns that into the plain
                                // fallback.
                                cipher.init(Cipher.DECRYPT_MODE, spec, new GCMParameterSpec(128, iv));
                                byte[] ciphertext = Base64.getUrlDecoder().decode(parts.get(3));
                                byte[] plain = cipher.doFinal(ciphertext);
                                // The plaintext is JSON whose "t" field holds the preview text; a
                                // missing or empty "t" also falls back.
                                String decrypted =
                                    new JSONObject(new String(plain, StandardCharsets.UTF_8)).optString("t");
                                if (decrypted.length() != 0) {
                                    text = decrypted;
                                }
                            }
                        } catch (Exception ignored) {
                            // An unreadable envelope falls back to the plain preview.
                        }
                    }
                }
                // Rows with no usable envelope, or every row when no key is stored, show the
                // server's plain preview.
                if (text == null) {
                    text = item.body;
                }

                // The extra carries the open target, for example "dm:42", to MainActivity.
                // CLEAR_TOP reuses an instance that is already running instead of stacking a new
                // one.
                Intent intent =
                    new Intent(ctx, MainActivity.class)
                        .putExtra("dissent_open", item.openTarget)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The row id's hash serves as both the request code and the notification id. A
                // repeated id therefore replaces its earlier notification and, through
                // UPDATE_CURRENT, its intent extras.
                PendingIntent pi =
                    PendingIntent.getActivity(
                        ctx,
                        item.id.hashCode(),
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "messages");
                builder.setSmallIcon(R.drawable.ic_notify);
                builder.setContentTitle(item.title);
                // The text goes into both the content line and the expanded style.
                builder.setContentText(text);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(text);
                builder.setStyle(style);
                // Auto-cancel on tap.
                builder.setAutoCancel(true);
                builder.setContentIntent(pi);
                builder.setCategory("msg");
                // Using the same hash id as the PendingIntent keeps each tap bound to its own row.
                nm.notify(item.id.hashCode(), builder.build());
            }

            // Clears the notification posted under the fixed id 4203.
            nm.cancel(4203);

            // Ack only after every row is posted.
            JSONObject receipt = new JSONObject();
            // The body takes the form {"ids":["a","b"]} and lists every fetched row.
            JSONArray acked = new JSONArray();
            for (ListItem i : items) {
                acked.put(i.id);
            }
            String json = receipt.put("ids", acked).toString();

            MediaType mediaType = MediaType.get("application/json");
            Charset charset = StandardCharsets.UTF_8;
            // "application/json" declares no charset, so this path appends "; charset=utf-8" and
            // encodes in UTF-8. If a charset were declared, it would be used for encoding instead.
            Charset declared = mediaType.charset(null);
            if (declared == null) {
                try {
                    mediaType = MediaType.get(mediaType + "; charset=utf-8");
                } catch (IllegalArgumentException e) {
                    mediaType = null;
                }
            } else {
                charset = declared;
            }
            byte[] bytes = json.getBytes(charset);
            RequestBody ackBody = RequestBody.create(bytes, mediaType);

            try {
                OkHttpClient httpClient = (OkHttpClient) client.acquire();
                Request.Builder ackBuilder = new Request.Builder();
                ackBuilder.url(session.nodeUrl + "/api/v1/notifications/ack");
                ackBuilder.header("Authorization", "Bearer " + session.token);
                ackBuilder.method("POST", ackBody);
                // The response is closed right away and its status is not read. A failed ack is
                // only logged, and the result stays SHOWN.
                httpClient.newCall(ackBuilder.build()).execute().close();
            } catch (Exception err) {
                Log.w("Dissent", "pending ack failed", err);
            }

            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads the body's "data" array into rows, and a missing array gives an empty list. Any parse
     * error, such as invalid JSON or a row with no "id", drops the whole batch and returns an
     * empty list.
     */
    public static List<ListItem> parseNotifications(String body) {
        try {
            JSONArray data = new JSONObject(body).optJSONArray("data");
            if (data == null) {
                data = new JSONArray();
            }
            List<ListItem> list = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                String type = o.optString("type");
                // getString throws when "id" is absent, unlike the optString calls around it,
                // which return "" for a missing key.
                String id = o.getString("id");
                String title = o.optString("sender_name");
                if (StringsKt.isBlank(title)) {
                    title = "Dissent";
                }
                String preview = o.optString("preview");
                String targetId = o.optString("target_id");
                String serverId = o.optString("server_id");
                // Example: type "dm_msg" with target "42" gives "dm:42"; type "mention" with
                // server "s1" and target "c9" gives "channel:s1:c9"; the same row with no server
                // gives "channel:c9". The prefix check is case-sensitive.
                String openTarget =
                    StringsKt.startsWith(type, "dm", false)
                        ? "dm:".concat(targetId)
                        : !StringsKt.isBlank(serverId)
                            ? "channel:" + serverId + ":" + targetId
                            : "channel:".concat(targetId);
                // The previews envelope rides along with the row and is read when posting.
                JSONObject previews = o.optJSONObject("previews");
                list.add(new ListItem(id, title, preview, openTarget, previews));
            }
            return list;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    // Lets checked exceptions pass without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T erases to Throwable, so the cast never fails and the original throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
