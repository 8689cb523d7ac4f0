/*
 * Immutable pairing of a route name, a label and the AudioDeviceInfo behind it.
 */
package app.audio;

import android.media.AudioDeviceInfo;

public final class AudioRouteEntry {
   public final String route;
   public final String label;
   public final AudioDeviceInfo device;

   public AudioRouteEntry(String route, String label, AudioDeviceInfo device) {
      super();
      this.route = route;
      this.label = label;
      this.device = device;
   }
}
