/*
 * Forwards one native value to the web layer through plugin.trigger, with mode picking the event
 * name and payload shape. Mode 0 sends call-button as {"button"}, 1 sends push-token as {"token"},
 * 2 sends open-target as {"target"}, 3 sends share-received, 4 sends power-changed, 5 sends
 * audio-routes, 6 sends pip-changed as {"pip"}, and any other mode sends update-progress as
 * {"progress"}. The argument's type must match its mode, or a ClassCastException is rethrown as
 * is. Each call returns Unit.
 */
package app.audio;

import app.tauri.plugin.JSObject;

import chat.dissent.mobile.phone.PhonePlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

// Passes native callbacks on to the web side as plugin events; mode picks the event.
public final class PluginEventEmitter extends Lambda implements Function1 {
    public final PhonePlugin plugin;
    public final int mode;

    public PluginEventEmitter(PhonePlugin plugin, int mode) {
        super(1);
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object p) {
        try {
            switch (mode) {
                case 0: {
                    final String which = (String) p;

                    final JSObject ev = new JSObject().put("button", which);
                    plugin.trigger("call-button", ev);

                    return Unit.INSTANCE;
                }

                case 1: {
                    final String t = (String) p;

                    final JSObject ev = new JSObject().put("token", t);
                    plugin.trigger("push-token", ev);

                    return Unit.INSTANCE;
                }

                case 2: {
                    final String t = (String) p;

                    final JSObject ev = new JSObject().put("target", t);
                    plugin.trigger("open-target", ev);

                    return Unit.INSTANCE;
                }

                case 3: {
                    // The JSONObject is serialized and parsed again into a new JSObject, so the
                    // event carries a copy of its fields as they stood at this point.
                    final JSONObject s = (JSONObject) p;

                    String json = s.toString();

                    final JSObject ev = new JSObject(json);
                    plugin.trigger("share-received", ev);

                    return Unit.INSTANCE;
                }

                case 4: {
                    // Power and audio-route payloads arrive as JSObjects and go out unchanged.
                    final JSObject it = (JSObject) p;

                    plugin.trigger("power-changed", it);
                    return Unit.INSTANCE;
                }

                case 5: {
                    final JSObject it = (JSObject) p;

                    plugin.trigger("audio-routes", it);
                    return Unit.INSTANCE;
                }

                case 6: {
                    // Unboxing throws a NullPointerException on a null argument.
                    final boolean on = (Boolean) p;

                    final JSObject ev = new JSObject().put("pip", on);
                    plugin.trigger("pip-changed", ev);

                    return Unit.INSTANCE;
                }

                default: {
                    // Any Number is accepted; an Integer 42 goes out as 42.0.
                    final double d = ((Number) p).doubleValue();

                    final JSObject ev = new JSObject().put("progress", d);
                    plugin.trigger("update-progress", ev);

                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable t) {
            // Catches everything thrown in the switch, bad casts included, and lets it leave
            // unwrapped.
            throw rethrow(t);
        }
    }

    // Lets checked exceptions pass without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
