/*
 * Applies one loaded notice page to the shared adapter state on the UI thread. It appends ids and
 * notices, updates the has-more flag and the stored total, refreshes the list and closes the
 * dialog. If a selection is pending, it reports that selection once.
 */
package app.notice.list;

import app.cms.client.NoticeListResponse;

import java.util.Collection;

public class LoadSuccessTask implements Runnable {
    public final NoticeLoadListener loadListener;
    public final NoticeListResponse response;

    public LoadSuccessTask(NoticeLoadListener loadListener, NoticeListResponse response) {
        this.loadListener = loadListener;
        this.response = response;
    }

    @Override
    public void run() {
        Collection<Notice> featureFormats = response.getItems();

        // Ids are appended in response order, so group positions follow page order; the map keyed
        // by id holds the notice shown at each position.
        for (Notice item: featureFormats) {
            long noticeId = item.getId();
            loadListener.adapter.getNoticeIds().add(noticeId);
            loadListener.adapter.getNotices().put(item.getId(), item);
        }

        // An empty page marks the end of the list, which stops getGroupView from requesting
        // another page.
        loadListener.adapter.setHasMore((featureFormats.size() > 0));

        if (loadListener.adapter.isNeedsRefresh()) { // status api 로 최신 정보가 확인되지 않으면 total 값으로 고치지 않는다.
            // Only a changed total is stored and clears needsRefresh; when the totals already
            // match, needsRefresh stays true.
            if (loadListener.adapter.getLastModified() != response.getTotalCount()) {
                loadListener.adapter.setLastModified(response.getTotalCount());
                loadListener.adapter.getPrefs().setTotalCount(loadListener.adapter.getLastModified());

                loadListener.adapter.setNeedsRefresh(false);
            }
        }

        loadListener.adapter.notifyDataSetChanged();
        loadListener.adapter.hideDialog();

        if (loadListener.adapter.isWaitingForSelect()) {
            if (loadListener.adapter.getIndexListener() != null) {
                // indexOfSelected searches only this page, so a miss (-1) is reported as position
                // 0; selectedIndex goes back to -1 right after the callback.
                loadListener.adapter.setSelectedIndex(loadListener.indexOfSelected(featureFormats));

                if (loadListener.adapter.getSelectedIndex() == -1) {
                    loadListener.adapter.setSelectedIndex(0);
                }

                loadListener.adapter.getIndexListener().onIndexSelected(loadListener.adapter.getSelectedIndex());
                loadListener.adapter.setSelectedIndex(-1);
            }

            // Cleared even when there is no index listener, so at most one page load ever tries
            // the selection.
            loadListener.adapter.setWaitingForSelect(false);
        }
    }
}
