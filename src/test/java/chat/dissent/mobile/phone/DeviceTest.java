package chat.dissent.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Rational;
import android.view.HapticFeedbackConstants;

import app.audio.ReadyFlag;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pip.PipPlugin;

import web.ScriptHolder;

public class DeviceTest extends PluginHarness {
    private PowerManager pm() {
        return activity.getSystemService(PowerManager.class);
    }

    @Before
    @After
    public void reset() {
        ReadyFlag.initialized = false;
        ReadyFlag.listener = null;
        ScriptHolder.pendingScript = null;
    }

    @Test
    public void powerState() throws Exception {
        assertEquals("{\"thermal\":\"none\",\"powerSave\":false}", call("powerState", "{}").result.toString());
        shadowOf(pm()).setIsPowerSaveMode(true);
        assertTrue(call("powerState", "{}").result.getBoolean("powerSave"));
    }

    @Test
    public void thermalNames() throws Exception {
        String[] names = {"none", "light", "moderate", "severe", "critical", "emergency", "shutdown"};
        for (int s = 0; s < names.length; s++) {
            shadowOf(pm()).setCurrentThermalStatus(s);
            for (Object l : thermalListeners) {
                java.lang.reflect.Method m = l.getClass().getMethod("onStatusChange", int.class);
                m.setAccessible(true);
                m.invoke(l, s);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("power-changed {\"thermal\":\"" + names[s] + "\",\"powerSave\":false}", events.get(events.size() - 1));
        }
    }

    @Test
    public void powerSave() {
        shadowOf(pm()).setIsPowerSaveMode(true);
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("power-changed {\"thermal\":\"none\",\"powerSave\":true}"));
    }

    @Test
    public void batteryExempt() throws Exception {
        assertFalse(call("batteryExempt", "{}").result.getBoolean("exempt"));
        Intent asked = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + activity.getPackageName(), asked.getDataString());
        shadowOf(pm()).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(call("batteryExempt", "{}").result.getBoolean("exempt"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void haptics() throws Exception {
        call("haptic", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        call("hapticTick", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void screenMode() throws Exception {
        call("screenMode", "{\"landscape\":true}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        call("screenMode", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void cookiesFlush() throws Exception {
        assertNull(call("cookiesFlush", "{}").error);
    }

    @Test
    public void readyOnce() throws Exception {
        AtomicInteger told = new AtomicInteger();
        ReadyFlag.listener = () -> {
            told.incrementAndGet();
            return Unit.INSTANCE;
        };
        ScriptHolder.pendingScript = "window.x = 1";
        call("ready", "{}");
        call("ready", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ReadyFlag.initialized);
        assertEquals(1, told.get());
        assertEquals("window.x = 1", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pipAuto() throws Exception {
        call("pipAuto", "{\"on\":true,\"width\":16,\"height\":9}");
        assertEquals(new Rational(16, 9), PipPlugin.autoEnterParams.getAspectRatio());
        call("pipAuto", "{\"on\":false}");
        assertNull(PipPlugin.autoEnterParams);
    }

    @Test
    public void pipEnterAndState() throws Exception {
        String args = "{\"width\":16,\"height\":9}";
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertFalse(call("pipEnter", args).result.getBoolean("entered"));
        assertFalse(call("pipState", "{}").result.getBoolean("pip"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(call("pipEnter", args).result.getBoolean("entered"));
        assertTrue(call("pipState", "{}").result.getBoolean("pip"));
    }

    @Test
    public void pipChanged() {
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        assertTrue(events.contains("pip-changed {\"pip\":true}"));
    }
}
