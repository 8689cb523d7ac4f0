// Stand-in for a components library component: TaskRunnable case 1 hands it to a task.
package components;

public class Component {
}
