package power;

import app.tauri.plugin.JSObject;

/**
 * What ThermalListener reads on each thermal change: where to send it and the current level.
 */
public abstract class ThermalHolder {
    public final Object callback;

    public ThermalHolder(Object callback) {
        this.callback = callback;
    }

    public abstract JSObject level();
}
