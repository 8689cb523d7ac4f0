/*
 * Handles five phone plugin commands, each answered with resolve or reject on its invoke. Index 0
 * checks for an app update, 1 makes a preview key, 2 erases the stored key, 3 reports
 * picture-in-picture mode, and any other index returns the stored key. The two constructors differ
 * only in argument order and set the same fields.
 */
package app.audio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import chat.dissent.mobile.phone.PhonePlugin;

import java.util.Arrays;

// Phone plugin commands that answer through the invoke they were handed,
// picked by caseIndex.
public final class PluginAction implements Runnable {
    public final PhonePlugin plugin;
    public final Invoke invoke;
    public final int caseIndex;

    public PluginAction(Invoke invoke, PhonePlugin plugin, int caseIndex) {
        this.caseIndex = caseIndex;
        this.invoke = invoke;
        this.plugin = plugin;
    }

    public PluginAction(PhonePlugin plugin, Invoke invoke, int caseIndex) {
        this.caseIndex = caseIndex;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0: {
                try {
                    Context ctx = plugin.activity;
                    PackageInfo packageInfo =
                        ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    // getLongVersionCode needs API 28; older systems fall back to the int
                    // versionCode.
                    ReleaseInfo info =
                        AppUpdater.fetchLatest(
                            ctx,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? packageInfo.getLongVersionCode()
                                : packageInfo.versionCode
                        );
                    // Overwritten on every successful check, with null when fetchLatest finds no
                    // release.
                    plugin.pendingUpdate = info;
                    // With no release, both version and notes are sent as null.
                    invoke.resolve(
                        new JSObject()
                            .put("version", info != null ? info.version : null)
                            .put("notes", info != null ? info.notes : null)
                    );
                } catch (Exception e) {
                    String message = e.getMessage();
                    // Exceptions that carry no message still reject, with a fixed fallback text.
                    invoke.reject(message != null ? message : "update check failed");
                }
                return;
            }

            case 1: {
                try {
                    StoredKeyPair pair = PreviewKeys.generatePreviewKey(plugin.activity);
                    invoke.resolve(PreviewKeys.toJsObject(pair));
                } catch (Exception e) {
                    String message = e.getMessage();
                    invoke.reject(message != null ? message : "could not make a preview key");
                }
                return;
            }

            case 2: {
                Activity ctx = plugin.activity;
                SecureStore store = SecureStore.getInstance(ctx);
                // Removes the private, public and created entries under "dissent-preview", then
                // resolves without checking whether they existed.
                for (String part : Arrays.asList("private", "public", "created")) {
                    store.remove("dissent-preview", part);
                }
                invoke.resolve();
                return;
            }

            case 3: {
                invoke.resolve(new JSObject().put("pip", plugin.activity.isInPictureInPictureMode()));
                return;
            }

            default: {
                StoredKeyPair pair = PreviewKeys.loadPreviewKey(plugin.activity);
                JSObject result = PreviewKeys.toJsObject(pair);
                // When no key is stored, the result is an empty object instead of null.
                invoke.resolve(result != null ? result : new JSObject());
                return;
            }
        }
    }
}
