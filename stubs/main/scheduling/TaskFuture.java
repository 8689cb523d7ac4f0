// Stand-in for a future completed through FutureState: holds its value.
package scheduling;

public class TaskFuture {
    public volatile Object value;
}
