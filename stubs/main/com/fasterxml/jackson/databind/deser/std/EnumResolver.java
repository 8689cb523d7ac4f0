// Stand-in for jackson-databind's util.EnumResolver, whose constructor and enumConstants are
// protected there: enum class, default value, key map and lookup.
package com.fasterxml.jackson.databind.deser.std;

import com.fasterxml.jackson.databind.DeserializationConfig;

import java.util.HashMap;

public class EnumResolver {
    public final Class enumClass;
    public final Enum defaultValue;
    public final HashMap enumsById;

    /**
     * The values array and both flags are ignored, so findEnum is always an exact key match;
     * jackson keeps them and, when case-insensitive, retries ignoring case.
     */
    public EnumResolver(Class enumClass, Enum[] values, HashMap enumsById, Enum defaultValue, boolean caseInsensitive, boolean fromToString) {
        this.enumClass = enumClass;
        this.enumsById = enumsById;
        this.defaultValue = defaultValue;
    }

    public Enum findEnum(String key) {
        return (Enum) enumsById.get(key);
    }

    public static EnumResolver constructUsingToString(DeserializationConfig config, Class enumClass) {
        Enum[] values = enumConstants(enumClass);
        HashMap map = new HashMap<>();
        for (Enum value : values) {
            map.put(value.toString(), value);
        }
        return new EnumResolver(enumClass, values, map, null, false, true);
    }

    public static Enum[] enumConstants(Class enumClass) {
        return (Enum[]) enumClass.getEnumConstants();
    }
}
