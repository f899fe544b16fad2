/*
 * Static helpers that consult the NoticeTracker of the ApiManager singleton, treating an absent
 * manager as not ready and skipping registration. showViewWhenReady checks readiness once, on the
 * calling thread. Only when the notice type is enabled does it make the view visible on the UI
 * thread; it never hides a view or checks again later.
 */
package app.notice.list;

import android.app.Activity;
import android.view.View;

import app.core.NoticeTracker;
import app.download.ApiManager;

public class PickerHelper {

    public static boolean isReady(NoticeTracker.NoticeType type) {
        ApiManager manager = ApiManager.getInstance();
        if (manager == null) return false;
        return manager
            .getNoticeTracker().isEnabled(type);
    }

    public static void registerListener(NoticeTracker.SeenViewType type) {
        ApiManager manager = ApiManager.getInstance();
        if (manager == null) return;

        manager.getNoticeTracker().register(type);
    }

    public static void showViewWhenReady(final Activity activity, final View view, NoticeTracker.NoticeType type) {
        if (activity == null) {
            return;
        }
        if (isReady(type)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        view.setVisibility(android.view.View.VISIBLE);
                    }

                }
            });
        }
    }
}
