/*
 * Handles Firebase Cloud Messaging callbacks. A push whose data type is "call" first goes to the
 * incoming-call notifier with its conversation id. Every push then runs a notification sync, and
 * only a FAILED outcome posts a generic high-importance message notification that opens
 * MainActivity. New registration tokens go to the static listener, if one is set.
 */
package chat.dissent.mobile.phone;

import kotlin.jvm.internal.Intrinsics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.audio.NotificationSync;
import app.audio.PluginEventEmitter;
import app.audio.ShowOutcome;

import app.calls.IncomingCallNotifier;

import chat.dissent.mobile.MainActivity;
import chat.dissent.mobile.R;

import com.google.firebase.messaging.FirebaseMessagingService;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

public final class PushFcm extends FirebaseMessagingService {
    /**
     * Set from outside this class. It is volatile so a token callback on another thread sees the
     * latest emitter, and while it is null, new tokens are dropped, not queued.
     */
    public static volatile PluginEventEmitter listener;

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        String type = remoteMessage.getData().get("type");
        // There is no early return, so a call push also goes through the message sync below.
        if (type != null && type.equals("call")) {
            Context applicationContext = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            String conversationId = remoteMessage.getData().get("conversation_id");
            // A missing conversation_id is passed as an empty string, so the notifier receives no
            // null id.
            IncomingCallNotifier.handleIncomingCall(applicationContext, conversationId == null ? "" : conversationId);
        }
        Context applicationContext2 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
        // Fall back to a generic notification when the messages could not be shown directly
        if (NotificationSync.syncNotifications(applicationContext2) == ShowOutcome.FAILED) {
            Context applicationContext3 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext3, "getApplicationContext(...)");
            // The request code and the notification id are both 4203, so a repeated fallback
            // replaces the earlier notification instead of stacking.
            PendingIntent activity = PendingIntent.getActivity(applicationContext3, 4203,
                    new Intent(applicationContext3, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The "messages" channel is ensured on every fallback, so the notification can be
            // posted even if no other code created the channel first.
            NotificationManager notificationManager = applicationContext3.getSystemService(NotificationManager.class);
            // Creating a channel that already exists has no effect on its importance, which is set
            // at first creation.
            notificationManager.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(applicationContext3, "messages");
            notificationBuilder.setSmallIcon(R.drawable.ic_notify);
            notificationBuilder.setContentTitle("Dissent");
            notificationBuilder.setContentText("You may have new messages");
            // Tapping the notification removes it and launches MainActivity through the
            // PendingIntent above.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(activity);
            // A repeat fallback with the same id updates the shown notification without sounding
            // or vibrating again.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setCategory("msg");
            notificationManager.notify(4203, notificationBuilder.build());
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        // Read once into a local so a concurrent change to listener cannot turn it null between
        // the check and the call.
        PluginEventEmitter pluginEventEmitter = listener;
        if (pluginEventEmitter != null) {
            pluginEventEmitter.invoke(token);
        }
    }
}
