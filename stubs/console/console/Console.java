// Stand-in for the host app and the phone around it (the start): under Robolectric it builds
// MainActivity, creates PhonePlugin, calls load(webView), then reads lines from standard input.
// "command {json}" calls that @Command method and prints "resolve {...}" / "reject message";
// lines starting with "!" play the system (services, intents, pushes, permissions, thermal status,
// power save, audio devices, notifications, downloads, the installer). Every event the plugin
// triggers is printed as "event name {...}". Run it with stubs/run-console.
package console;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.WebSettings;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import chat.dissent.mobile.MainActivity;
import links.LinkReceiver;
import share.MediaReceiver;
import chat.dissent.mobile.phone.PhonePlugin;
import chat.dissent.mobile.phone.PushFcm;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = Console.ThermalPowerManager.class)
public class Console {
    private static final String EOF = new String("eof");

    private Application app;
    private ActivityController<MainActivity> activityController;
    private MainActivity activity;
    private PhonePlugin plugin;
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private final Map<String, AudioDeviceInfo> devices = new LinkedHashMap<>();
    private final List<Object> thermalListeners = new ArrayList<>();
    private long lastPump = System.nanoTime();
    private int startId;
    private boolean lastPip;
    private Object lastPermissionRequest;
    private AudioDeviceInfo lastCommunicationDevice;
    private int lastOrientation;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        Plugin.eventSink = (name, data) -> out("event " + name + " " + data);
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        installThermalService(app.getSystemService(PowerManager.class), thermalListeners);
        start(null);
        out("console ready");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                out("error reading input: " + e);
            }
            lines.add(EOF);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = lines.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (line == null) {
                pump();
                continue;
            }
            if (line == EOF) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (line.startsWith("!")) {
                    system(line.substring(1).trim());
                } else {
                    command(line);
                }
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                out("error " + cause);
            }
            settle(250);
        }
        settle(250);
    }

    /** The app starts (from the given intent, if any): MainActivity, then PhonePlugin.load. */
    private void start(Intent intent) throws Exception {
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = activityController.get();
        installThermalService(activity.getSystemService(PowerManager.class), thermalListeners);
        resetHaptic(activity.getWindow().getDecorView());
        lastOrientation = activity.getRequestedOrientation();
        // What the intent carried (a share is copied on a thread) is handled before the plug-in loads.
        settle(500);
        plugin = new PhonePlugin(activity);
        plugin.load(activity.webView);
        settle(100);
    }

    // ---- commands ----

    private void command(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String json = space < 0 ? "{}" : line.substring(space + 1).trim();
        Method method = null;
        for (Method m : PhonePlugin.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(Command.class)) {
                method = m;
            }
        }
        if (method == null) {
            out("error unknown command " + name);
            return;
        }
        Invoke invoke = new Invoke(json);
        try {
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            out("reject " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()));
            return;
        }
        long deadline = System.currentTimeMillis() + 20_000;
        while (!invoke.isSettled() && System.currentTimeMillis() < deadline) {
            pump();
            invoke.await(20);
        }
        if (!invoke.isSettled()) {
            out("timeout");
        } else if (invoke.error != null) {
            out("reject " + invoke.error);
        } else {
            out("resolve " + invoke.result);
        }
    }

    // ---- the system ----

    private void system(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String arg = space < 0 ? "" : line.substring(space + 1).trim();
        PowerManager pm = app.getSystemService(PowerManager.class);
        switch (name) {
            case "cold":
                // A cold start from this intent: a new process has no listeners until load.
                LinkReceiver.listener = null;
                MediaReceiver.listener = null;
                // Besides the two listeners, static state such as AndroidKeyStoreProvider.KEYS and
                // the maps of the file providers survives this restart, where a new process would
                // start with none of it.
                plugin.onDestroy();
                activityController.pause().stop().destroy();
                start(arg.isEmpty() ? null : buildIntent(new JSONObject(arg)));
                out("ok");
                break;
            case "intent":
                deliverToActivity(buildIntent(new JSONObject(arg.isEmpty() ? "{}" : arg)));
                out("ok");
                break;
            case "push": {
                JSONObject json = new JSONObject(arg.isEmpty() ? "{}" : arg);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.get(key).toString());
                }
                PushFcm fcm = (PushFcm) service(PushFcm.class.getName(), new Intent(app, PushFcm.class)).get();
                offMain(() -> fcm.onMessageReceived(new RemoteMessage(data)));
                out("ok");
                break;
            }
            case "token": {
                PushFcm fcm = (PushFcm) service(PushFcm.class.getName(), new Intent(app, PushFcm.class)).get();
                String token = FirebaseMessaging.getInstance().a();
                offMain(() -> fcm.onNewToken(token));
                out("ok " + token);
                break;
            }
            case "grant":
                shadowOf(app).grantPermissions(arg);
                out("ok");
                break;
            case "thermal": {
                int status = Integer.parseInt(arg);
                shadowOf(pm).setCurrentThermalStatus(status);
                for (Object listener : new ArrayList<>(thermalListeners)) {
                    Method change = listener.getClass().getMethod("onStatusChange", int.class);
                    change.setAccessible(true);
                    change.invoke(listener, status);
                }
                out("ok");
                break;
            }
            case "powersave":
                shadowOf(pm).setIsPowerSaveMode(Boolean.parseBoolean(arg));
                app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
                out("ok");
                break;
            case "exempt":
                shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), Boolean.parseBoolean(arg));
                out("ok");
                break;
            case "proximity":
                for (PowerManager manager : new PowerManager[] {pm, activity.getSystemService(PowerManager.class)}) {
                    shadowOf(manager).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, Boolean.parseBoolean(arg));
                }
                out("ok");
                break;
            case "wakelock": {
                PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
                out(lock == null ? "wakelock none"
                        : "wakelock " + ((ShadowPowerManager.ShadowWakeLock) Shadow.extract(lock)).getTag() + (lock.isHeld() ? " held" : " released"));
                break;
            }
            case "devices":
                setDevices(arg);
                out("ok");
                break;
            case "pipfeature":
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, Boolean.parseBoolean(arg));
                out("ok");
                break;
            case "pipmode": {
                boolean on = Boolean.parseBoolean(arg);
                Field field = ShadowActivity.class.getDeclaredField("isInPictureInPictureMode");
                field.setAccessible(true);
                field.setBoolean(shadowOf(activity), on);
                lastPip = on;
                activity.onPictureInPictureModeChanged(on, activity.getResources().getConfiguration());
                out("ok");
                break;
            }
            case "notifications":
                for (StatusBarNotification sbn : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
                    Notification n = sbn.getNotification();
                    StringBuilder actions = new StringBuilder();
                    if (n.actions != null) {
                        for (int i = 0; i < n.actions.length; i++) {
                            actions.append(i == 0 ? "" : ",").append(i).append(':').append(n.actions[i].title);
                        }
                    }
                    out("notification " + sbn.getId() + " channel=" + n.getChannelId()
                            + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + " actions=[" + actions + "]"
                            + " ongoing=" + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                            + (n.fullScreenIntent != null ? " fullscreen" : ""));
                }
                out("ok");
                break;
            case "tap":
                notification(Integer.parseInt(arg)).contentIntent.send();
                out("ok");
                break;
            case "press": {
                String[] parts = arg.split("\\s+");
                notification(Integer.parseInt(parts[0])).actions[Integer.parseInt(parts[1])].actionIntent.send();
                out("ok");
                break;
            }
            case "downloads": {
                DownloadManager dm = app.getSystemService(DownloadManager.class);
                Field field = org.robolectric.shadows.ShadowDownloadManager.class.getDeclaredField("requestMap");
                field.setAccessible(true);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) field.get(null)).entrySet()) {
                    org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf((DownloadManager.Request) entry.getValue());
                    StringBuilder headers = new StringBuilder();
                    for (Pair<String, String> header : request.getRequestHeaders()) {
                        headers.append(headers.length() == 0 ? "" : "; ").append(header.first).append(": ").append(header.second);
                    }
                    out("download " + entry.getKey() + " " + request.getUri() + " title=" + request.getTitle()
                            + " mime=" + request.getMimeType() + " dest=" + request.getDestination()
                            + " headers=[" + headers + "]");
                }
                out("ok");
                break;
            }
            case "webdownload": {
                String[] parts = arg.split("\\s+");
                shadowOf(activity.webView).getDownloadListener().onDownloadStart(parts[0],
                        WebSettings.getDefaultUserAgent(app), "", parts.length > 1 ? parts[1] : null, 0);
                out("ok");
                break;
            }
            case "install":
                install(Integer.parseInt(arg));
                out("ok");
                break;
            case "file":
                file(arg);
                break;
            case "wait":
                settle(Long.parseLong(arg));
                out("ok");
                break;
            default:
                out("error unknown system command " + name);
        }
    }

    /** Runs the main looper for the real time that passed, then does the system's part. */
    private void pump() {
        long now = System.nanoTime();
        long elapsed = (now - lastPump) / 1_000_000;
        lastPump = now;
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, elapsed)));
            playSystem();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Throwable t) {
            // A failing task is reported; the phone goes on.
            t.printStackTrace();
            out("error " + t);
        }
    }

    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs a callback on a thread of its own (as the system does), pumping the looper until it ends. */
    private void offMain(Runnable task) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "console-system");
        thread.start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (thread.isAlive() && System.currentTimeMillis() < deadline) {
            pump();
            thread.join(20);
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    private void playSystem() throws Exception {
        // Services stopped by themselves or by others.
        for (Iterator<Map.Entry<String, ServiceController<?>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<?>> entry = it.next();
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                it.remove();
                entry.getValue().destroy();
                out("service stopped " + simple(entry.getKey()));
            }
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            String cls = stopped.getComponent() == null ? null : stopped.getComponent().getClassName();
            ServiceController<?> controller = cls == null ? null : services.remove(cls);
            if (controller != null) {
                controller.destroy();
                out("service stopped " + simple(cls));
            }
        }
        // Services started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() == null) {
                // An intent that names no component is only printed, and it is never resolved to a
                // service.
                out("service ? " + started.getAction());
                continue;
            }
            String cls = started.getComponent().getClassName();
            ServiceController<?> controller = service(cls, started);
            if (controller != null) {
                // Flags are always 0 and the returned restart mode is ignored. The start ids count
                // across all services here, where Android counts them per service.
                controller.get().onStartCommand(started, 0, ++startId);
            }
        }
        // Activities started.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            deliverToActivity(started);
        }
        // Picture-in-picture entered or left.
        boolean pip = activity.isInPictureInPictureMode();
        if (pip != lastPip) {
            lastPip = pip;
            activity.onPictureInPictureModeChanged(pip, activity.getResources().getConfiguration());
        }
        // Permission prompts.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != lastPermissionRequest) {
            lastPermissionRequest = request;
            out("permission asked " + String.join(",", request.requestedPermissions));
        }
        // Haptic feedback played on the window, and the requested orientation.
        View decor = activity.getWindow().getDecorView();
        int haptic = shadowOf(decor).lastHapticFeedbackPerformed();
        if (haptic != -1) {
            out("haptic " + (haptic == HapticFeedbackConstants.LONG_PRESS ? "long-press"
                    : haptic == HapticFeedbackConstants.VIRTUAL_KEY ? "virtual-key" : String.valueOf(haptic)));
            resetHaptic(decor);
        }
        int orientation = activity.getRequestedOrientation();
        if (orientation != lastOrientation) {
            lastOrientation = orientation;
            out("orientation " + orientation);
        }
        // The communication device moved: tell its listeners, as the audio service does.
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioDeviceInfo device = am.getCommunicationDevice();
        if (device != lastCommunicationDevice) {
            lastCommunicationDevice = device;
            if (device != null) {
                shadowOf(am).callOnCommunicationDeviceChangedListeners(device);
            }
        }
    }

    private static void resetHaptic(View view) throws Exception {
        Field field = org.robolectric.shadows.ShadowView.class.getDeclaredField("hapticFeedbackPerformed");
        field.setAccessible(true);
        field.setInt(shadowOf(view), -1);
    }

    private ServiceController<?> service(String cls, Intent intent) throws Exception {
        ServiceController<?> controller = services.get(cls);
        if (controller == null) {
            Class<? extends android.app.Service> type =
                    Class.forName(cls, true, Console.class.getClassLoader()).asSubclass(android.app.Service.class);
            controller = Robolectric.buildService(type, intent).create();
            services.put(cls, controller);
            out("service started " + simple(cls));
        }
        return controller;
    }

    private static String simple(String cls) {
        return cls.substring(cls.lastIndexOf('.') + 1);
    }

    private void deliverToActivity(Intent intent) {
        String target = intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getData() != null ? intent.getData().toString() : "-";
        out("activity " + intent.getAction() + " " + target);
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            // Only intents naming MainActivity are delivered, through newIntent. Any other
            // activity, and any intent that would be resolved by its action or data, is only
            // printed, where Android would launch it.
            activityController.newIntent(intent);
        }
    }

    private Intent buildIntent(JSONObject json) throws Exception {
        Intent intent = new Intent(app, MainActivity.class);
        intent.setAction(json.optString("action", Intent.ACTION_MAIN));
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, extras.getString(key));
            }
        }
        if (json.has("text")) {
            intent.putExtra(Intent.EXTRA_TEXT, json.getString("text"));
        }
        if (json.has("subject")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, json.getString("subject"));
        }
        JSONArray files = json.optJSONArray("files");
        if (files != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                uris.add(SharedFiles.add(file.optString("name", null),
                        file.optString("data", "").getBytes(StandardCharsets.UTF_8), file.optString("mime", null)));
            }
            if (!json.has("action")) {
                intent.setAction(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            }
            if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (!uris.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        } else if (!json.has("action") && json.has("text")) {
            intent.setAction(Intent.ACTION_SEND);
        }
        return intent;
    }

    /** Sets the audio devices, telling registered device callbacks what was added and removed. */
    private void setDevices(String list) {
        AudioManager am = app.getSystemService(AudioManager.class);
        Map<String, Integer> types = new HashMap<>();
        types.put("earpiece", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        types.put("speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        types.put("bluetooth", AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        types.put("wired", AudioDeviceInfo.TYPE_WIRED_HEADSET);
        List<String> wanted = new ArrayList<>();
        for (String kind : list.split(",")) {
            if (!kind.trim().isEmpty()) {
                wanted.add(kind.trim());
            }
        }
        for (Iterator<Map.Entry<String, AudioDeviceInfo>> it = devices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, AudioDeviceInfo> entry = it.next();
            if (!wanted.contains(entry.getKey())) {
                it.remove();
                if (am.getCommunicationDevice() == entry.getValue()) {
                    am.clearCommunicationDevice();
                }
                shadowOf(am).removeAvailableCommunicationDevice(entry.getValue(), false);
                shadowOf(am).removeOutputDevice(entry.getValue(), true);
            }
        }
        for (String kind : wanted) {
            if (!devices.containsKey(kind)) {
                Integer type = types.get(kind);
                if (type == null) {
                    throw new IllegalArgumentException("unknown device " + kind);
                }
                AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
                devices.put(kind, device);
                shadowOf(am).addAvailableCommunicationDevice(device, false);
                shadowOf(am).addOutputDevice(device, true);
            }
        }
    }

    private Notification notification(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        if (n == null) {
            throw new IllegalArgumentException("no notification " + id);
        }
        return n;
    }

    /** Sends the committed installer session's status receiver the given status. */
    private void install(int status) throws Exception {
        Object installer = Shadow.extract(app.getPackageManager().getPackageInstaller());
        Field sessionsField = installer.getClass().getDeclaredField("sessions");
        sessionsField.setAccessible(true);
        IntentSender receiver = null;
        // If several sessions have a receiver, only the last one in the map's iteration order is
        // told.
        for (Object session : ((Map<?, ?>) sessionsField.get(installer)).values()) {
            Object shadow = Shadow.extract(session);
            Field field = shadow.getClass().getDeclaredField("statusReceiver");
            field.setAccessible(true);
            if (field.get(shadow) != null) {
                receiver = (IntentSender) field.get(shadow);
            }
        }
        if (receiver == null) {
            throw new IllegalStateException("no committed installer session");
        }
        // The status intent carries only the status (and the confirmation intent for pending user
        // action), without the session id and package name the system adds.
        Intent fillIn = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            fillIn.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        receiver.sendIntent(app, 0, fillIn, null, null);
    }

    private void file(String path) throws Exception {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(app.getCacheDir(), path);
            for (File root : new File[] {app.getFilesDir(), Environment.getExternalStorageDirectory()}) {
                if (new File(root, path).exists()) {
                    file = new File(root, path);
                }
            }
        }
        if (!file.exists()) {
            out("file " + file + " missing");
            return;
        }
        if (file.isDirectory()) {
            List<File> all = new ArrayList<>();
            collect(file, all);
            for (File f : all) {
                out("file " + file.toPath().relativize(f.toPath()) + " " + f.length() + " " + head(f));
            }
            out("ok");
            return;
        }
        out("file " + file + " " + file.length() + " " + head(file));
    }

    private static void collect(File dir, List<File> all) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, all);
            } else {
                all.add(child);
            }
        }
    }

    private static String head(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int n = Math.min(bytes.length, 32);
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < n; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 32 && b < 127 && b != '"' && b != '\\') {
                sb.append((char) b);
            } else {
                sb.append(String.format("\\x%02x", b));
            }
        }
        return sb.append(n < bytes.length ? "...\"" : "\"").toString();
    }

    /**
     * Robolectric's thermal service refuses listeners, so PowerManager.addThermalStatusListener
     * (executor, listener) throws. This puts a thermal service in its place that takes them and
     * keeps them in the given list; !thermal calls them as the real service does.
     */
    /** Robolectric's removeThermalStatusListener skips the thermal service; this one reaches it. */
    @Implements(PowerManager.class)
    public static class ThermalPowerManager extends ShadowPowerManager {
        @RealObject PowerManager real;

        @Implementation
        protected void removeThermalStatusListener(Object listener) {
            reflector(Real.class, real).removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) listener);
        }

        @ForType(PowerManager.class)
        interface Real {
            @Direct
            void removeThermalStatusListener(PowerManager.OnThermalStatusChangedListener listener);
        }
    }

    public static void installThermalService(PowerManager pm, List<Object> listeners) throws Exception {
        Class<?> service = Class.forName("android.os.IThermalService", false, PowerManager.class.getClassLoader());
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (self, method, args) -> {
            switch (method.getName()) {
                case "registerThermalStatusListener":
                    listeners.add(args[0]);
                    // Registration always succeeds, and the listener is called only when the
                    // console's thermal command runs.
                    return true;
                case "unregisterThermalStatusListener":
                    return listeners.remove(args[0]);
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return "console thermal service";
                // Any other call gets false, 0, 0f or null, so this service reports no status of
                // its own. The status moves only through the shadow's setter and the listeners
                // that the thermal command calls.
                default:
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    if (type == float.class) {
                        return 0f;
                    }
                    return null;
            }
        });
        Field field = PowerManager.class.getDeclaredField("mThermalService");
        field.setAccessible(true);
        field.set(pm, proxy);
    }

    /** The media store's Downloads, as far as downloadSave needs it: a row per insert, its file under external storage. */
    public static class MediaFiles extends ContentProvider {
        static final Map<String, File> FILES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            File dir = new File(Environment.getExternalStorageDirectory(), relative == null ? "" : relative);
            dir.mkdirs();
            // Ids count the rows inserted so far, and the MIME type, pending flag and other values
            // are ignored. A display name already used maps to the same file and overwrites it,
            // where the media store would pick a new name.
            String id = String.valueOf(FILES.size() + 1);
            FILES.put(id, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return Uri.withAppendedPath(uri, id);
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = FILES.get(uri.getLastPathSegment());
            if (file == null) {
                throw new java.io.FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No rows are returned, so a query on an inserted item gets null, unlike the media
            // store.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is deleted: the row and its file stay, and the call reports 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Nothing is changed, and the call reports 0 rows.
            return 0;
        }
    }

    /** Serves the files of !intent as content:// URIs (name through query, bytes through openFile). */
    public static class SharedFiles extends MediaFiles {
        static final String AUTHORITY = "console.files";
        static final Map<String, Object[]> FILES = new HashMap<>();
        private static boolean registered;

        static synchronized Uri add(String name, byte[] data, String mime) {
            if (!registered) {
                Robolectric.setupContentProvider(SharedFiles.class, AUTHORITY);
                registered = true;
            }
            String id = String.valueOf(FILES.size() + 1);
            FILES.put(id, new Object[] {name, data, mime});
            return Uri.parse("content://" + AUTHORITY + "/" + id);
        }

        private static Object[] file(Uri uri) {
            return FILES.get(uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The projection, selection and sort order are ignored, and the cursor always has just
            // the display name and size columns.
            Object[] file = file(uri);
            if (file == null) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {file[0], ((byte[]) file[1]).length});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            Object[] file = file(uri);
            return file == null ? null : (String) file[2];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            Object[] file = file(uri);
            if (file == null) {
                throw new java.io.FileNotFoundException(uri.toString());
            }
            // The requested mode is ignored: the bytes are copied to a temporary file, which is
            // always opened read-only.
            try {
                File copy = File.createTempFile("shared", ".bin");
                copy.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(copy)) {
                    out.write((byte[]) file[1]);
                }
                return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing can be added through this provider, so every insert gets null.
            return null;
        }
    }
}
