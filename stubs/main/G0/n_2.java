// Stand-in for jackson-databind's enum datatype features: enum keys read by index.
package G0;

public enum n_2 {
    READ_ENUM_KEYS_USING_INDEX
}
