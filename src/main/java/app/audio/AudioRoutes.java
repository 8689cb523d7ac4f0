/*
 * Holds the fixed route order and maps Android audio device types onto the four route names used
 * there.
 */
package app.audio;

import android.media.AudioDeviceInfo;

import java.util.Arrays;
import java.util.List;

public abstract class AudioRoutes {

    public final static List<String> routePriorityOrder;
    public final static List<String> wirelessRoutes;

   static {
       // Four routes, bluetooth first and earpiece last; Arrays.asList gives a fixed-size list.
       routePriorityOrder = Arrays.asList("bluetooth", "wired", "speaker", "earpiece");
       wirelessRoutes = Arrays.asList("bluetooth", "wired");
    }

    // Maps an AudioDeviceInfo type to a route name, or null for types without a route.
    public static final String routeNameForType(int type) {
        // Hearing aids and BLE headsets or speakers break out of the labelled block and fall
        // through to bluetooth, while Bluetooth SCO returns bluetooth directly. Wired headsets,
        // wired headphones and USB headsets map to wired; any other type, such as Bluetooth A2DP,
        // returns null.
        label20: {
            if (type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                if (type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        return "wired";
                    }

                    if (type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                            return "wired";
                        }

                        if (type != AudioDeviceInfo.TYPE_HEARING_AID && type != AudioDeviceInfo.TYPE_BLE_HEADSET && type != AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                            return null;
                        }
                        break label20;
                    }

                    return "bluetooth";
                }

                return "speaker";
            }

            return "earpiece";
        }

        return "bluetooth";
    }
}
