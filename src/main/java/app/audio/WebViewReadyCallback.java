package app.audio;

import android.webkit.WebView;

public final class WebViewReadyCallback extends WebView.VisualStateCallback {
    // Every fire is taken as the page being drawn; notifyReady only acts on the first.

    @Override
    public final void onComplete(long id) {
        // The request id is ignored, so any completion counts.
        ReadyFlag.notifyReady();
    }
}
