// Stand-in for androidx.lifecycle's Lifecycle (not on the class path): the events BackgroundTask sends.
package androidx.lifecycle;

public abstract class Lifecycle {
    public enum Event {
        ON_PAUSE,
        ON_STOP
    }
}
