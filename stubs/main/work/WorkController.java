// Stand-in for a work library controller: its task executor.
package work;

public class WorkController {
    public Object taskExecutor;
}
