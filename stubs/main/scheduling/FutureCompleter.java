// Stand-in for a future completer: its future and the failure path.
package scheduling;

public class FutureCompleter {
    public Object future;

    public void setException(Throwable throwable) {
    }
}
