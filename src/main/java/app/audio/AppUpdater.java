/*
 * Checks for, downloads and installs app updates in three steps a caller runs in order.
 * fetchLatest gets a JSON manifest and hands it to parseRelease, which returns a ReleaseInfo only
 * for a newer https release on the manifest's host. downloadAndVerify streams that release into
 * update.apk in the cache directory, reporting progress. It then rereads the file to check its
 * length and SHA-256, and deletes it on a mismatch. installUpdate copies the same file into a
 * PackageInstaller session and commits it, with the outcome broadcast to UpdateResult. The shared
 * httpClient and the fixed cache file name tie the steps together.
 */
package app.audio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import app.clients.ClientProvider;

import chat.dissent.mobile.phone.UpdateResult;

import compat.InstallerCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class AppUpdater {
    public static final ClientProvider httpClient = new ClientProvider(ClientFactory.plainClient);

    public static ReleaseInfo fetchLatest(Context context, long currentCode) throws IOException, URISyntaxException {
      // The manifest's host, which parseRelease uses to reject download URLs on any other host;
      // the literal is a fallback for when getHost returns null.
      String host = new URI("https://updates.example/android/latest.json").getHost();
      if (host == null) {
         host = "updates.example";
      }

      OkHttpClient client = (OkHttpClient) httpClient.acquire();
      Request.Builder builder = new Request.Builder();
      builder.url("https://updates.example/android/latest.json");
      // no-cache makes HTTP caches revalidate, so a stale manifest is not taken as the latest.
      builder.header("Cache-Control", "no-cache");
      Request request = builder.build();
      try (Response response = client.newCall(request).execute()) {
         if (!response.isSuccessful()) {
            // A failed status gives null, the same answer as no newer release; a missing body
            // becomes an empty string, which parseRelease also turns into null.
            return null;
         }
         ResponseBody body = response.body();
         return parseRelease(currentCode, body != null ? body.string() : "", host);
      }
   }

   public static boolean downloadAndVerify(Context context, ReleaseInfo release, DownloadProgress progress) throws IOException, NoSuchAlgorithmException {
      long size = release.size;
      // Fixed path, overwritten on each download; installUpdate reads the same file.
      File file = new File(context.getCacheDir(), "update.apk");
      OkHttpClient client = (OkHttpClient) httpClient.acquire();
      Request.Builder builder = new Request.Builder();
      builder.url(release.url);
      Request request = builder.build();
      try (Response response = client.newCall(request).execute()) {
         if (!response.isSuccessful()) {
            return false;
         }
         ResponseBody body = response.body();
         if (body == null) {
            return false;
         }
         try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            int lastPercent = -1;
            long written = 0L;
            while (true) {
               int read = input.read(buffer);
               if (read < 0) {
                  break;
               }
               output.write(buffer, 0, read);
               written += read;
               int percent;
               if (size > 0L) {
                  // Example: size 1,000,000 and written 65,536 give 6. With size zero or less the
                  // percent stays 0, so progress fires only once, on the first chunk.
                  percent = (int) (100 * written / size);
               } else {
                  percent = 0;
               }
               // Progress is only reported when the whole percentage changes.
               if (percent != lastPercent) {
                  // Reports a fraction, not the percent; max(1, size) avoids dividing by zero when
                  // the size is unknown.
                  progress.onProgress((double) written / Math.max(1L, size));
                  lastPercent = percent;
               }
            }
         }
      }

      String expected = release.sha256;
      MessageDigest digest;
      long total = 0L;
      // The hash is taken over the bytes on disk, and total counts them for the size check.
      try (FileInputStream input = new FileInputStream(file)) {
         digest = MessageDigest.getInstance("SHA-256");
         byte[] buffer = new byte[65536];
         while (true) {
            int read = input.read(buffer);
            if (read < 0) {
               break;
            }
            digest.update(buffer, 0, read);
            total += read;
         }
      }

      // The file is kept only when both its size and its SHA-256 match the release.
      boolean valid;
      if (total == size) {
         // Bytes are joined with no separator and no limit (-1), and compared with the expected
         // hash lowercased.
         String actual = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", HexFormatter.HEX_BYTE_ALT);
         valid = actual.equals(expected.toLowerCase(Locale.ROOT));
      } else {
         valid = false;
      }
      if (!valid) {
         // A rejected file is removed so installUpdate cannot pick it up.
         file.delete();
      }
      return valid;
   }

   /**
    * Reads cache/update.apk. Call it only after downloadAndVerify returned true.
    */
   public static void installUpdate(Context context) throws IOException {
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= Build.VERSION_CODES.S) {
         InstallerCompat.prepareSessionParams(params);
      }

      // The session id also serves as the PendingIntent request code, giving each session its own
      // PendingIntent.
      int sessionId = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
         try (FileInputStream input = new FileInputStream(new File(context.getCacheDir(), "update.apk"));
              OutputStream output = session.openWrite("release.apk", 0L, -1L)) {
            Intrinsics.checkNotNull(output);
            ByteStreamsKt.copyTo(input, output, 8192);
            // fsync pushes the bytes to storage; leaving the inner try closes the stream before
            // commit.
            session.fsync(output);
         }
         // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE on Android 12 and later.
         int flags = (sdk >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
         // The installer adds status extras to this intent, which needs a mutable PendingIntent on
         // Android 12 and later.
         session.commit(PendingIntent.getBroadcast(context, sessionId,
                 new Intent(context, UpdateResult.class), flags).getIntentSender());
      }
   }

   /**
    * Any missing required key, wrong type or bad URL throws inside the try and yields null.
    * Example: currentCode 41 with versionCode 42 and an https URL on host returns the release;
    * versionCode 41 or an http URL returns null.
    */
   public static ReleaseInfo parseRelease(long currentCode, String json, String host) {
      try {
         JSONObject object = new JSONObject(json);
         String version = object.getString("version");
         long versionCode = object.getLong("versionCode");
         String url = object.getString("url");
         String sha256 = object.getString("sha256").toLowerCase(Locale.ROOT);
         long size = object.getLong("size");
         // optString gives an empty string when notes is absent, so a release without notes still
         // parses.
         String notes = object.optString("notes");
         ReleaseInfo release = new ReleaseInfo(version, versionCode, url, sha256, size, notes);
         URI uri = new URI(url);
         // Only newer releases served over https from the manifest's own host are accepted.
         if (Intrinsics.areEqual(uri.getScheme(), "https") && (Intrinsics.areEqual(uri.getHost(), host) && versionCode > currentCode)) {
            return release;
         }
      } catch (Exception e) {
         // A malformed manifest means no update.
      }
      return null;
   }
}
