/*
 * Deserializes map keys into constants of one enum class. A factory method, when given, decides
 * alone. Otherwise the key is looked up by name, or by toString when READ_ENUMS_USING_TO_STRING is
 * on. After a miss it is looked up by position if READ_ENUM_KEYS_USING_INDEX is on. A key still
 * unmatched yields the default constant, null or a weird-key problem, depending on features. The
 * toString and index resolvers are built on first use and cached per instance.
 */
package com.fasterxml.jackson.databind.deser.std;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.cfg.EnumFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.util.ClassUtil;

import java.util.HashMap;

public final class k_2 extends StdKeyDeserializer {
    /**
     * Lazy lookup tables, null until first needed. They are volatile for the double-checked
     * locking in _parse.
     */
    public volatile EnumResolver byToStringResolver;
    public volatile EnumResolver byIndexResolver;
    public final EnumResolver byNameResolver;
    public final AnnotatedMethod factory;
    /**
     * Taken from the name resolver's default and used only when
     * READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE is on.
     */
    public final Enum enumDefaultValue;

    public k_2(EnumResolver resolver, AnnotatedMethod factory) {
        super(-1, resolver.enumClass, null);
        this.byNameResolver = resolver;
        this.factory = factory;
        this.enumDefaultValue = resolver.defaultValue;
    }

    @Override
    public final Object _parse(String key, DeserializationContext context) throws Exception {
        AnnotatedMethod factory = this.factory;
        if (factory != null) {
            try {
                // The factory is called with the key as its one argument, and its return value,
                // null included, is the result with no enum lookup.
                return factory.call1(key);
            } catch (Exception ex) {
                // The root cause is unwrapped: an Error or RuntimeException is rethrown as is, and
                // anything else becomes an IllegalArgumentException carrying the root's message.
                Throwable root = ClassUtil.getRootCause(ex);
                String message = root.getMessage();
                ClassUtil.throwIfError(root);
                ClassUtil.throwIfRTE(root);
                throw new IllegalArgumentException(message, root);
            }
        }
        EnumResolver resolver;
        if (context.isEnabled(DeserializationFeature.READ_ENUMS_USING_TO_STRING)) {
            resolver = this.byToStringResolver;
            // Double-checked locking. The two lazy resolvers are volatile, so a resolver built under the lock is
            // seen fully built by other threads, and each is built at most once.
            if (resolver == null) {
                synchronized (this) {
                    resolver = this.byToStringResolver;
                    if (resolver == null) {
                        // Built from the config of the context that first needs it, and that table
                        // is reused by all later calls on this instance.
                        resolver = EnumResolver.constructUsingToString(context.getConfig(), this.byNameResolver.enumClass);
                        this.byToStringResolver = resolver;
                    }
                }
            }
        } else {
            resolver = this.byNameResolver;
        }
        Enum found = resolver.findEnum(key);
        if (found == null) {
            EnumFeature indexFeature = EnumFeature.READ_ENUM_KEYS_USING_INDEX;
            // The index lookup runs only after the first lookup misses. So if one constant's
            // toString is "1" and index lookup is on, the key "1" matches that constant, not the
            // constant at position 1.
            if (context.getConfig().isEnabled(indexFeature)) {
                resolver = this.byIndexResolver;
                if (resolver == null) {
                    synchronized (this) {
                        resolver = this.byIndexResolver;
                        if (resolver == null) {
                            DeserializationConfig config = context.getConfig();
                            Class enumClass = this.byNameResolver.enumClass;
                            AnnotationIntrospector introspector = config.getAnnotationIntrospector();
                            boolean caseInsensitive = config.isEnabled(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
                            Enum[] values = EnumResolver.enumConstants(enumClass);
                            // Keys are the constants' indexes written as strings
                            HashMap map = new HashMap<>();
                            // Counts down from the length: for constants A, B, C the map gets "2"
                            // to C, then "1" to B, then "0" to A. An enum with no constants gives
                            // an empty map.
                            int index = values.length;
                            while (--index >= 0) {
                                Enum value = values[index];
                                map.put(String.valueOf(index), value);
                            }
                            // The default comes from the annotation introspector, and case
                            // matching follows ACCEPT_CASE_INSENSITIVE_ENUMS.
                            resolver = this.byIndexResolver = new EnumResolver(enumClass, values, map, introspector.findDefaultEnumValue(enumClass), caseInsensitive, false);
                        }
                    }
                }
                // resolver now refers to the index table, so if this lookup also misses, the error
                // below lists index strings rather than names.
                found = resolver.findEnum(key);
            }
        }
        if (found == null) {
            // The default takes priority: with both unknown-value features on and a default
            // present, the default is returned, not null.
            if (this.enumDefaultValue != null && context.isEnabled(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)) {
                return this.enumDefaultValue;
            }
            // With READ_UNKNOWN_ENUM_VALUES_AS_NULL on, control falls through and the null found
            // is returned.
            if (!context.isEnabled(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)) {
                context.handleWeirdKey(_keyClass, key, "not one of the values accepted for Enum class: %s", resolver.enumsById.keySet());
                throw null;
            }
        }
        return found;
    }
}
