// Stand-in for a components library executor holder: the executor.
package executors;

import java.util.concurrent.Executor;

public class ExecutorHolder {
    public Executor executor;
}
