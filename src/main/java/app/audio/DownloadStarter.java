/*
 * Handles WebView download requests by passing http and https URLs to DownloadHelper, with a file
 * name guessed from the URL, disposition and MIME type.
 */
package app.audio;

import android.content.Context;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import downloads.DownloadHelper;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DownloadStarter implements DownloadListener {
    public final Context context;

    public DownloadStarter(Context context) {
        this.context = context;
    }

    @Override
    public final void onDownloadStart(String url, String agent, String disposition, String mimeType, long length) {
        Context ctx = this.context;
        // A null URL throws here rather than being skipped.
        Intrinsics.checkNotNull(url);
        if (!StringsKt.startsWith(url, "http://", false) && !StringsKt.startsWith(url, "https://", false)) {
            return;
        }
        try {
            String name = URLUtil.guessFileName(url, disposition, mimeType);
            DownloadHelper.enqueue(ctx, url, name, mimeType, agent);
        } catch (Exception e) {
            // Failures are only logged, so the page sees no error.
            Log.w("Downloads", "could not start a download: " + e.getMessage());
        }
    }
}
