// Stand-in for jackson-databind's deserialization features: the enum ones the key deserializer reads.
package E0;

public enum i {
    READ_ENUMS_USING_TO_STRING,
    READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE,
    READ_UNKNOWN_ENUM_VALUES_AS_NULL
}
