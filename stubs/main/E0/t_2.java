// Stand-in for jackson-databind's key deserializer base: a(context, key) turns a key into a value.
package E0;

public abstract class t_2 {
    public t_2(int kind) {
    }

    public abstract Object a(h context, String key);
}
