// Stand-in for the material side sheet's settling tracker: its flag, behavior, target state and next step.
package sheet;

public class SettlingTracker {
    public boolean continueSettlingPosted;
    public Object behavior;
    public int targetState;

    public void continueSettlingToState(int state) {
    }
}
