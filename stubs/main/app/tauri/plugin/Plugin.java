// Stand-in for the Tauri host's Plugin base class. trigger hands each event to the sink the
// console host (or a test) sets.
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

import java.util.function.BiConsumer;

public abstract class Plugin {
    public static volatile BiConsumer<String, JSObject> eventSink;
    public Plugin(Activity activity) {
    }

    public void load(WebView webView) {
    }

    // The host calls this before the plug-in's activity is destroyed.
    public void onDestroy() {
    }

    public void trigger(String event, JSObject data) {
        BiConsumer<String, JSObject> sink = eventSink;
        if (sink != null) {
            sink.accept(event, data);
        }
    }
}
