package power;

import app.audio.PluginEventEmitter;
import app.tauri.plugin.JSObject;

/**
 * What ThermalListener reads on each thermal change: where to send it and the current level.
 */
public abstract class ThermalHolder {
    public final PluginEventEmitter callback;

    public ThermalHolder(PluginEventEmitter callback) {
        this.callback = callback;
    }

    public abstract JSObject level();
}
