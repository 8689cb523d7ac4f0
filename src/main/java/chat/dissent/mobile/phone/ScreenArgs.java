/*
 * Carries one landscape flag as a Tauri command argument, false unless set.
 */
package chat.dissent.mobile.phone;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ScreenArgs {
    private boolean landscape;

    public final boolean getLandscape() {
        return this.landscape;
    }

    public final void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
}
