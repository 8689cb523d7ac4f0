// Stand-in for jackson-databind's deserialization context: token buffer, weird-key report, features, config.
package E0;

import T0.D_2;

public class h {
    public Object p;
    public G0.p_2 m;

    public D_2 F(Object codec) {
        return new D_2();
    }

    public Object Y(Class keyClass, String key, String message, Object... args) {
        throw new IllegalArgumentException(String.format(message, args));
    }

    public boolean d0(i feature) {
        return false;
    }
}
