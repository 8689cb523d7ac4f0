package com.fasterxml.jackson.databind.deser.std;

import E0.t_2;

import T0.B_2;
import T0.D_2;

import java.io.Serializable;

/**
 * Turns a map key into a value by running it through the delegate deserializer as a string token.
 */
public final class j_2 extends t_2 implements Serializable {
    public final Class i;
    public final E0.l_2 j;

    public j_2(Class i, E0.l_2 j) {
        super(0);
        this.i = i;
        this.j = j;
    }

    // Feeds the key as a buffered string token through the delegate deserializer
    @Override
    public final Object a(E0.h context, String key) {
        Class keyClass = this.i;
        // A null key yields null rather than an error.
        if (key == null) {
            return null;
        }
        D_2 buffer = context.F(context.p);
        buffer.Y(key);
        try {
            B_2 parser = buffer.n0(buffer.j);
            parser.h0();
            Object deserialized = this.j.deserialize(parser, context);
            if (deserialized != null) {
                return deserialized;
            }
            // A null result counts as invalid, the same as a parse failure.
            context.Y(keyClass, key, "not a valid representation");
            throw null;
        } catch (Exception ex) {
            // Anything thrown as an Exception inside the try, the report above included, is
            // reported again here with its message.
            String message = ex.getMessage();
            context.Y(keyClass, key, "not a valid representation: %s", message);
            throw null;
        }
    }
}
