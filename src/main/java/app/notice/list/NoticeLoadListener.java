/*
 * Receives callbacks from the notice list task and passes each result or error to the adapter's
 * activity UI thread as a LoadSuccessTask or LoadErrorTask. Those tasks read the adapter through
 * this listener.
 */
package app.notice.list;

import app.cms.client.NoticeListResponse;
import app.cms.client.NoticeListTask;
import app.cms.client.TaskResult;

import java.util.Collection;

public class NoticeLoadListener implements NoticeListTask.NoticeCallback {

    public final NoticeListAdapter adapter;

    public NoticeLoadListener(NoticeListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns the position within the given page whose id, as a decimal string, equals the
     * adapter's selected key; returns -1 when no key is set or nothing matches.
     */
    public final int indexOfSelected(Collection<Notice> collection) {
        if (adapter.getSelectedKey() != null) {
            int selIdx = 0;
            for (Notice item : collection) {
                if (adapter.getSelectedKey().equals(String.valueOf(item.getId()))) {
                    return selIdx;
                }

                selIdx++;
            }
        }
        return -1;
    }

    @Override
    public void onResult(final NoticeListResponse data) {
        adapter.getActivity().runOnUiThread(new LoadSuccessTask(this, data));
    }

    @Override
    public void onError(final TaskResult taskResult) {
        adapter.getActivity().runOnUiThread(new LoadErrorTask(this, taskResult));
    }
}
