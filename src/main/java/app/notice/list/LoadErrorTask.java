/*
 * Runs on the UI thread after a notice page request fails: it dismisses the adapter's waiting
 * dialog and shows the network error message built from the failure's exception.
 */
package app.notice.list;

import app.cms.client.TaskResult;
import app.download.ApiManager;

public class LoadErrorTask implements Runnable {
    public final NoticeLoadListener loadListener;
    public final TaskResult error;

    public LoadErrorTask(NoticeLoadListener loadListener, TaskResult error) {
        this.loadListener = loadListener;
        this.error = error;
    }

    @Override
    public void run() {
        loadListener.adapter.hideDialog();
        loadListener.adapter.getListener().showMessage(ApiManager.getNetworkErrorMessage(error.getException()));
    }
}
