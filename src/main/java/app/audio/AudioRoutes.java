package app.audio;

import java.util.Arrays;
import java.util.List;

public abstract class AudioRoutes {

    public final static List<String> routePriorityOrder;
    public final static List<String> wirelessRoutes;

   static {
       // Both lists hold the route names returned by routeNameForType.
       routePriorityOrder = Arrays.asList(new String[]{"bluetooth", "wired", "speaker", "earpiece"});
       wirelessRoutes = Arrays.asList(new String[]{"bluetooth", "wired"});
    }

    // Maps an AudioDeviceInfo type to a route name, or null for types without a route.
    public static final String routeNameForType(int type) {
        label20: {
            // These are AudioDeviceInfo types. USB headset (22) counts as wired. Hearing aid (23),
            // BLE headset (26) and BLE speaker (27) count as bluetooth, like SCO (7).
            if (type != 1) {
                if (type != 2) {
                    if (type == 3 || type == 4) {
                        return "wired";
                    }

                    if (type != 7) {
                        if (type == 22) {
                            return "wired";
                        }

                        if (type != 23 && type != 26 && type != 27) {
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
