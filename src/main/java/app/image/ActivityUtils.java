package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

/**
 * Checks made before touching an activity from a callback that may outlive it, and lookups of
 * an activity and its content view from a context or a view.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** The activity behind the context (unwrapping ContextWrappers), or null. */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isFinishing(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    public static boolean isDestroyed(Activity activity) {
        return activity == null || activity.isDestroyed();
    }

    /** Gone, finishing or destroyed: no dialog or fragment may be shown on it. */
    public static boolean isActivityUnusable(Activity activity) {
        return isFinishing(activity) || isDestroyed(activity);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return isActivityUnusable(activity);
    }

    public static boolean isActivityInvalid(Activity activity) {
        return isActivityUnusable(activity);
    }

    /** The activity's content view (android.R.id.content). */
    public static View getContentView(Activity activity) {
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    /** The content view of the activity the view is shown in, or the view's root view. */
    public static View getContentView(View view) {
        if (view == null) {
            return null;
        }
        View content = getContentView(getActivity(view.getContext()));
        return content != null ? content : view.getRootView();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
