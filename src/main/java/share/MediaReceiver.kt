package share

import app.audio.PluginEventEmitter
import org.json.JSONObject

/**
 * Where shared content goes: to the web side through listener (`share-received`) when one is set,
 * else kept in pending until shareTake takes it.
 */
object MediaReceiver {
    @JvmField
    @Volatile
    var listener: PluginEventEmitter? = null

    @JvmField
    @Volatile
    var pending: JSONObject? = null
}
