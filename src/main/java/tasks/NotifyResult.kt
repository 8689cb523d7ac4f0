package tasks

import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.audio.AppUpdater
import app.audio.PluginEventEmitter
import app.audio.ReleaseInfo
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import chat.dissent.mobile.phone.PhonePlugin
import chat.dissent.mobile.phone.SaveArgs
import chat.dissent.mobile.phone.ScreenArgs
import java.io.File
import java.io.IOException
import java.util.Base64

/**
 * Phone plugin commands that answer through the invoke they were handed, picked by mode:
 * 4 screenMode, 5 downloadSave, 6 updateDownload.
 */
class NotifyResult private constructor(
    private val mode: Int,
    private val plugin: PhonePlugin,
    private val invoke: Invoke,
    private val args: Any,
) : Runnable {
    constructor(plugin: PhonePlugin, args: ScreenArgs, invoke: Invoke, mode: Int) : this(mode, plugin, invoke, args)

    constructor(args: SaveArgs, plugin: PhonePlugin, invoke: Invoke, mode: Int) : this(mode, plugin, invoke, args)

    constructor(plugin: PhonePlugin, info: ReleaseInfo, invoke: Invoke, mode: Int) : this(mode, plugin, invoke, info)

    override fun run() {
        when (mode) {
            4 -> screenMode(args as ScreenArgs)
            5 -> downloadSave(args as SaveArgs)
            else -> updateDownload(args as ReleaseInfo)
        }
    }

    private fun screenMode(args: ScreenArgs) {
        plugin.activity.requestedOrientation =
            if (args.landscape) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        invoke.resolve()
    }

    private fun downloadSave(args: SaveArgs) {
        try {
            // Bad Base64 throws IllegalArgumentException, which rejects.
            val bytes = Base64.getDecoder().decode(args.data)
            val ctx = plugin.activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, args.name)
                values.put(MediaStore.MediaColumns.MIME_TYPE, args.mime)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                val resolver = ctx.contentResolver
                val uri =
                    resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: throw IOException("could not create ${args.name}")
                val out = resolver.openOutputStream(uri) ?: throw IOException("could not open ${args.name}")
                out.use { it.write(bytes) }
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                File(dir, args.name).writeBytes(bytes)
            }
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.message ?: "could not save the file")
        }
    }

    private fun updateDownload(info: ReleaseInfo) {
        try {
            val progress = PluginEventEmitter(plugin, 7)
            val ok = AppUpdater.downloadAndVerify(plugin.activity, info) { fraction -> progress.invoke(fraction) }
            if (ok) {
                invoke.resolve(JSObject().put("ok", true))
            } else {
                invoke.reject("verification failed")
            }
        } catch (e: Exception) {
            invoke.reject(e.message ?: "download failed")
        }
    }
}
