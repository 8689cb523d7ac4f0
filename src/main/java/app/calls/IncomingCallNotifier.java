package app.calls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import chat.dissent.mobile.MainActivity;
import chat.dissent.mobile.R;

/** The incoming-call notification. */
public final class IncomingCallNotifier {
    private IncomingCallNotifier() {
    }

    /** Posts the incoming-call notification; a tap or the full-screen intent opens the call. */
    public static void handleIncomingCall(Context ctx, String conversationId) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(
            new NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH)
        );
        Intent intent =
            new Intent(ctx, MainActivity.class)
                .putExtra("dissent_open", "call:" + conversationId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi =
            PendingIntent.getActivity(
                ctx,
                4204,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "calls");
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setContentTitle("Incoming call");
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setFullScreenIntent(pi, true);
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);
        nm.notify(4204, builder.build());
    }
}
