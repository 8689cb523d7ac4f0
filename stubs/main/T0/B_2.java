// Stand-in for jackson-databind's token buffer parser: h0() moves to the next token.
package T0;

public class B_2 {
    public void h0() {
    }
}
