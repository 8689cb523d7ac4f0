/*
 * Carries an on flag plus a width and a height as Tauri command arguments. Unset values stay false
 * and 0, and no range is checked.
 */
package chat.dissent.mobile.phone;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PipArgs {
    private int height;
    private boolean on;
    private int width;

    public final int getHeight() {
        return this.height;
    }

    public final boolean getOn() {
        return this.on;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setOn(boolean on) {
        this.on = on;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
}
