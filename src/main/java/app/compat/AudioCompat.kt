package app.compat

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

fun AudioManager.setCommunicationDeviceCompat(device: AudioDeviceInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setCommunicationDevice(device)
    }
}
