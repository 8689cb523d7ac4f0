package pip

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational
import app.audio.PluginEventEmitter

/**
 * Picture-in-picture state shared by the plugin and the activity.
 */
object PipPlugin {
    /** Told of every picture-in-picture mode change (`pip-changed`). */
    @JvmField
    @Volatile
    var onChange: PluginEventEmitter? = null

    /**
     * Set by pipAuto while auto-enter is on, else null. Below API 31 the activity enters with them
     * when the user leaves.
     */
    @JvmField
    @Volatile
    var autoEnterParams: PictureInPictureParams? = null

    /** Params with the width:height aspect ratio (when both are positive) and, from API 31, auto-enter. */
    @JvmStatic
    @JvmOverloads
    fun buildParams(width: Int, height: Int, autoEnter: Boolean = false): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
        if (width > 0 && height > 0) {
            builder.setAspectRatio(Rational(width, height))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter)
        }
        return builder.build()
    }

    /** Enters picture-in-picture; false without the feature or when the system refuses. */
    @JvmStatic
    fun enter(activity: Activity, width: Int, height: Int): Boolean {
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false
        }
        return try {
            activity.enterPictureInPictureMode(buildParams(width, height))
        } catch (e: Exception) {
            false
        }
    }
}
