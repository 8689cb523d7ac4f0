// Stand-in for a blocking task: compute() returns its result.
package background;

public interface BlockingTask {
    Object compute() throws Exception;
}
