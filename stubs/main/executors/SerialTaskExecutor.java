// Stand-in for a serial executor: scheduleNext() starts its next runnable.
package executors;

public class SerialTaskExecutor {
    public void scheduleNext() {
    }
}
