// Stand-in for jackson-databind's standard key deserializer base: key class j, b(context, key).
package com.fasterxml.jackson.databind.deser.std;

public abstract class n_2 {
    public final Class j;

    public n_2(int kind, Class j, Object converter) {
        this.j = j;
    }

    public abstract Object b(E0.h context, String key);
}
