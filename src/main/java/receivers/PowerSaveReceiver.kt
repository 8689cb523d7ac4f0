package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import power.PowerMonitor

/**
 * Registered for the power-save-mode broadcast; sends the monitor's snapshot as `power-changed`.
 */
class PowerSaveReceiver(@Suppress("UNUSED_PARAMETER") mode: Int, private val monitor: PowerMonitor) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        monitor.callback.invoke(monitor.snapshot())
    }
}
