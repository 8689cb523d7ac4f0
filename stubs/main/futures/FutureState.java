// Stand-in for the abstract future's state helpers: null marker, compare-and-set of the value, completion.
package futures;

import scheduling.TaskFuture;

public class FutureState {
    public static final Object NULL_VALUE = new Object();
    public static final AtomicHelper ATOMIC = new AtomicHelper();

    public static void complete(TaskFuture future) {
    }

    public static class AtomicHelper {
        public synchronized boolean casValue(TaskFuture future, Object expect, Object update) {
            if (future.value != expect) {
                return false;
            }
            future.value = update;
            return true;
        }
    }
}
