// Stand-in for jackson-databind's annotated factory method: y(key) calls it with the key.
package I0;

public class j_2 {
    public Object y(String key) throws Exception {
        return null;
    }
}
