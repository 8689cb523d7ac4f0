// Stand-in for the activity recreation helper's lifecycle callbacks: registered while an activity is recreated.
package recreate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Records nothing: the constructor keeps no reference to the activity and every callback is empty,
 * so registering it tracks no lifecycle state.
 */
public class RecreationCallbacks implements Application.ActivityLifecycleCallbacks {
    public RecreationCallbacks(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
