// Stand-in for jackson-databind's enum resolver: enum class, default value, key map and lookup.
package T0;

import java.util.HashMap;

public class n_2 {
    public final Class i;
    public final Enum l;
    public final HashMap k;

    public n_2(Class i, Enum[] values, HashMap k, Enum l, boolean caseInsensitive, boolean fromToString) {
        this.i = i;
        this.k = k;
        this.l = l;
    }

    public Enum d(String key) {
        return (Enum) k.get(key);
    }

    public static n_2 c(G0.p_2 config, Class enumClass) {
        Enum[] values = a(enumClass);
        HashMap map = new HashMap<>();
        for (Enum value : values) {
            map.put(value.toString(), value);
        }
        return new n_2(enumClass, values, map, null, false, true);
    }

    public static Enum[] a(Class enumClass) {
        return (Enum[]) enumClass.getEnumConstants();
    }
}
