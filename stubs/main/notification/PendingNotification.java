// Stand-in for the activity recreation helper's posted runnable: sent around a relaunch.
package notification;

public class PendingNotification implements Runnable {
    public PendingNotification(Object first, Object second, int mode, boolean flag) {
    }

    @Override
    public void run() {
    }
}
