// Stand-in for jackson-databind's mapper features: case-insensitive enums.
package E0;

public enum u_2 {
    ACCEPT_CASE_INSENSITIVE_ENUMS
}
