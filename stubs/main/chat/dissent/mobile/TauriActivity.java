// Stand-in for the host's activity base (the Tauri/wry activity the app's MainActivity extends):
// it creates the app's WebView, shows it and hands it to onWebViewCreate.
package chat.dissent.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public abstract class TauriActivity extends Activity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        onWebViewCreate(webView);
    }

    public void onWebViewCreate(WebView webView) {
    }
}
