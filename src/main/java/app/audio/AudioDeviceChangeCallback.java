package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * Any added or removed device rebuilds the routes. The device arrays are not inspected.
 */
public final class AudioDeviceChangeCallback extends AudioDeviceCallback {
    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] audio) {
      AudioRouteManager.refreshRoutes();
   }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] audio) {
      AudioRouteManager.refreshRoutes();
   }
}
