package links

import app.audio.PluginEventEmitter

/**
 * Open targets (`dissent_open`) from launches and notification taps.
 */
object LinkReceiver {
    /** Gets each target as `open-target` while the web side listens. */
    @JvmField
    @Volatile
    var listener: PluginEventEmitter? = null

    /** The last target that arrived with no listener, until openTargetTake takes it. */
    @JvmField
    @Volatile
    var pending: String? = null

    @JvmStatic
    fun deliver(target: String) {
        val current = listener
        if (current != null) {
            current.invoke(target)
        } else {
            pending = target
        }
    }
}
