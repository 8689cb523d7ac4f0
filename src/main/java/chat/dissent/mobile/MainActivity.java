package chat.dissent.mobile;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import app.audio.PluginEventEmitter;

import common.TaskRunnable;

import links.LinkReceiver;

import pip.PipPlugin;

import web.WebViewHolder;

public class MainActivity extends TauriActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onWebViewCreate(WebView webView) {
        WebViewHolder.webView = webView;
    }

    // Shares are copied off the main thread; an open target goes to LinkReceiver.
    private void handleIntent(Intent intent) {
        new Thread(new TaskRunnable(2, this, intent)).start();
        String target = intent.getStringExtra("dissent_open");
        if (target != null) {
            LinkReceiver.deliver(target);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PluginEventEmitter listener = PipPlugin.onChange;
        if (listener != null) {
            listener.invoke(isInPictureInPictureMode);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // From API 31 the system enters on its own with the auto-enter params.
        PictureInPictureParams params = PipPlugin.autoEnterParams;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && params != null) {
            enterPictureInPictureMode(params);
        }
    }
}
