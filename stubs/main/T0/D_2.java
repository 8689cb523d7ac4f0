// Stand-in for jackson-databind's token buffer: writes a string, opens a parser on it.
package T0;

public class D_2 {
    public Object j;

    public void Y(String text) {
    }

    public B_2 n0(Object codec) {
        return new B_2();
    }
}
