/*
 * Runnable whose kind picks one of two WebView jobs: kind 0 requests fresh insets and runs any
 * pending script, and other kinds post a visual-state callback and a deferred action.
 */
package app.audio;

import androidx.core.view.ViewCompat;

import android.webkit.WebView;

import chat.dissent.mobile.DeferredAction;


import web.ScriptHolder;

public final class WebViewTask implements Runnable {

    public final WebView webView;

    public final int kind;

    public WebViewTask(WebView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WebView webView = this.webView;
                ViewCompat.requestApplyInsets(webView);
                // The script is read at run time, so whatever is current when the task runs is
                // used; null means nothing to run.
                String script = ScriptHolder.pendingScript;
                if (script != null) {
                    webView.evaluateJavascript(script, null);
                }
                return;
            default:
                webView = this.webView;
                webView.postVisualStateCallback(1L, new WebViewReadyCallback());
                // Runs 1.5 seconds after posting, independent of the visual-state callback.
                webView.postDelayed(new DeferredAction(2), 1500L);

        }
    }
}
