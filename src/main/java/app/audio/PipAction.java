/*
 * Runs picture-in-picture requests from the phone plugin and resolves the caller's invoke when
 * done. The constructor's argument order picks the job. (plugin, args, invoke) sets mode 0, which
 * stores or clears the auto-enter params and updates the activity's params. (invoke, plugin, args)
 * sets mode 1, which asks PipPlugin to enter now.
 */
package app.audio;

import android.app.Activity;
import android.content.pm.PackageManager;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import chat.dissent.mobile.phone.PhonePlugin;
import chat.dissent.mobile.phone.PipArgs;

import pip.PipPlugin;

public final class PipAction implements Runnable {
    public final int mode;
    public final PhonePlugin plugin;
    public final PipArgs args;
    public final Invoke invoke;

    public PipAction(PhonePlugin plugin, PipArgs args, Invoke invoke) {
        this.mode = 0;
        this.plugin = plugin;
        this.args = args;
        this.invoke = invoke;
    }

    public PipAction(Invoke invoke, PhonePlugin plugin, PipArgs args) {
        this.mode = 1;
        this.invoke = invoke;
        this.plugin = plugin;
        this.args = args;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PhonePlugin plugin = this.plugin;
                PipArgs args = this.args;
                Invoke invoke = this.invoke;

                Activity a = plugin.activity;
                boolean on = args.getOn();
                int w = args.getWidth();
                int h = args.getHeight();

                // Turning off stores null in the auto-enter params; turning on builds them from
                // the requested width and height.
                PipPlugin.autoEnterParams = on ? PipPlugin.buildParams(w, h) : null;

                // On devices without the feature the params are skipped, but the call still
                // resolves.
                if (a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    try {
                        a.setPictureInPictureParams(PipPlugin.buildParams(w, h, on));
                    } catch (Exception ignored) {
                        // Params the system turns down must not fail the call.
                    }
                }

                invoke.resolve();
                break;
            }

            default: {
                Invoke invoke = this.invoke;
                PhonePlugin plugin = this.plugin;
                PipArgs args = this.args;

                int w = args.getWidth();
                int h = args.getHeight();

                boolean entered = PipPlugin.enter(plugin.activity, w, h);
                // Resolves with {"entered": true} or false, as PipPlugin.enter reports.
                invoke.resolve(new JSObject().put("entered", entered));
                break;
            }
        }
    }
}
