package chat.dissent.mobile.phone;

import Q2.e;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.audio.NotificationSync;
import app.audio.PluginEventEmitter;
import app.audio.ShowOutcome;

import app.calls.RangeUtils;

import app.clients.ClientProvider;

import chat.dissent.mobile.MainActivity;

import com.google.firebase.messaging.FirebaseMessagingService;

import o.k_2;

import y.p_2;

import z2.t_2;

public final class PushFcm extends FirebaseMessagingService {
    public static volatile PluginEventEmitter listener;

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onMessageReceived(t_2 remoteMessage) {
        // Call messages do not return early. They also run the message sync and its fallback
        // below.
        String type = (String) ((k_2) remoteMessage.a()).getOrDefault("type", null);
        if (type != null && type.equals("call")) {
            Context applicationContext = getApplicationContext();
            e.d("getApplicationContext(...)", applicationContext);
            String conversationId = (String) ((k_2) remoteMessage.a()).getOrDefault("conversation_id", null);
            // A missing conversation_id is passed on as "" rather than null.
            RangeUtils.handleIncomingCall(applicationContext, conversationId == null ? "" : conversationId);
        }
        ClientProvider clientProvider = NotificationSync.client;
        Context applicationContext2 = getApplicationContext();
        e.d("getApplicationContext(...)", applicationContext2);
        // Fall back to a generic notification when the messages could not be shown directly
        if (NotificationSync.syncNotifications(applicationContext2) == ShowOutcome.FAILED) {
            Context applicationContext3 = getApplicationContext();
            e.d("getApplicationContext(...)", applicationContext3);
            // The request code and the notification id are both 4203, so a repeated fallback
            // replaces the earlier notification instead of stacking. The flags are
            // FLAG_UPDATE_CURRENT and FLAG_IMMUTABLE.
            PendingIntent activity = PendingIntent.getActivity(applicationContext3, 4203,
                    new Intent(applicationContext3, MainActivity.class).addFlags(268435456), 201326592);
            NotificationManager notificationManager = applicationContext3.getSystemService(NotificationManager.class);
            // Creating a channel that already exists has no effect on its importance, which is set
            // at first creation; 4 is high importance.
            notificationManager.createNotificationChannel(new NotificationChannel("messages", "Messages", 4));
            p_2 notificationBuilder = new p_2(applicationContext3, "messages");
            notificationBuilder.y.icon = 2131165355;
            notificationBuilder.e = p_2.c("Dissent");
            notificationBuilder.f = p_2.c("You may have new messages");
            notificationBuilder.e(16, true);
            notificationBuilder.g = activity;
            notificationBuilder.e(8, true);
            notificationBuilder.r = "msg";
            notificationManager.notify(4203, notificationBuilder.b());
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onNewToken(String token) {
        e.e("token", token);
        // Read once into a local because the volatile field may change between the check and the
        // call. With no listener set, the token is dropped here.
        PluginEventEmitter pluginEventEmitter = listener;
        if (pluginEventEmitter != null) {
            pluginEventEmitter.emitToken(token);
        }
    }
}
