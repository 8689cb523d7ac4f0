/*
 * Base class for the Robolectric tests, which brings the plug-in up the same way the host does.
 * Before each test it clears static state that would otherwise carry over from an earlier test's
 * application. It routes plug-in events into a shared list, builds the activity and hands the
 * plug-in its web view. Subclasses drive commands through call, which looks up the public method
 * named by the command and invokes it with an Invoke. It then pumps the main looper until that
 * Invoke settles or 20 seconds pass.
 */
package chat.dissent.mobile.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;

import app.audio.AudioRouteManager;
import app.audio.SecureStore;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import chat.dissent.mobile.MainActivity;

import console.AndroidKeyStoreProvider;
import console.Console;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the plug-in the way the host does: MainActivity, then PhonePlugin(activity).load(webView). */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHarness {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected PhonePlugin plugin;
    /**
     * Each entry is the event name, a space and its JSON data, as formatted by the sink below; the
     * copy-on-write list lets tests read it while other threads append.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final List<Object> thermalListeners = new ArrayList<>();

    @Before
    public void startPlugin() throws Exception {
        AndroidKeyStoreProvider.install();
        // Singletons outlive a test's application; start each test from a fresh one.
        SecureStore.instance = null;
        // The field is private and static, so it is cleared by reflection; otherwise a manager
        // bound to a previous test's application would be reused.
        Field audio = AudioRouteManager.class.getDeclaredField("audioManager");
        audio.setAccessible(true);
        audio.set(null, null);
        Plugin.eventSink = (name, data) -> events.add(name + " " + data);
        // setup() takes the activity through create, start and resume before the plug-in is built
        // against it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Console.installThermalService(activity.getSystemService(PowerManager.class), thermalListeners);
        plugin = new PhonePlugin(activity);
        plugin.load(activity.webView);
    }

    /** Calls a command as the host does and runs the main looper until it settles. */
    protected Invoke call(String command, String json) throws Exception {
        Invoke invoke = new Invoke(json);
        // The command must be a public method taking exactly one Invoke; a misspelled name throws
        // NoSuchMethodException here.
        PhonePlugin.class.getMethod(command, Invoke.class).invoke(plugin, invoke);
        long end = System.currentTimeMillis() + 20000;
        while (!invoke.isSettled() && System.currentTimeMillis() < end) {
            // Commands may finish on background threads and post back to the main thread, so the
            // looper is idled and the thread sleeps 5 ms between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Runs main-thread work that was posted just as the Invoke settled, so tests see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(command + " did not settle", invoke.isSettled());
        return invoke;
    }
}
