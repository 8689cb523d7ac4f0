package com.fasterxml.jackson.databind.deser.std;

import E0.u_2;

import java.util.HashMap;

/**
 * Resolves enum map keys by trying a key factory first, then constant names, then indexes.
 */
public final class k_2 extends n_2 {
    public volatile T0.n_2 n;
    public volatile T0.n_2 o;
    public final T0.n_2 l;
    public final I0.j_2 m;
    public final Enum p;

    public k_2(T0.n_2 resolver, I0.j_2 factory) {
        super(-1, resolver.i, null);
        this.l = resolver;
        this.m = factory;
        this.p = resolver.l;
    }

    @Override
    public final Object b(E0.h context, String key) {
        I0.j_2 factory = this.m;
        // When a factory is set, the resolvers below are never used. A failure is unwrapped to its
        // root cause and rethrown with that cause's message.
        if (factory != null) {
            try {
                return factory.y(key);
            } catch (Exception ex) {
                Throwable root = T0.j_2.q(ex);
                String message = root.getMessage();
                T0.j_2.E(root);
                T0.j_2.C(root);
                throw new IllegalArgumentException(message, root);
            }
        }
        T0.n_2 resolver;
        if (context.d0(E0.i.READ_ENUMS_USING_TO_STRING)) {
            resolver = this.n;
            // Double-checked locking. n and o are volatile, so a resolver built under the lock is
            // seen fully built by other threads, and each is built at most once.
            if (resolver == null) {
                synchronized (this) {
                    resolver = this.n;
                    if (resolver == null) {
                        resolver = T0.n_2.c(context.m, this.l.i);
                        this.n = resolver;
                    }
                }
            }
        } else {
            resolver = this.l;
        }
        Enum found = resolver.d(key);
        if (found == null) {
            // The index lookup runs only after the name lookup fails, so a constant whose name is
            // a number matches by name first.
            G0.n_2 indexFeature = G0.n_2.READ_ENUM_KEYS_USING_INDEX;
            if (context.m.p.a(indexFeature)) {
                resolver = this.o;
                if (resolver == null) {
                    synchronized (this) {
                        resolver = this.o;
                        if (resolver == null) {
                            G0.p_2 config = context.m;
                            Class enumClass = this.l.i;
                            E0.b_2 introspector = config.d();
                            boolean caseInsensitive = config.l(u_2.ACCEPT_CASE_INSENSITIVE_ENUMS);
                            Enum[] values = T0.n_2.a(enumClass);
                            // Keys are the constants' indexes written as strings
                            HashMap map = new HashMap<>();
                            int index = values.length;
                            while (--index >= 0) {
                                Enum value = values[index];
                                map.put(String.valueOf(index), value);
                            }
                            resolver = this.o = new T0.n_2(enumClass, values, map, introspector.g(enumClass), caseInsensitive, false);
                        }
                    }
                }
                found = resolver.d(key);
            }
        }
        if (found == null) {
            // The default is used only when one exists and the feature is on. With
            // READ_UNKNOWN_ENUM_VALUES_AS_NULL enabled, the method returns null.
            if (this.p != null && context.d0(E0.i.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)) {
                return this.p;
            }
            if (!context.d0(E0.i.READ_UNKNOWN_ENUM_VALUES_AS_NULL)) {
                // The accepted values listed come from the resolver tried last, which is the index
                // resolver when that lookup ran.
                context.Y(j, key, "not one of the values accepted for Enum class: %s", resolver.k.keySet());
                throw null;
            }
        }
        return found;
    }
}
