/*
 * Tests downloads and incoming shares through the plug-in and MainActivity. Shared is a content
 * provider the test registers to serve numbered files, each with a chosen display name and known
 * contents. The share helper sends those files in a multiple-send intent and waits for the first
 * share-received event. The tests check file naming, the cap on file count and text joining. The
 * download tests inspect the requests queued with Robolectric's download manager, and files saved
 * through MediaStore.
 */
package chat.dissent.mobile.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import share.MediaReceiver;

public class ShareDownloadTest extends PluginHarness {
    /** Serves content://shared/<i>: display name names[i] (else "f<i>"), bytes "b<i>". */
    public static class Shared extends ContentProvider {
        /**
         * Set by share before the intent is sent; indexes past the array get the name "f<i>".
         */
        static String[] names = {};

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The last path segment must be an integer; any other URI makes this throw
            // NumberFormatException.
            int i = Integer.parseInt(u.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name"});
            c.addRow(new Object[] {i < names.length ? names[i] : "f" + i});
            return c;
        }

        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            try {
                File f = File.createTempFile("shared", null);
                Files.write(f.toPath(), ("b" + u.getLastPathSegment()).getBytes());
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // openFile may only declare FileNotFoundException, so an I/O failure is reported
                // as that.
                throw new FileNotFoundException();
            }
        }

        public String getType(Uri u) {
            return null;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /** Shares n files through MainActivity; returns the share-received payload. */
    private JSONObject share(int n, String subject, String text, String... names) throws Exception {
        Robolectric.setupContentProvider(Shared.class, "shared");
        Shared.names = names;
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < n; i++) uris.add(Uri.parse("content://shared/" + i));
        // Cleared so that the first event after the intent belongs to this share.
        events.clear();
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text));
        PushSyncTest.waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0).startsWith("share-received "));
        // 15 is the length of "share-received ", leaving only the JSON payload.
        return new JSONObject(events.get(0).substring(15));
    }

    @Test
    public void downloadUrl() throws Exception {
        assertNull(call("downloadUrl", "{\"url\":\"https://h.example/a\",\"name\":\"a.pdf\",\"mime\":\"application/pdf\"}").error);
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(downloads().getRequest(0));
        assertEquals("https://h.example/a a.pdf application/pdf " + DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                r.getUri() + " " + r.getTitle() + " " + r.getMimeType() + " " + r.getNotificationVisibility());
        // The file goes to the public Download directory under the given name, and the first
        // request header is the User-Agent.
        assertTrue(r.getDestination().toString().endsWith("/Download/a.pdf"));
        assertEquals("User-Agent", r.getRequestHeaders().get(0).first);
    }

    @Test
    public void webViewDownload() throws Exception {
        android.webkit.DownloadListener l = shadowOf(activity.webView).getDownloadListener();
        // The blob: and data: URLs queue nothing; only the https one becomes a request. Its title
        // comes from the Content-Disposition filename and its User-Agent header carries the
        // listener's user agent.
        l.onDownloadStart("blob:https://h/1", "ua", null, "text/plain", 1);
        l.onDownloadStart("data:text/plain,hi", "ua", null, "text/plain", 1);
        l.onDownloadStart("https://h.example/get?id=1", "ua", "attachment; filename=\"r.pdf\"", "application/pdf", 1);
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(downloads().getRequest(0));
        assertEquals("https://h.example/get?id=1 r.pdf ua", r.getUri() + " " + r.getTitle() + " " + r.getRequestHeaders().get(0).second);
    }

    @Test
    public void downloadSave() throws Exception {
        // The Base64 data decodes to the four bytes 0, 1, 2 and 0xff, which must be read back
        // intact from the new MediaStore row.
        assertNull(call("downloadSave", "{\"name\":\"n.png\",\"mime\":\"image/png\",\"data\":\"AAEC/w==\"}").error);
        Uri base = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor c = activity.getContentResolver().query(base, new String[] {"_id", "_display_name", "mime_type"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("n.png image/png", c.getString(1) + " " + c.getString(2));
            try (InputStream in = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(base, c.getLong(0)))) {
                assertArrayEquals(new byte[] {0, 1, 2, -1}, in.readAllBytes());
            }
        }
        // Data that is not valid Base64 must come back as an error.
        assertNotNull(call("downloadSave", "{\"name\":\"x\",\"data\":\"@@@\"}").error);
    }

    @Test
    public void shareReceivedOrTaken() throws Exception {
        // The names "../x", "a", "a" become "_x", "a" and "2-a": path parts are neutralised and a
        // duplicate gains its index as a prefix. The contents stay b0, b1 and b2.
        JSONObject got = share(3, "S", "T", "../x", "a", "a");
        // Subject and text are joined with a newline.
        assertEquals("S\nT", got.getString("text"));
        JSONArray files = got.getJSONArray("files");
        File dir = new File(files.getJSONObject(0).getString("path")).getParentFile();
        // Copies land in a subdirectory of the cache's share directory.
        assertEquals(new File(activity.getCacheDir(), "share"), dir.getParentFile());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            s.append(f.getString("name")).append('=').append(new String(Files.readAllBytes(new File(dir, f.getString("name")).toPath()))).append(' ');
        }
        assertEquals("_x=b0 a=b1 2-a=b2 ", s.toString());
        // With no listener, a plain text share is kept pending; shareTake returns it once, then an
        // empty object.
        MediaReceiver.listener = null;
        MediaReceiver.pending = null;
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi"));
        PushSyncTest.waitFor(() -> MediaReceiver.pending != null);
        assertEquals("hi", call("shareTake", "{}").result.getString("text"));
        assertEquals("{}", call("shareTake", "{}").result.toString());
    }

    @Test
    public void shareNamesCapAndText() throws Exception {
        // Only 20 of the 25 files are kept, and text equal to the subject appears once.
        JSONObject got = share(25, "hi", "hi", "a/b\\c\0d", "..h", "y".repeat(130), "...", " ");
        JSONArray files = got.getJSONArray("files");
        assertEquals(20 + "hi", files.length() + got.getString("text"));
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) names[i] = files.getJSONObject(i).getString("name");
        // Slashes, backslashes and NUL become "_", and leading dots are stripped, so "..h" becomes
        // "h". Long names are cut to 120 characters. "..." and " " leave nothing and fall back to
        // "shared"; the second such name becomes "4-shared" after its index.
        assertEquals(Arrays.asList("a_b_c_d", "h", "y".repeat(120), "shared", "4-shared"), Arrays.asList(names));
    }
}
