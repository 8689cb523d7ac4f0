package app.clients;

import kotlin.jvm.functions.Function0;

/** Builds its value once, on the first acquire(), and hands out that same value afterwards. */
public final class ClientProvider {
    private final Function0<?> factory;
    private volatile Object value;
    private final Object lock = new Object();

    public ClientProvider(Function0<?> factory) {
        this.factory = factory;
    }

    public final Object acquire() {
        Object v = value;
        if (v != null) {
            return v;
        }
        synchronized (lock) {
            if (value == null) {
                value = factory.invoke();
            }
            return value;
        }
    }
}
