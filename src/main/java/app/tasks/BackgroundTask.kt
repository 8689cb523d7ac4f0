/*
 * Provides one Runnable whose type selects the action, and host is cast to the class that action
 * needs, so a mismatched host throws ClassCastException. Most branches only forward a call or post
 * more work. Type 1 builds emoji font metadata and reports it through the host's callback. Type 12
 * runs a blocking long-poll loop for a background service. Type 13 recreates an activity, using
 * reflection on older API levels. Type 14 saves a string queue to preferences, and any other type
 * completes a timed-out service intent.
 */
package app.tasks

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Trace
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.tauri.plugin.Invoke
import app.audio.AudioRouteManager
import app.audio.NotificationSync
import app.audio.SecureStore
import chat.dissent.mobile.phone.StayConnected
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import component.DeferredAction
import component.PendingRunnableHolder
import core.MetadataRepository
import core.ServiceIntentRequest
import dispatch.DispatchRunnable
import emoji.FontMetadataLoader
import executor.SerialTaskExecutor
import fonts.FontFiles
import okhttp3.OkHttpClient
import okhttp3.Request
import metadata.MetadataReader
import notification.PendingNotification
import org.json.JSONObject
import recreate.ActivityRelauncher
import recreate.RecreationCallbacks
import store.SessionStore
import sheet.SettlingTracker
import support.RequestBuilder
import textfield.ClearIconController
import textfield.DropdownIconController
import typeface.TypefaceLoader
import app.calls.IncomingCallNotifier
import work.WorkController
import java.lang.reflect.Method
import java.util.ArrayDeque

// Runs one of several deferred actions, picked by type, against the given host object.
class BackgroundTask(
    val type: Int,
    val host: Any,
) : Runnable {
    // Writes the queued entries back to preferences as one separator-joined string.
    private fun persistQueue() {
        val queueHolder = host as RequestBuilder
        // The deque's monitor is held for the whole walk and write, so other code that locks the
        // same deque cannot change it mid-loop.
        synchronized(queueHolder.queue as ArrayDeque<*>) {
            val editor = (queueHolder.preferences as SharedPreferences).edit()
            val key = queueHolder.preferenceKey as String
            val builder = StringBuilder()
            for (item in queueHolder.queue as ArrayDeque<*>) {
                builder.append(item as String)
                // The separator follows every entry, including the last, so entries a and b with
                // separator ";" are saved as "a;b;".
                builder.append(queueHolder.separator as String)
            }
            // commit() writes synchronously on this thread, so the value is on disk when the
            // method returns.
            editor.putString(key, builder.toString()).commit()
        }
    }

    override fun run() {
        when (type) {
            0 -> {
                host as CarouselLayoutManager
                host.l0()
            }
            1 -> {
                host as FontMetadataLoader
                // With no callback registered there is nobody to receive a result, so the font
                // fetch is skipped entirely.
                synchronized(host.lock) {
                    if (host.callback == null) {
                        return
                    }
                }
                var th: Throwable? = null
                try {
                    val fontInfo = host.fetchFontInfo()
                    val resultCode = fontInfo.resultCode
                    if (resultCode == 2) {
                        synchronized(host.lock) {
                        }
                    }
                    // Every nonzero result code, 2 included, becomes an exception and takes the
                    // failure path below.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    // Each Trace section is closed in its own finally, so begin and end stay
                    // balanced even when typeface creation, mapping or parsing throws.
                    val repository = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = host.context
                        val typeface = TypefaceLoader.impl.createFromFontInfo(context, arrayOf(fontInfo), 0)
                        val mapFile = FontFiles.mmap(host.context, fontInfo.uri)
                        // A missing mapped file or typeface is turned into an exception, so it is
                        // reported through onFailed like any other failure.
                        if (mapFile == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            val metadataList = MetadataReader.read(mapFile)
                            MetadataRepository(typeface, metadataList)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // while the font was loading; a null callback simply drops the result.
                    synchronized(host.lock) {
                        val callback = host.callback
                        if (callback != null) {
                            callback.onLoaded(repository)
                        }
                    }
                    // cleanUp runs after both success and failure, and the early return keeps the
                    // failure block below from running after a success.
                    host.cleanUp()
                    return
                } catch (th2: Throwable) {
                    th = th2
                }
                synchronized(host.lock) {
                    val failedCallback = host.callback
                    if (failedCallback != null) {
                        failedCallback.onFailed(th)
                    }
                }
                host.cleanUp()
            }
            2 -> {
                host as SettlingTracker
                host.continueSettlingPosted = false
                val behavior = host.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                if (dragHelper != null && dragHelper.continueSettling()) {
                    host.continueSettlingToState(host.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(host.targetState)
                }
            }
            3 -> {
                host as ProcessLifecycleOwner
                // ON_STOP needs k, which the pause branch sets, so within one run ON_PAUSE is
                // always handled before ON_STOP.
                if (host.j == 0) {
                    host.k = true
                    host.n.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (host.i == 0 && host.k) {
                    host.n.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    host.l = true
                }
            }
            4 -> {
                host as PendingRunnableHolder
                val runnable = host.pendingRunnable
                // The field is cleared only after run() returns, so if the runnable throws,
                // pendingRunnable stays set.
                if (runnable != null) {
                    runnable.run()
                    host.pendingRunnable = null
                }
            }
            5 -> {
                host as DeferredAction
                DeferredAction.perform(host)
            }
            6 -> {
                host as ClearIconController
                host.animateIcon(true)
            }
            7 -> {
                host as DropdownIconController
                val isPopupShowing = host.autoCompleteView.isPopupShowing()
                host.setEndIconChecked(isPopupShowing)
                host.popupShowing = isPopupShowing
            }
            8 -> {
                host as TextInputLayout
                host.l_3.requestLayout()
            }
            9 -> {
                host as com.google.android.material.timepicker.e
                host.e()
            }
            10 -> {
                host as WorkController
                val taskExecutor = host.taskExecutor
                // This only queues the follow-up on the serial executor; the work itself runs
                // later on that executor.
                val otherRunnable = DispatchRunnable(6, host)
                (taskExecutor as SerialTaskExecutor).execute(otherRunnable)
            }
            11 -> {
                host as Invoke
                host.resolve(AudioRouteManager.buildRouteStatus())
            }
            12 -> {
                // Long-polls the node for wake events, backing off exponentially after failures.
                val svc = host as StayConnected
                // Shared across loop iterations and reset only after a successful response, so
                // back-off keeps growing through mixed failures.
                var consecutiveFailures = 0
                // running is checked once per iteration, so clearing it ends the loop only after
                // the current poll or sleep finishes.
                while (StayConnected.running) {
                    // The session is reloaded on every pass; once it is missing the service stops
                    // itself and the task ends.
                    val conn = SessionStore.load(svc) ?: run {
                        svc.stopSelf()
                        return
                    }
                    val cm = svc.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNet = cm.activeNetwork
                    if (activeNet == null) {
                        // The delay is 2000 shifted left by the failure count and capped at 60000
                        // ms: 0→2 s, 1→4 s, 2→8 s, 3→16 s, 4→32 s, 5 or more→60 s. Capping the
                        // shift at 20 keeps the shifted value inside Long range.
                        val backoffMs = minOf(60_000L, 2000L shl minOf(consecutiveFailures, 20))
                        consecutiveFailures++
                        try { Thread.sleep(backoffMs) } catch (ie: InterruptedException) { return }
                        continue
                    }
                    try {
                        val rb = Request.Builder()
                        rb.url(conn.nodeUrl + "/api/v1/notifications/wait")
                        rb.header("Authorization", "Bearer " + conn.token)
                        val request = rb.build()

                        val client = svc.connector.acquire() as OkHttpClient
                        val httpCall = client.newCall(request)
                        // execute() blocks this thread until the server answers, which is how the
                        // wait endpoint holds the long poll.
                        val response = httpCall.execute()

                        // use closes the response on every exit. Because use is inline, a plain
                        // return inside it leaves run() itself, not just the block.
                        response.use { resp ->
                            if (resp.code == 401) {
                                val prefs = SecureStore.getInstance(svc)
                                prefs.remove("dissent-native", "node_url")
                                prefs.remove("dissent-native", "token")
                                svc.stopSelf()
                                return
                            }
                            if (!resp.isSuccessful) {
                                val backoffMs = minOf(60_000L, 2000L shl minOf(consecutiveFailures, 20))
                                consecutiveFailures++
                                Thread.sleep(backoffMs)
                                // Leaves only the use block, so the while loop continues with a
                                // new poll after the back-off.
                                return@use
                            }
                            consecutiveFailures = 0
                            // A missing body is parsed as an empty object, which has no wake entry
                            // and so triggers nothing.
                            val body = resp.body?.string() ?: "{}"
                            val json = JSONObject(body)
                            val wake = json.optJSONObject("wake")
                            // Any wake entry syncs notifications. A "call" wake first raises the
                            // incoming-call path, and optString yields "" when conversation_id is
                            // absent.
                            if (wake != null) {
                                val wakeType = wake.optString("type")
                                if (wakeType == "call") {
                                    val convId = wake.optString("conversation_id")
                                    IncomingCallNotifier.handleIncomingCall(svc, convId)
                                }
                                NotificationSync.syncNotifications(svc)
                            }
                        }
                    } catch (e: InterruptedException) {
                        return
                    } catch (e: Exception) {
                        val backoffMs = minOf(60_000L, 2000L shl minOf(consecutiveFailures, 20))
                        consecutiveFailures++
                        try { Thread.sleep(backoffMs) } catch (ie: InterruptedException) { return }
                    }
                }
            }
            13 -> {
                // Relaunches through the activity thread on API 26/27, otherwise recreates directly;
                // any failure falls back to a plain recreate.
                val activity = host as Activity
                // A finishing activity is left alone and is not recreated.
                if (!activity.isFinishing()) {
                    val handler: Handler = ActivityRelauncher.mainHandler
                    val triggerMethod: Method? = ActivityRelauncher.relaunchMethod
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        // On API 26 and 27 the relaunch goes through the reflected trigger method,
                        // and if that method is missing this path falls back to a plain recreate.
                        val relaunchViaThread = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1
                        val fallback = relaunchViaThread && triggerMethod == null
                        var display = false
                        var recreated = false
                        // Below API 26 relaunchViaThread is false, so this path still runs when a
                        // stop method exists, but it ends in activity.recreate() with the
                        // callbacks registered.
                        if (!fallback && (ActivityRelauncher.stopMethod != null || ActivityRelauncher.legacyStopMethod != null)) {
                            try {
                                val config = ActivityRelauncher.tokenField.get(activity)
                                val containerActivity = if (config != null) ActivityRelauncher.mainThreadField.get(activity) else null
                                // If either reflected field read is null, recreated stays false
                                // and the plain recreate below runs.
                                if (config != null && containerActivity != null) {
                                    val app = activity.application
                                    val cb = RecreationCallbacks(activity)
                                    app.registerActivityLifecycleCallbacks(cb)
                                    // The callbacks are registered and a message is posted to the
                                    // main handler before the relaunch is triggered.
                                    handler.post(PendingNotification(cb, config, 15, display))
                                    try {
                                        if (relaunchViaThread) {
                                            // The nine arguments pass null for the object slots
                                            // and false for every flag, since display is never set
                                            // to true.
                                            triggerMethod!!.invoke(containerActivity, config, null, null, 0, display, null, null, display, display)
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        // Posted in finally, so this second message is queued
                                        // whether or not the relaunch call threw.
                                        handler.post(PendingNotification(app, cb, 16, display))
                                    }
                                    recreated = true
                                }
                            } catch (thr: Throwable) {
                                recreated = false
                            }
                        }
                        if (!recreated) {
                            activity.recreate()
                        }
                    }
                }
            }
            14 -> {
                persistQueue()
            }
            else -> {
                val request = host as ServiceIntentRequest
                // Any type outside 0–14 is treated as a timed-out service intent. The warning
                // names the intent's action, and the completion is then finished with a null
                // result.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.intent.action + " finishing.")
                request.completion.setResult(null)
            }
        }
    }
}
