// Stand-in for a library holder of a runnable: the one still pending.
package component;

public class PendingRunnableHolder {
    public Runnable pendingRunnable;
}
