/*
 * Bridges the web app to Android features: each @Command method serves one call from JavaScript,
 * and the inline ones finish it by resolving or rejecting the Invoke. Slow or thread-bound work is
 * handed, together with the Invoke, to small runnable objects started on a new Thread or posted
 * with runOnUiThread. load() must run first: it points the shared listener slots of services and
 * receivers at event emitters and registers power and thermal signals in fields that onDestroy()
 * later unregisters. pendingUpdate carries a found update from one command to updateDownload, and
 * the keychain commands share one lazily created secure store.
 */
package chat.dissent.mobile.phone

import common.TaskRunnable
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.content.ContextCompat
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import app.audio.AppUpdater
import app.audio.AudioRouteManager
import app.audio.DownloadStarter
import app.audio.HapticAction
import app.audio.PipAction
import app.audio.PluginAction
import app.audio.PluginEventEmitter
import app.audio.ReadyFlag
import app.audio.SecureStore
import app.audio.Session
import app.audio.ThermalListener
import app.audio.ReleaseInfo
import app.audio.WebViewTask
import com.google.firebase.messaging.FirebaseMessaging
import downloads.DownloadHelper
import links.LinkReceiver
import pip.PipPlugin
import power.PowerMonitor
import receivers.PowerSaveReceiver
import share.MediaReceiver
import tasks.NotifyResult
import app.tasks.BackgroundTask
import web.WebViewHolder

/**
 * The fields set in load() stay null until it runs, so commands that read them, such as
 * powerState, must cope with null.
 */
@TauriPlugin
class PhonePlugin(@JvmField val activity: Activity) : Plugin(activity) {
    /** Update found by the last check, waiting to be downloaded. */
    @JvmField
    @Volatile var pendingUpdate: ReleaseInfo? = null
    /**
     * Assigned at the end of load(); read by powerState and by onDestroy, which uses its
     * powerManager to remove the thermal listener.
     */
    internal var powerMonitor: PowerMonitor? = null
    /**
     * Only set on API 29 and above; below that it stays null and onDestroy skips the removal.
     */
    private var thermalListener: ThermalListener? = null
    /**
     * Non-null once load() has registered it, which is what lets onDestroy unregister it without
     * tracking anything else.
     */
    private var powerSaveReceiver: PowerSaveReceiver? = null

    /** Secure store behind the keychain commands, created on first use. */
    private val keychainHolder = lazy { SecureStore.getInstance(activity) }

    override fun load(webView: WebView) {
        // Forward service and receiver events to the JS side.
        // Each of these is a single shared listener slot, so every load replaces the emitter set
        // by the previous one.
        CallService.callListener = PluginEventEmitter(this, 0)
        PushFcm.listener = PluginEventEmitter(this, 1)
        LinkReceiver.listener = PluginEventEmitter(this, 2)
        MediaReceiver.listener = PluginEventEmitter(this, 3)

        // Hand WebView downloads to the native download listener.
        webView.setDownloadListener(DownloadStarter(this.activity))

        // Power / thermal signals: a thermal listener (API 29+) and a
        // power-save-mode receiver.
        val host = this.activity
        // One monitor is fed by both the thermal listener and the power-save receiver, and is
        // stored in the field only after both are registered.
        val pm = PowerMonitor(host, PluginEventEmitter(this, 4))
        // VERSION_CODES.Q is API 29, the first level with addThermalStatusListener; callbacks are
        // delivered on the activity's main executor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            thermalListener = ThermalListener(pm)
            pm.powerManager
                .addThermalStatusListener(host.mainExecutor, thermalListener!!)
        }
        // Receives ACTION_POWER_SAVE_MODE_CHANGED broadcasts and passes them to the same monitor.
        powerSaveReceiver = PowerSaveReceiver(1, pm)
        host.registerReceiver(powerSaveReceiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        powerMonitor = pm

        // Native audio-route control.
        AudioRouteManager.init(this.activity)
        // The audio-route and PiP slots get their emitters only after AudioRouteManager.init has
        // run.
        AudioRouteManager.listener = PluginEventEmitter(this, 5)
        PipPlugin.onChange = PluginEventEmitter(this, 6)
    }

    /**
     * Event listener slots set in load() are not touched here; they are replaced by the next
     * load().
     */
    override fun onDestroy() {
        // Undo load's power registrations, so the destroyed activity and its monitor are let go.
        thermalListener?.let { powerMonitor!!.powerManager.removeThermalStatusListener(it) }
        powerSaveReceiver?.let { activity.unregisterReceiver(it) }
    }

    @Command
    fun notifyPermission(invoke: Invoke) {
        // Android 13+ gates posting notifications behind a runtime grant.
        val act = activity
        // Below API 33 this is true without asking; on 33 and up it is true only if already
        // granted, otherwise the prompt is shown and false is returned at once, so JS must call
        // again later to learn the user's answer.
        val granted =
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(act, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else {
                act.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    7,
                )
                false // the system prompt is async
            }
        invoke.resolve(JSObject().put("granted", granted))
    }

    @Command
    fun pushToken(invoke: Invoke) {
        // Resolve the FCM device token; an empty object when Firebase is unavailable.
        try {
            // A failed token task yields an empty-string token, while an exception thrown here
            // yields an object with no token key, so JS can tell the two apart.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> invoke.resolve(JSObject().put("token", token)) }
                .addOnFailureListener { invoke.resolve(JSObject().put("token", "")) }
        } catch (e: Exception) {
            invoke.resolve(JSObject())
        }
    }

    @Command
    fun previewKeyGet(invoke: Invoke) {
        // The method returns at once without resolving; the Invoke travels with the runnable to a
        // fresh thread, one per call.
        Thread(PluginAction(invoke, this, 4)).start()
    }

    @Command
    fun previewKeyDrop(invoke: Invoke) {
        Thread(PluginAction(this, invoke, 2)).start()
    }

    @Command
    fun previewKeyNew(invoke: Invoke) {
        Thread(PluginAction(invoke, this, 1)).start()
    }

    @Command
    fun updateCheck(invoke: Invoke) {
        // The update check runs on its own thread; updateDownload can only proceed once
        // pendingUpdate is non-null.
        Thread(PluginAction(this, invoke, 0)).start()
    }

    @Command
    fun updateDownload(invoke: Invoke) {
        // pendingUpdate is @Volatile and may be written from another thread, so it is read once
        // into a local and the null check and the download use that same value.
        val info = pendingUpdate
        if (info == null) {
            invoke.reject("nothing to download")
            return
        }
        Thread(NotifyResult(this, info, invoke, 6)).start()
    }

    @Command
    fun updateInstall(invoke: Invoke) {
        try {
            // Any exception becomes a rejection with its message, or the fixed text when the
            // message is null.
            AppUpdater.installUpdate(activity)
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.message ?: "install failed")
        }
    }

    @Command
    fun powerState(invoke: Invoke) {
        // Synchronous poll; defaults before the monitor is set up in load().
        invoke.resolve(powerMonitor?.snapshot() ?: JSObject().put("thermal", "none").put("powerSave", false))
    }

    @Command
    fun keychainGet(invoke: Invoke) {
        // Reading keychainHolder.value creates the store on the first keychain command of any
        // kind; later commands reuse it.
        val args = invoke.parseArgs(KeyArgs::class.java)
        invoke.resolve(
            JSObject().put(
                "value",
                keychainHolder.value.get(args.service, args.account),
            ),
        )
    }

    @Command
    fun keychainSet(invoke: Invoke) {
        val args = invoke.parseArgs(KeyArgs::class.java)
        // A missing value is stored as an empty string rather than deleting the entry; removal
        // goes through keychainDelete.
        keychainHolder.value.put(args.service, args.account, args.value ?: "")
        invoke.resolve()
    }

    @Command
    fun keychainDelete(invoke: Invoke) {
        val args = invoke.parseArgs(KeyArgs::class.java)
        keychainHolder.value.remove(args.service, args.account)
        invoke.resolve()
    }

    @Command
    fun sessionSet(invoke: Invoke) {
        // Store the session for native use; a null `nodeUrl` or `token`
        // clears it on sign-out.
        val args = invoke.parseArgs(SessionArgs::class.java)
        val nodeUrl = args.nodeUrl
        val token = args.token
        // Both fields must be present: with token set but nodeUrl null, session is null and both
        // stored entries are removed.
        val session = if (nodeUrl != null && token != null) Session(nodeUrl, token) else null
        // Uses SecureStore.getInstance directly rather than keychainHolder; both entries live
        // under the service name dissent-native.
        val store = SecureStore.getInstance(activity)
        if (session == null) {
            store.remove("dissent-native", "node_url")
            store.remove("dissent-native", "token")
        } else {
            store.put("dissent-native", "node_url", session.nodeUrl)
            store.put("dissent-native", "token", session.token)
        }
        invoke.resolve()
    }

    @Command
    fun stayStart(invoke: Invoke) {
        // A service started this way must call startForeground soon after starting, as Android
        // requires.
        ContextCompat.startForegroundService(
            activity,
            Intent(activity, StayConnected::class.java),
        )
        invoke.resolve()
    }

    @Command
    fun stayStop(invoke: Invoke) {
        activity.stopService(Intent(activity, StayConnected::class.java))
        invoke.resolve()
    }

    /** Intent addressed to the call service with the given action. */
    fun callIntent(action: String): Intent =
        Intent(activity, CallService::class.java).setAction(action)

    @Command
    fun callStart(invoke: Invoke) {
        val args = invoke.parseArgs(CallArgs::class.java)
        // Only START goes through startForegroundService; STOP and UPDATE are plain startService
        // calls to a service that is already running.
        ContextCompat.startForegroundService(
            activity,
            callIntent("chat.dissent.mobile.call.START").putExtra("channel", args.channel),
        )
        invoke.resolve()
    }

    @Command
    fun callStop(invoke: Invoke) {
        // When no call is running nothing is sent, so stopping does not create the service just to
        // stop it; the command resolves either way.
        if (CallService.running) {
            activity.startService(callIntent("chat.dissent.mobile.call.STOP"))
        }
        invoke.resolve()
    }

    @Command
    fun callUpdate(invoke: Invoke) {
        val args = invoke.parseArgs(CallArgs::class.java)
        // An update while no call is running is dropped, yet still resolves; muted and channel
        // ride along as extras.
        if (CallService.running) {
            activity.startService(
                callIntent("chat.dissent.mobile.call.UPDATE")
                    .putExtra("muted", args.muted)
                    .putExtra("channel", args.channel),
            )
        }
        invoke.resolve()
    }

    @Command
    fun pipEnter(invoke: Invoke) {
        val args = invoke.parseArgs(PipArgs::class.java)
        // Picture-in-picture has to be driven from the UI thread, so the runnable receives the
        // Invoke and parsed args there.
        activity.runOnUiThread(PipAction(invoke, this, args))
    }

    @Command
    fun pipAuto(invoke: Invoke) {
        val args = invoke.parseArgs(PipArgs::class.java)
        activity.runOnUiThread(PipAction(this, args, invoke))
    }

    @Command
    fun pipState(invoke: Invoke) {
        // Unlike the other PluginAction commands, this one runs on the UI thread rather than on a
        // new thread.
        activity.runOnUiThread(PluginAction(invoke, this, 3))
    }

    @Command
    fun batteryExempt(invoke: Invoke) {
        val act = activity
        val pm = act.getSystemService(Context.POWER_SERVICE) as PowerManager
        // startActivity only opens the system dialog; the check below runs right after it, before
        // the user answers, so a first call reports false and a later call shows the outcome.
        if (!pm.isIgnoringBatteryOptimizations(act.packageName)) {
            // Ask the user to exempt the app from battery optimizations.
            act.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${act.packageName}"),
                ),
            )
        }
        invoke.resolve(
            JSObject().put("exempt", pm.isIgnoringBatteryOptimizations(act.packageName)),
        )
    }

    @Command
    fun audioRoutes(invoke: Invoke) {
        // Audio-route work runs on the UI thread, and the Invoke is handed to the task to finish.
        activity.runOnUiThread(BackgroundTask(11, invoke))
    }

    @Command
    fun audioRouteSet(invoke: Invoke) {
        val args = invoke.parseArgs(RouteArgs::class.java)
        activity.runOnUiThread(TaskRunnable(10, invoke, args))
    }

    @Command
    fun cookiesFlush(invoke: Invoke) {
        // Flush the WebView cookie store to disk.
        android.webkit.CookieManager.getInstance().flush()
        invoke.resolve()
    }

    @Command
    fun haptic(invoke: Invoke) {
        // Resolves right away, before the posted haptic action has run.
        activity.runOnUiThread(HapticAction(this, 0))
        invoke.resolve()
    }

    @Command
    fun hapticTick(invoke: Invoke) {
        activity.runOnUiThread(HapticAction(this, 1))
        invoke.resolve()
    }

    @Command
    fun downloadUrl(invoke: Invoke) {
        val act = activity
        val args = invoke.parseArgs(UrlArgs::class.java)
        try {
            // The download is enqueued with the WebView's default user agent; any exception from
            // enqueue becomes a rejection.
            DownloadHelper.enqueue(
                act,
                args.url,
                args.name,
                args.mime,
                WebSettings.getDefaultUserAgent(act),
            )
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.message ?: "could not start the download")
        }
    }

    @Command
    fun downloadSave(invoke: Invoke) {
        // Saving runs off the UI thread.
        val args = invoke.parseArgs(SaveArgs::class.java)
        Thread(NotifyResult(args, this, invoke, 5)).start()
    }

    @Command
    fun shareTake(invoke: Invoke) {
        // Take the pending share payload, if any.
        val pending = MediaReceiver.pending
        // Take-and-clear: a second call before new content arrives returns an empty object.
        MediaReceiver.pending = null
        // The payload is turned back into a new JSObject by parsing its string form.
        val out = if (pending != null) JSObject(pending.toString()) else JSObject()
        invoke.resolve(out)
    }

    @Command
    fun openTargetTake(invoke: Invoke) {
        // Take the pending open target, if any.
        val target = LinkReceiver.pending
        // Cleared after reading, so each target is delivered to at most one call.
        LinkReceiver.pending = null
        invoke.resolve(JSObject().put("target", target))
    }

    @Command
    fun ready(invoke: Invoke) {
        // The WebView app signals that it has mounted.
        val wv = WebViewHolder.webView
        // Without a WebView the ready flag is set directly; otherwise a task is posted to run on
        // the view's thread.
        if (wv == null) {
            ReadyFlag.notifyReady()
        } else {
            wv.post(WebViewTask(wv, 1))
        }
        // The holder is read again, and a second task is posted after the first, so both run in
        // posting order on the view's queue.
        val view = WebViewHolder.webView
        if (view != null) {
            view.post(WebViewTask(view, 0))
        }
        invoke.resolve()
    }

    @Command
    fun screenMode(invoke: Invoke) {
        val act = activity
        val args = invoke.parseArgs(ScreenArgs::class.java)
        // The screen-mode change runs on the UI thread, and the Invoke is finished by the runnable
        // there.
        act.runOnUiThread(NotifyResult(this, args, invoke, 4))
    }

}
