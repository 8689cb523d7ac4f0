package chat.dissent.mobile.phone;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateResult extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // -1 means the installer is waiting for the user to confirm
        if (intent.getIntExtra("android.content.pm.extra.STATUS", -1) == -1) {
            Intent confirmIntent = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            if (confirmIntent != null) {
                // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
                confirmIntent.addFlags(268435456);
                context.startActivity(confirmIntent);
            }
        }
    }
}
