/*
 * Carries a call channel and a muted flag as Tauri command arguments, defaulting to an empty
 * channel and false.
 */
package chat.dissent.mobile.phone;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class CallArgs {
    private String channel = "";
    private boolean muted;

    public final String getChannel() {
        return this.channel;
    }

    public final boolean getMuted() {
        return this.muted;
    }

    public final void setChannel(String channel) {
        // Throws if given null, so the setter cannot put a null channel in place of the empty
        // default.
        Intrinsics.checkNotNullParameter(channel, "<set-?>");
        this.channel = channel;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }
}
