package app.audio;

import android.os.PowerManager;

import power.ThermalHolder;

public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
    public final ThermalHolder holder;

    public ThermalListener(ThermalHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onThermalStatusChanged(int status) {
        // The status argument is ignored and holder.level() is read instead. The callback must be
        // a PluginEventEmitter or the cast throws.
        ThermalHolder holder = this.holder;
        ((PluginEventEmitter) holder.callback).invoke(holder.level());
    }
}
