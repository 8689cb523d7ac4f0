// Stand-in for a task completion source: completes its Task with a result.
package tasks;

import com.google.android.gms.tasks.Task;

public class CompletionSource {
    public final Task<Object> task = new Task<>();

    public void setResult(Object result) {
        task.setResult(result);
    }
}
