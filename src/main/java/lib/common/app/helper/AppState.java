package lib.common.app.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.en.creative.video.editing.App;

/**
 * Whether the app has a screen in front of the user. App.onCreate calls init; a push message
 * asks isForeground to decide whether a background-only notice is shown.
 */
public final class AppState {

    /** Activities started and not yet stopped; above zero while a screen is visible. */
    private static int startedActivities;
    private static boolean registered;

    private AppState() {
    }

    public static void init() {
        if (registered) {
            return;
        }
        registered = true;
        App.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities = Math.max(0, startedActivities - 1);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean isForeground() {
        return startedActivities > 0;
    }
}
