// Stand-in for a thread factory's settings: priority and StrictMode thread policy.
package scheduling;

import android.os.StrictMode;

public class ThreadSettings {
    public int priority;
    public StrictMode.ThreadPolicy threadPolicy;
}
