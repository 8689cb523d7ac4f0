/*
 * Gives one haptic pulse on the plugin activity's window decor view, so the activity must already
 * have a window; mode 0 gives a long-press pulse and every other mode gives a virtual-key pulse.
 */
package app.audio;

import android.view.HapticFeedbackConstants;
import android.view.View;

import chat.dissent.mobile.phone.PhonePlugin;

public final class HapticAction implements Runnable {
    public final int mode;
    public final PhonePlugin plugin;

    public HapticAction(PhonePlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // Only 0 has its own case; any other value, negatives included, takes the default branch.
        switch (this.mode) {
            case 0: {
                PhonePlugin plugin = this.plugin;

                View view = plugin.activity.getWindow().getDecorView();
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                break;
            }

            default: {
                PhonePlugin plugin = this.plugin;

                View view = plugin.activity.getWindow().getDecorView();
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                break;
            }
        }
    }
}
