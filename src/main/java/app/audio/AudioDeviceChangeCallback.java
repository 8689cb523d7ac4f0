package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * Any added or removed device rebuilds the routes. The device arrays are not inspected.
 */
public class AudioDeviceChangeCallback extends AudioDeviceCallback {
    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] audio) {
      onChange();
   }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] audio) {
      onChange();
   }

    // Runs on every added or removed device; rebuilds the routes unless overridden.
    public void onChange() {
      AudioRouteManager.refreshRoutes();
   }
}
