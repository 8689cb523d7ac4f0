/*
 * Keeps call audio on one output route: it lists the devices that can be used, asks RouteHistory
 * which route to use, and applies that choice. On API 31+ it applies the route with the
 * communication-device API; on older versions it uses the speakerphone and Bluetooth SCO flags.
 * `init` must run first; until then every method returns early or returns an empty list.
 * `startCall` registers device callbacks, and each device change then goes through `applyRoute`
 * and `notifyListener`. `stopCall` undoes this. The fields `active`, `knownKinds`, `routeHistory`
 * and `lastRoute` are shared by all of these paths.
 */
package app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import app.clients.ClientProvider
import app.compat.setCommunicationDeviceCompat
import app.routing.RouteHistory
import app.tauri.plugin.JSObject
import org.json.JSONArray
import java.util.concurrent.Executor

/**
 * Singleton for audio route switching, route priority and the earpiece wake lock.
 */
internal object AudioRouteManager {
    private var audioManager: AudioManager? = null
    private var powerManager: PowerManager? = null
    private var earpieceWakeLock: PowerManager.WakeLock? = null
    /**
     * Device callbacks and communication-device events are both delivered through this main-looper
     * handler, so route changes run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is true only between `startCall` and `stopCall`, and `onChange` and `refreshRoutes`
     * check it first.
     */
    @JvmField
    var active = false
    /**
     * This is used only below API 31, where the applied route cannot be queried, so it records
     * what `applyRoute` last set.
     */
    private var lastRoute: String? = null
    @JvmField
    val routeHistory = RouteHistory()
    /**
     * These are the route kinds seen at the last check, and they are compared with the current
     * kinds to find routes that newly appeared.
     */
    private var knownKinds: Set<String> = setOf()
    @JvmField
    var attempts = 0

    /**
     * Because it is volatile, a listener set on another thread is seen by whichever thread calls
     * `notifyListener`.
     */
    @Volatile
    var listener: PluginEventEmitter? = null

    // Built on first use, so the listener class is only loaded where it is registered (API 31+).
    private val deviceListener = ClientProvider(ClientFactory.audioListener)

    /**
     * For example, if the known kinds are {earpiece, speaker} and the new set is {earpiece,
     * speaker, K} with K in wirelessRoutes, then newKinds is {K}. K becomes current and the old
     * current moves to previous.
     */
    private val routeCallback =
        object : AudioDeviceChangeCallback() {
            override fun onChange() {
                if (!active) return
                val availableEntries = getAvailableRoutes()
                val currentKinds = availableEntries.map { it.route }.toSet()
                // The set difference keeps only additions, so a route that disappears never
                // changes the history here.
                val newKinds = currentKinds - knownKinds
                val newGroup = AudioRoutes.wirelessRoutes.firstOrNull { it in newKinds }
                // The equality check keeps previous from being overwritten with the route that is
                // already current.
                if (newGroup != null && routeHistory.current != newGroup) {
                    routeHistory.previous = routeHistory.current
                    routeHistory.current = newGroup
                }
                // This is updated even when nothing new appeared, so a route that leaves and later
                // returns counts as new again.
                knownKinds = currentKinds
                attempts = 0
                applyRoute()
                notifyListener()
            }
        }

    /**
     * Calling this again does nothing, and it stores services from the application context.
     */
    fun init(context: Context) {
        if (audioManager != null) return
        audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    /**
     * Runs the same steps as routeCallback, for callers that need to re-check routes without a
     * device event.
     */
    @JvmStatic
    fun refreshRoutes() {
        if (!active) return
        val availableEntries = getAvailableRoutes()
        val currentKinds = availableEntries.map { it.route }.toSet()
        // The first wireless route that newly appeared becomes the preferred one.
        val newKinds = currentKinds - knownKinds
        val newGroup = AudioRoutes.wirelessRoutes.firstOrNull { it in newKinds }
        if (newGroup != null && routeHistory.current != newGroup) {
            routeHistory.previous = routeHistory.current
            routeHistory.current = newGroup
        }
        knownKinds = currentKinds
        attempts = 0
        applyRoute()
        notifyListener()
    }

    /** Call audio on: communication mode, device tracking, the preferred route. */
    @SuppressLint("NewApi")
    fun startCall() {
        val manager = audioManager ?: return
        // A second start would register the listeners twice.
        if (active) return
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        active = true
        // Devices that are already present at start are seeded here so they are not treated as
        // newly appeared routes.
        knownKinds = getAvailableRoutes().map { it.route }.toSet()
        manager.registerAudioDeviceCallback(routeCallback, mainHandler)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The executor posts each event onto the main handler, so this listener runs on the
            // same thread as routeCallback.
            manager.addOnCommunicationDeviceChangedListener(
                Executor { mainHandler.post(it) },
                deviceListener.acquire() as CommunicationDeviceListener,
            )
        }
        attempts = 0
        applyRoute()
        notifyListener()
    }

    /** Call audio off: the reverse of startCall. */
    @SuppressLint("NewApi")
    fun stopCall() {
        val manager = audioManager ?: return
        if (!active) return
        // Unregistering first stops `onChange` from re-applying a route while call audio is being
        // torn down.
        manager.unregisterAudioDeviceCallback(routeCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.removeOnCommunicationDeviceChangedListener(deviceListener.acquire() as CommunicationDeviceListener)
            manager.clearCommunicationDevice()
        } else {
            // Below API 31 the speaker and SCO flags are turned off, and lastRoute is cleared so
            // `getCurrentRoute` reports null.
            manager.isSpeakerphoneOn = false
            if (manager.isBluetoothScoOn) {
                @Suppress("DEPRECATION")
                manager.isBluetoothScoOn = false
                @Suppress("DEPRECATION")
                manager.stopBluetoothSco()
            }
            lastRoute = null
        }
        updateEarpieceLock(false)
        manager.mode = AudioManager.MODE_NORMAL
        // Cleared after teardown, so the status sent just after this reports active as false.
        active = false
        notifyListener()
    }

    @SuppressLint("MissingPermission")
    @JvmStatic
    fun applyRoute() {
        // If `select` returns null, nothing is changed, including the wake lock.
        val manager = audioManager ?: return
        val availableEntries = getAvailableRoutes()
        val desired =
            routeHistory.select(availableEntries.map { it.route }) ?: return

        Log.i("DissentAudio", "apply $desired (was ${getCurrentRoute()}, have ${availableEntries.map { it.route }})")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The device is set only when it differs from the current one.
            if (getCurrentRoute() != desired) {
                // The route is looked up in the same list that was passed to `select`.
                val targetDevice =
                    availableEntries
                        .first { it.route == desired }
                        .device
                manager.setCommunicationDeviceCompat(targetDevice)
            }
        } else {
            // Bluetooth uses SCO. Any other route stops SCO if it is on and turns the speaker on
            // only for "speaker", so earpiece and wired play with the speaker off.
            when (desired) {
                "bluetooth" -> {
                    manager.isSpeakerphoneOn = false
                    @Suppress("DEPRECATION")
                    manager.startBluetoothSco()
                    @Suppress("DEPRECATION")
                    manager.isBluetoothScoOn = true
                }
                else -> {
                    if (manager.isBluetoothScoOn) {
                        @Suppress("DEPRECATION")
                        manager.isBluetoothScoOn = false
                        @Suppress("DEPRECATION")
                        manager.stopBluetoothSco()
                    }
                    manager.isSpeakerphoneOn = desired == "speaker"
                }
            }
            lastRoute = desired
        }

        // The proximity wake lock is held only for earpiece, and every other route releases it.
        updateEarpieceLock(desired == "earpiece")
    }

    @JvmStatic
    fun getCurrentRoute(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Returns null when there is no communication device or its type has no route name.
            audioManager?.communicationDevice?.type?.let {
                AudioRoutes.routeNameForType(it)
            }
        } else {
            lastRoute
        }
    }

    @SuppressLint("WakelockTimeout")
    private fun updateEarpieceLock(earpiece: Boolean) {
        val pm = powerManager ?: return
        if (earpiece) {
            // The lock is created only if the device supports proximity screen-off; otherwise it
            // stays null and both branches do nothing.
            if (earpieceWakeLock == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                earpieceWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dissent:earpiece")
            }
            // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, which is 6 hours. The isHeld
            // check stops repeated calls from stacking acquires.
            earpieceWakeLock?.takeIf { !it.isHeld }?.acquire(6 * 60 * 60 * 1000L)
        } else {
            // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the object near the
            // sensor moves away.
            earpieceWakeLock?.takeIf { it.isHeld }?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        }
    }

    @JvmStatic
    fun notifyListener() {
        listener?.invoke(buildRouteStatus())
    }

    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getAvailableRoutes(): List<AudioRouteEntry> {
        val manager = audioManager ?: return emptyList()
        val availableDevices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.availableCommunicationDevices
        } else {
            @Suppress("DEPRECATION")
            manager
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .toList()
        }
        // This holds one entry per route kind, and the first device of each kind wins. Devices
        // whose type has no route name are skipped.
        val routesMap = mutableMapOf<String, AudioRouteEntry>()
        for (device in availableDevices) {
            val routeKind = AudioRoutes.routeNameForType(device.type) ?: continue
            if (!routesMap.containsKey(routeKind)) {
                routesMap[routeKind] = AudioRouteEntry(routeKind, device.productName?.toString().orEmpty(), device)
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Below API 31, with the speaker off, a plugged-in wired device takes the output, so
            // earpiece is not offered.
            if (routesMap.containsKey("wired")) {
                routesMap.remove("earpiece")
            }
        }

        // The map keeps insertion order, so routes are listed in device order.
        return routesMap.values.toList()
    }

    @JvmStatic
    fun buildRouteStatus(): JSObject {
        val routesArray = JSONArray()
        for (entry in getAvailableRoutes()) {
            routesArray.put(JSObject().put("kind", entry.route).put("name", entry.label))
        }
        return JSObject()
            .put("routes", routesArray)
            .put("current", getCurrentRoute())
            .put("active", active)
    }
}
