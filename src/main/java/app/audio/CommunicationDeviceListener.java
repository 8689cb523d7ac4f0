package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;

import routing.RoutePreference;

/**
 * Ignores changes unless AudioRouteManager.active. Otherwise it compares the current route with
 * the one the history prefers.
 */
public final class CommunicationDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {

   @Override
   public final void onCommunicationDeviceChanged(AudioDeviceInfo audioDeviceInfo) {
      if (!AudioRouteManager.active) {
         return;
      }
      final RoutePreference history = AudioRouteManager.routeHistory;
      final Iterable<AudioRouteEntry> routes = AudioRouteManager.getAvailableRoutes();
      // Names are passed to preferredRoute in getAvailableRoutes order.
      final ArrayList<String> names = new ArrayList<>(F2.k_2.F(routes));
      for (AudioRouteEntry entry : routes) {
         names.add(entry.route);
      }
      final String wanted = history.preferredRoute(names);

      final StringBuilder message = new StringBuilder();
      message.append("route moved to ");
      message.append(AudioRouteManager.getCurrentRoute());
      message.append(", want ");
      message.append(wanted);
      Log.i("AppAudio", message.toString());
      // Re-apply the wanted route a limited number of times when the system moved away from it.
      if (wanted != null && !Q2.e.a(AudioRouteManager.getCurrentRoute(), wanted)) {
         // The cap of 4 stops an endless re-apply loop if the system keeps overriding. attempts is
         // never reset in this class.
         if (AudioRouteManager.attempts < 4) {
            AudioRouteManager.attempts++;
            AudioRouteManager.applyRoute();
         }
      }
      // Listeners are notified on every change, even when no route is re-applied.
      AudioRouteManager.notifyListener();
   }

}
