package power

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.PowerManager
import app.audio.PluginEventEmitter
import app.audio.ThermalLevels
import app.tauri.plugin.JSObject

/**
 * Thermal status and power-save mode, sent as `power-changed` through the callback.
 */
class PowerMonitor(activity: Activity, callback: PluginEventEmitter) : ThermalHolder(callback) {
    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

    fun snapshot(): JSObject {
        val thermal =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ThermalLevels.THERMAL_LEVELS[powerManager.currentThermalStatus]
            } else {
                "none"
            }
        return JSObject().put("thermal", thermal).put("powerSave", powerManager.isPowerSaveMode)
    }

    override fun level(): JSObject = snapshot()
}
