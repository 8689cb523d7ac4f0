// Stand-in for jackson-databind's deserialization config: datatype features, introspector, mapper features.
package G0;

public class p_2 {
    public final Features p = new Features();

    public E0.b_2 d() {
        return new E0.b_2();
    }

    public boolean l(E0.u_2 feature) {
        return false;
    }

    public static class Features {
        public boolean a(n_2 feature) {
            return false;
        }
    }
}
