// Stand-in for jackson-databind's annotation introspector: g(enumClass) finds the default enum value.
package E0;

public class b_2 {
    public Enum g(Class enumClass) {
        return null;
    }
}
