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
        // The status argument is ignored and holder.level() is read instead.
        ThermalHolder holder = this.holder;
        holder.callback.invoke(holder.level());
    }
}
