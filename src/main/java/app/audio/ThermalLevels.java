package app.audio;

import java.util.Arrays;
import java.util.List;

// Names for PowerManager's thermal status values, in order.
public abstract class ThermalLevels {
    /**
     * The list index equals the status value, from 0 for none to 6 for shutdown. Reordering the
     * list breaks the mapping.
     */
    public static final List<String> THERMAL_LEVELS =
        Arrays.asList("none", "light", "moderate", "severe", "critical", "emergency", "shutdown");
}
