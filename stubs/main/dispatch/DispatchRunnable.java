// Stand-in for a work library dispatch runnable: made with a mode and a target.
package dispatch;

public class DispatchRunnable implements Runnable {
    public DispatchRunnable(int mode, Object target) {
    }

    @Override
    public void run() {
    }
}
