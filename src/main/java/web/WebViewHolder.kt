package web

import android.webkit.WebView

/** The app's WebView, set by MainActivity when the host creates it. */
object WebViewHolder {
    @JvmField
    @Volatile
    var webView: WebView? = null
}
