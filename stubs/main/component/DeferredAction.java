// Stand-in for a library deferred action: perform(action) runs it.
package component;

public class DeferredAction {
    public static void perform(DeferredAction action) {
    }
}
