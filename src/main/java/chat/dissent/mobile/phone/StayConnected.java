/*
 * Runs a foreground service that keeps background work alive. Each start ensures a
 * minimum-importance channel and posts an ongoing silent notification, id 4202, that opens the
 * launcher activity. It then enters the foreground with a type picked by API level, sets the
 * static running flag and starts a worker thread if none is alive. onDestroy clears the flag and
 * interrupts that worker. The worker runs a BackgroundTask given this service, and connector is
 * built once per instance from ClientFactory.timeoutClient.
 */
package chat.dissent.mobile.phone;

import app.audio.ClientFactory;

import app.clients.ClientProvider;

import app.tasks.BackgroundTask;

import kotlin.jvm.internal.Intrinsics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import chat.dissent.mobile.R;

public final class StayConnected extends Service {
    /**
     * Static and volatile so other code can read it from any thread. It becomes true only after
     * startForeground has returned, and false in onDestroy.
     */
    public static volatile boolean running;
    public final ClientProvider connector;
    /**
     * The current worker, or null before the first start. It is volatile so readers on other
     * threads see the newest thread.
     */
    public volatile Thread worker;

    public StayConnected() {
        ClientFactory clientFactory = ClientFactory.timeoutClient;
        this.connector = new ClientProvider(clientFactory);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it runs only through start requests.
        return null;
    }

    @Override
    public final void onDestroy() {
        running = false;
        Thread thread = this.worker;
        if (thread != null) {
            // An interrupt only asks the worker to stop. Whether it ends depends on BackgroundTask
            // reacting to the interrupt.
            thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // IMPORTANCE_MIN with no badge keeps the ongoing notification out of the way. Re-creating
        // an existing channel on each start leaves its importance as first set.
        NotificationChannel notificationChannel = new NotificationChannel("connected", "Staying connected", NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        int sdkInt = Build.VERSION.SDK_INT;
        // Foreground service type: remote messaging from API 34, data sync from API 29
        int serviceType = sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                : sdkInt >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
        // Request code 0 with FLAG_IMMUTABLE, so tapping the notification opens the app's launch
        // activity.
        PendingIntent activity = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "connected");
        notificationBuilder.setSmallIcon(R.drawable.ic_notify);
        notificationBuilder.setContentTitle("Dissent is connected");
        notificationBuilder.setContentText("So your messages reach you");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSilent(true);
        notificationBuilder.setContentIntent(activity);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        Notification notification = notificationBuilder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        // From API 29 the ServiceCompat call passes the chosen service type, and older levels use
        // the plain call. Both use id 4202, so repeated starts replace the same notification.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            ServiceCompat.startForeground(this, 4202, notification, serviceType);
        } else {
            startForeground(4202, notification);
        }
        running = true;
        Thread thread = this.worker;
        // A repeat start while the worker is alive keeps it, so this instance runs one worker at a
        // time. A dead or missing worker is replaced.
        if (thread == null || !thread.isAlive()) {
            Thread newWorker = new Thread(new BackgroundTask(12, this), "dissent-stay-connected");
            // As a daemon, this thread does not by itself keep the process's JVM running.
            newWorker.setDaemon(true);
            newWorker.start();
            this.worker = newWorker;
        }
        // After the process is killed the system recreates the service,
        // possibly with a null intent, which this method never reads.
        return START_STICKY;
    }
}
