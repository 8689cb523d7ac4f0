// Stand-in for jackson-databind's class utilities: root cause and rethrow helpers.
package T0;

public class j_2 {
    public static Throwable q(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    public static void E(Throwable t) {
    }

    public static void C(Throwable t) {
    }
}
