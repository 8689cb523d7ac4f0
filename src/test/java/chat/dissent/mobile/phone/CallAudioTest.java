package chat.dissent.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import app.audio.AudioRouteManager;
import app.audio.AudioRoutes;
import app.routing.RouteHistory;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

public class CallAudioTest extends PluginHarness {
    private ServiceController<CallService> service;
    private AudioManager am;
    private final AudioDeviceInfo ear = dev(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), spk = dev(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);

    private static AudioDeviceInfo dev(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private void add(AudioDeviceInfo d, boolean on) {
        ShadowAudioManager s = shadowOf(am);
        if (on) {
            s.addAvailableCommunicationDevice(d, false);
            s.addOutputDevice(d, true);
        } else {
            s.removeAvailableCommunicationDevice(d, false);
            s.removeOutputDevice(d, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intent the plug-in (or a notification button) started on the call service. */
    private void deliver() {
        Intent i = shadowOf(activity.getApplication()).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(CallService.class, i).create().startCommand(0, 1);
        } else {
            service.get().onStartCommand(i, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() throws Exception {
        am = activity.getSystemService(AudioManager.class);
        add(ear, true);
        add(spk, true);
        call("callStart", "{\"channel\":\"General\"}");
        deliver();
    }

    private String route() {
        return AudioRouteManager.getCurrentRoute();
    }

    private Notification note() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(4201);
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    @After
    public void endCall() throws Exception {
        AudioRouteManager.INSTANCE.stopCall();
        CallService.Companion.setRunning(false);
        AudioRouteManager.routeHistory.current = AudioRouteManager.routeHistory.previous = null;
        Field lock = AudioRouteManager.class.getDeclaredField("earpieceWakeLock");
        lock.setAccessible(true);
        lock.set(null, null);
    }

    @Test
    public void callStart() throws Exception {
        start();
        assertTrue(CallService.Companion.getRunning());
        assertTrue(last(), last().matches("audio-routes .*\"active\":true.*"));
        Notification n = note();
        assertEquals("General", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mute", n.actions[0].title.toString());
        assertEquals("Hang up", n.actions[1].title.toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void audioRoutes() throws Exception {
        start();
        JSONObject r = call("audioRoutes", "{}").result;
        assertEquals("earpiece", r.getJSONArray("routes").getJSONObject(0).getString("kind"));
        assertEquals("speaker", r.getJSONArray("routes").getJSONObject(1).getString("kind"));
        assertEquals("speaker", r.getString("current"));
        assertTrue(r.getBoolean("active"));
    }

    @Test
    public void audioRouteSet() throws Exception {
        shadowOf(activity.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        start();
        assertEquals("earpiece", call("audioRouteSet", "{\"route\":\"earpiece\"}").result.getString("current"));
        assertEquals(ear, am.getCommunicationDevice());
        PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("speaker", call("audioRouteSet", "{\"route\":\"speaker\"}").result.getString("current"));
        assertFalse(lock.isHeld());
    }

    @Test
    public void wirelessComesAndGoes() throws Exception {
        start();
        call("audioRouteSet", "{\"route\":\"earpiece\"}");
        AudioDeviceInfo bt = dev(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        for (int i = 0; i < 2; i++) {
            add(bt, true);
            assertEquals("bluetooth", route());
            assertTrue(last().matches("audio-routes .*\"current\":\"bluetooth\".*"));
            add(bt, false);
            // Seeing the same kind again must not push it into previous.
            assertEquals("earpiece", route());
        }
    }

    @Test
    public void callButton() throws Exception {
        start();
        note().actions[1].actionIntent.send();
        deliver();
        assertEquals("call-button {\"button\":\"hangup\"}", last());
    }

    @Test
    public void callUpdate() throws Exception {
        start();
        call("callUpdate", "{\"muted\":true,\"channel\":\"Lounge\"}");
        deliver();
        assertEquals("Lounge", note().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Unmute", note().actions[0].title.toString());
    }

    @Test
    public void callStop() throws Exception {
        start();
        call("callStop", "{}");
        deliver();
        assertFalse(CallService.Companion.getRunning());
        assertTrue(last().matches("audio-routes .*\"active\":false.*"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(note());
    }

    @Test
    public void noCall() throws Exception {
        assertNull(call("callStop", "{}").error);
        assertNull(call("callUpdate", "{\"muted\":true}").error);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void select() {
        RouteHistory h = new RouteHistory();
        h.current = "wired";
        h.previous = "earpiece";
        assertEquals("wired", h.select(Arrays.asList("earpiece", "wired")));
        assertEquals("earpiece", h.select(Arrays.asList("speaker", "earpiece")));
        h.previous = "bluetooth";
        assertEquals("speaker", h.select(Arrays.asList("earpiece", "speaker")));
        assertNull(h.select(Arrays.asList()));
    }

    @Test
    public void routeNames() {
        String[] want = new String[28];
        want[1] = "earpiece";
        want[2] = "speaker";
        want[3] = want[4] = want[22] = "wired";
        want[7] = want[23] = want[26] = want[27] = "bluetooth";
        for (int t = 0; t < 28; t++) {
            assertEquals("type " + t, want[t], AudioRoutes.routeNameForType(t));
        }
    }

    @Test
    public void reapplyCap() throws Exception {
        start();
        call("audioRouteSet", "{\"route\":\"earpiece\"}");
        for (int i = 0; i < 5; i++) {
            am.setCommunicationDevice(spk);
            shadowOf(am).callOnCommunicationDeviceChangedListeners(spk);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("attempt " + i, i < 4 ? "earpiece" : "speaker", route());
        }
    }
}
