// Stand-in for a work library serial executor: execute(runnable).
package executor;

public class SerialTaskExecutor {
    public void execute(Runnable command) {
        command.run();
    }
}
