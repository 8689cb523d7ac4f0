package chat.dissent.mobile;

import app.audio.ReadyFlag;

/**
 * Work posted for later; mode 2 marks the page ready when the visual-state callback has not yet.
 */
public final class DeferredAction implements Runnable {
    public final int mode;

    public DeferredAction(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 2) {
            // notifyReady acts only once, so a callback that already fired makes this a no-op.
            ReadyFlag.notifyReady();
        }
    }
}
