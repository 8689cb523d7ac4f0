// Stand-in for a components library task: runs for a component on its holder's executor.
package components;

import executors.ExecutorHolder;

public class ComponentTask implements Runnable {
    public ComponentTask(Component component, ExecutorHolder holder) {
    }

    @Override
    public void run() {
    }
}
