/*
 * Reacts to the system changing the communication device while AudioRouteManager is active. It
 * asks RouteHistory for the wanted route among those available, logs it against the current route
 * and re-applies it within a retry limit. It then notifies AudioRouteManager's listener on every
 * active call.
 */
package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;

import app.routing.RouteHistory;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CommunicationDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {

   @Override
   public final void onCommunicationDeviceChanged(AudioDeviceInfo audioDeviceInfo) {
      // An inactive manager means no logging, retries or notification.
      if (!AudioRouteManager.active) {
         return;
      }
      final RouteHistory history = AudioRouteManager.routeHistory;
      final Iterable<AudioRouteEntry> routes = AudioRouteManager.getAvailableRoutes();
      // Names are passed to select in getAvailableRoutes order.
      final ArrayList<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(routes, 10));
      for (AudioRouteEntry entry : routes) {
         names.add(entry.route);
      }
      final String wanted = history.select(names);

      final StringBuilder message = new StringBuilder();
      message.append("route moved to ");
      message.append(AudioRouteManager.getCurrentRoute());
      message.append(", want ");
      message.append(wanted);
      Log.i("AppAudio", message.toString());
      // Re-apply the wanted route a limited number of times when the system moved away from it.
      if (wanted != null && !Intrinsics.areEqual(AudioRouteManager.getCurrentRoute(), wanted)) {
         // Caps re-applies at four while attempts stays below 4; this method only increments it
         // and never resets it.
         if (AudioRouteManager.attempts < 4) {
            AudioRouteManager.attempts++;
            AudioRouteManager.applyRoute();
         }
      }
      AudioRouteManager.notifyListener();
   }

}
