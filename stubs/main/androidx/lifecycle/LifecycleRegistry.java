// Stand-in for androidx.lifecycle's LifecycleRegistry (not on the class path): takes lifecycle events.
package androidx.lifecycle;

public class LifecycleRegistry extends Lifecycle {
    public void handleLifecycleEvent(Lifecycle.Event event) {
    }
}
