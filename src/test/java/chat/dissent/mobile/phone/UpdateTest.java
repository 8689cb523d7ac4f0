/*
 * Tests the updater against an HTTPS mock server on port 443 that serves a release manifest and a
 * 1,000,000-byte APK with a known SHA-256. check and download queue one response each, then run
 * the matching plug-in command. The command tests cover update checks, the download with progress
 * events, install confirmation and hash rejection. The direct tests cover manifest validation and
 * the progress reported by downloadAndVerify. A failed verification must leave no file in the
 * cache.
 */
package chat.dissent.mobile.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import app.audio.AppUpdater;
import app.audio.ReleaseInfo;
import app.tauri.plugin.Invoke;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

public class UpdateTest extends PluginHarness {
    static final String APK = "https://updates.example/android/app.apk";
    final MockWebServer server = new MockWebServer();
    final byte[] apk = new byte[1_000_000];
    String sha;

    @Before
    public void serve() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The server certificate is loaded from update-server.p12, which sits in the same
        // directory as the JVM's configured trust store.
        try (FileInputStream in = new FileInputStream(new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParent(), "update-server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // false means the server speaks TLS directly from the start of each connection.
        server.useHttps(ctx.getSocketFactory(), false);
        // 443 is the default https port, so URLs without a port reach this server.
        server.start(443);
        // The bytes repeat 0 to 250 in a cycle, so the content and its hash are the same on every
        // run.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i % 251);
        sha = hex(MessageDigest.getInstance("SHA-256").digest(apk));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String rel(long code, String url, String sha, long size) {
        // versionCode is compared with the installed code, sha256 with the downloaded bytes, and
        // size with their length.
        return "{\"version\":\"1.1\",\"versionCode\":" + code + ",\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\",\"size\":" + size + ",\"notes\":\"n\"}";
    }

    Invoke check(String json) throws Exception {
        server.enqueue(new MockResponse().setBody(json));
        return call("updateCheck", "{}");
    }

    Invoke download() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        return call("updateDownload", "{}");
    }

    File file() {
        return new File(activity.getCacheDir(), "update.apk");
    }

    @Test
    public void updateCheck() throws Exception {
        Invoke r = check(rel(2, APK, sha, apk.length));
        assertEquals("1.1 n", r.result.getString("version") + " " + r.result.getString("notes"));
        // The check fetches /android/latest.json; a 5-second limit keeps a missing request from
        // hanging the test.
        assertEquals("/android/latest.json", server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS).getPath());
        // A versionCode of 1 is not newer, so no version is reported and there is then nothing to
        // download.
        r = check(rel(1, APK, sha, apk.length));
        assertTrue(r.result.isNull("version") && r.result.isNull("notes"));
        assertEquals("nothing to download", call("updateDownload", "{}").error);
    }

    @Test
    public void updateDownloadAndInstall() throws Exception {
        check(rel(2, APK, sha, apk.length));
        assertTrue(download().result.getBoolean("ok"));
        assertEquals(apk.length, file().length());
        // A progress of 1 is reported once the whole file has arrived.
        assertTrue(events.contains("update-progress {\"progress\":1}"));

        assertNull(call("updateInstall", "{}").error);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int id = installer.getAllSessions().get(0).getSessionId();
        Object session = Shadow.extract(installer.openSession(id));
        // The shadow session keeps its status receiver in a private field, read by reflection so
        // the test can deliver a status itself.
        Field f = session.getClass().getDeclaredField("statusReceiver");
        f.setAccessible(true);
        Intent confirm = new Intent("confirm");
        ((IntentSender) f.get(session)).sendIntent(activity, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, -1).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("confirm", shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void wrongHashRejectsAndDeletes() throws Exception {
        check(rel(2, APK, "0".repeat(64), apk.length));
        // The file downloads, but its hash does not match, so the command fails and the partial
        // file is removed.
        assertEquals("verification failed", download().error);
        assertFalse(file().exists());
    }

    @Test
    public void parseRelease() {
        String host = "updates.example";
        ReleaseInfo ok = AppUpdater.parseRelease(1, rel(2, APK, "ABCD", 5), host);
        // An accepted hash is lower-cased.
        assertEquals("abcd", ok.sha256);
        // Rejected releases: an http URL, another host, a versionCode not above the current one (2
        // against 2), a missing size, and a non-numeric versionCode.
        assertNull(AppUpdater.parseRelease(1, rel(2, "http://updates.example/a.apk", "a", 5), host));
        assertNull(AppUpdater.parseRelease(1, rel(2, "https://other.example/a.apk", "a", 5), host));
        assertNull(AppUpdater.parseRelease(2, rel(2, APK, "a", 5), host));
        assertNull(AppUpdater.parseRelease(1, rel(2, APK, "a", 5).replace(",\"size\":5", ""), host));
        assertNull(AppUpdater.parseRelease(1, rel(2, APK, "a", 5).replace(":2,", ":\"x\","), host));
    }

    @Test
    public void downloadAndVerify() throws Exception {
        List<Double> seen = new ArrayList<>();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        assertTrue(AppUpdater.downloadAndVerify(activity, new ReleaseInfo("1", 2, APK, sha, apk.length, ""), seen::add));
        long last = -1;
        for (double p : seen) {
            // Each fraction is turned back into a whole percentage of the byte count; they must
            // strictly increase, so a repeated percentage fails the test.
            long pct = 100 * Math.round(p * apk.length) / apk.length;
            assertTrue(pct > last);
            last = pct;
        }
        // Reports must be frequent (more than 40) and end at exactly 100 percent.
        assertTrue(seen.size() > 40 && last == 100);

        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // A declared size one byte off the real length fails verification, and the file is
        // deleted.
        assertFalse(AppUpdater.downloadAndVerify(activity, new ReleaseInfo("1", 2, APK, sha, apk.length - 1, ""), p -> { }));
        assertFalse(file().exists());
    }
}
