/*
 * Backs an expandable list in which each group is one notice and its single child shows that
 * notice's description and action button. Construction builds a waiting dialog and queues a status
 * request, whose result decides whether the first page bypasses the cache. Later pages of 15 are
 * requested when the last group is drawn while more remain. Page results arrive through
 * NoticeLoadListener, which changes this adapter's id list, notice map and flags on the UI thread.
 * Tapping a child's action either downloads through the deep-link router or hands the link
 * directly to the router to open.
 */
package app.notice.list;

import android.content.Intent;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.notice.NoticeGridItem;
import com.en.creative.video.editing.page.notice.NoticeGridItemChild;

import app.audio.recorder.AppPreferences;
import app.cms.client.NoticeListTask;
import app.cms.client.NoticeStatusResponse;
import app.cms.client.StatusTask;
import app.cms.client.TaskResult;
import app.core.DeepLinkRouter;
import app.core.NoticeTracker;
import app.download.ApiManager;
import app.dialog.WaitingDialog;
import app.launcher.DownloadProgressDialog;
import app.image.ThreadUtils;
import app.ui.base.BaseActivity;

import kotlin.Unit;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class NoticeListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = NoticeListAdapter.class.getSimpleName();

    public final BaseActivity activity;
    public final NoticePrefs prefs;
    public final MessageListener listener;
    public final IndexListener indexListener;
    public final String selectedKey;

    /**
     * Group order: position i shows the notice whose id is noticeIds.get(i); noticeMap supplies
     * the notice for that id and may lack it, which the views treat as null.
     */
    public final ArrayList<Long> noticeIds = new ArrayList<Long>();
    public final LongSparseArray<Notice> noticeMap = new LongSparseArray<>();
    /**
     * Group count at the last next-page request, so redrawing the last row does not queue the same
     * page twice.
     */
    public int lastGroupCount = 0;
    /**
     * Holds a notice total count, taken from preferences or from the latest page response, and is
     * sent with every page request.
     */
    public long lastModified = 0;
    public boolean hasMore = true;
    public boolean loading = false;
    /**
     * True when the creator asked for a selection after loading; LoadSuccessTask reports one index
     * and then clears the flag.
     */
    public boolean waitingForSelect;

    /**
     * Stays true until the status check finds nothing newer or a page response changes the stored
     * total.
     */
    public boolean needsRefresh = true;
    /**
     * Is -1 except in the short span inside LoadSuccessTask where the reported index is computed.
     */
    public int selectedIndex = -1;

    public NoticeListAdapter(BaseActivity context,
                             MessageListener listener,
                             IndexListener indexListener,
                             boolean needsLoad,
                             String needSelectKey) {
        activity = context;
        prefs = new NoticePrefs();
        this.listener = listener;
        this.indexListener = indexListener;
        this.waitingForSelect = needsLoad;
        this.selectedKey = needSelectKey;

        // The dialog is built before the status request so that the error and page callbacks have
        // one to dismiss.
        initDialog();

        StatusTask task = new StatusTask(
                context.getApplicationContext(),
                ApiManager.getInstance(),
                new StatusTask.StatusCallback() {
                    @Override
                    public void onResult(NoticeStatusResponse status) {
                        loading = false;
                        // The server stamp is compared with the saved one. For example, saved 5
                        // and server 7 stores 7 and makes the first page skip the cache. An equal
                        // or older stamp keeps the cache and restores the saved total count.
                        long lastSavedModified = prefs.getLastModified();
                        long lastNoticeId = status.getNoticeStatus().getLastModified();
                        if (lastSavedModified < lastNoticeId) {
                            loading = true;
                            prefs.setLastModified(lastNoticeId);
                        }

                        if (!loading) {
                            needsRefresh = false;
                            lastModified = prefs.getTotalCount();
                        }

                        // Called in both cases; loading only decides skipCache for the first page.
                        requestPage(loading);
                    }

                    @Override
                    public void onError(TaskResult taskResult) {
                        // Posted to the UI thread because the dialog and the message listener work
                        // with views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideDialog();
                                listener.showMessage(ApiManager.getNetworkErrorMessage(taskResult.getException()));
                            }
                        });
                    }
                });
        ApiManager.getInstance().enqueueTask(task);
    }

    public void stopPlayback() {
        DownloadProgressDialog.getInstance().cancelDownload();
    }

    /**
     * One shared callback for every page request, so all pages feed the same adapter state.
     */
    public NoticeListTask.NoticeCallback loadCallback = new NoticeLoadListener(this);

    public final void requestPage(boolean skipCache) {
        // The start offset counts from 1: with 30 ids loaded, the next request asks for items 31
        // to 45.
        int pageFrom = noticeIds.size() + 1;
        int pageSize = 15;

        ApiManager noticeManager = ApiManager.getInstance();
        noticeManager.enqueueTask(new NoticeListTask(noticeManager,
                new Date(0),
                pageFrom,
                pageSize,
                skipCache,
                lastModified,
                loadCallback));
    }

    public void resetLastModified() {
        // Zeroing the saved stamp makes the next status check treat any server stamp above 0 as
        // newer, so that load skips the cache.
        prefs.setLastModified(0L);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the group position set in getChildView.
            int index = (Integer) v.getTag();
            openGroup(index);
        }
    };

    public WaitingDialog dialog = null;

    public final void initDialog() {
        // Builds at most one dialog at a time; once hideDialog or a cancel sets the field to null,
        // a later call builds a new one.
        if (dialog != null) {
            return;
        }

        WaitingDialog.Builder dialogBuilder =
                new WaitingDialog.Builder(activity)
                        .setCancelable(true)
                        .setCancelListener(new WaitingDialog.CancelListener() {
                            @Override
                            public void onCancel(WaitingDialog dialog) {
                                // Ignores a cancel from a dialog this adapter has already dropped;
                                // cancelling the current one leaves the screen through
                                // onBackPressed.
                                if (dialog == NoticeListAdapter.this.dialog) {
                                    activity.onBackPressed();
                                    NoticeListAdapter.this.dialog = null;
                                }
                            }
                        });

        dialog = dialogBuilder.build();
    }

    public final void openGroup(int index) {
        Notice notice = (Notice) getGroup(index);
        openNotice(notice);
    }

    public final void openNotice(Notice notice) {
        try {
            final String deepLink = notice.getLink();
            final DeepLinkRouter router = new DeepLinkRouter();
            final DownloadProgressDialog downloadDialog = DownloadProgressDialog.getInstance();

            // While a download is running, any new notice action is ignored.
            if (downloadDialog.isDownloading()) {
                return;
            }

            // Links the router can handle go through the download dialog with a FileResultHandler;
            // all others go straight to downloadFile.
            if (router.canHandle(deepLink)) {
                // Show the download popup on this activity
                if (NoticeListAdapter.this.activity != null) {
                    downloadDialog.setActivityRef(new WeakReference<>(NoticeListAdapter.this.activity));
                }

                downloadDialog.download(
                        router.getProvider(deepLink),
                        new FileResultHandler(this, router, deepLink),
                        false,
                        router.getExecutor(deepLink));
            } else {
                downloadFile(router, deepLink);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Unit postStartTarget(final Intent intent) {
        // Posts the start to the main thread and returns null for its Unit result.
        ThreadUtils.runOnMainThread(() -> startTargetActivity(intent));
        return null;
    }

    private void startTargetActivity(Intent intent) {
        // Skipped when the activity is going away. A null intent falls back to the launcher
        // screen, and the download dialog is cancelled after starting.
        if (this.activity == null || this.activity.isFinishingOrDestroyed()) {
            return;
        }

        if (intent == null) {
            this.activity.startActivity(new Intent(this.activity, LauncherActivity.class));
        } else {
            this.activity.startActivity(intent);
        }

        DownloadProgressDialog.getInstance().cancelDownload();
    }

    public final void downloadFile(final DeepLinkRouter router, final String deepLink) {
        if (activity == null || activity.isFinishingOrDestroyed()) {
            return;
        }

        // Uses the application context; the router reports back through IntentResultHandler.
        router.openDeepLink(activity.getApplicationContext(), deepLink, new IntentResultHandler(this));
    }

    private Unit handleFile(DeepLinkRouter router, String deepLink, File file) {
        // Only a file that exists leads to opening the link; otherwise nothing happens.
        if (file != null && file.exists()) {
            downloadFile(router, deepLink);
        }
        return null;
    }

    public final void hideDialog() {
        // Leaves the dialog in place when the activity is finishing or destroyed.
        if (activity == null || activity.isFinishingOrDestroyed()) {
            return;
        }

        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    public final boolean isLinkUrl(String link) {
        // A case-sensitive prefix check that decides whether the child shows its action button.
        return link.indexOf("market://") == 0 ||
                link.indexOf("http://") == 0 ||
                link.indexOf("https://") == 0 ||
                link.indexOf("acd://") == 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Delegates to postStartTarget so the activity starts on the main thread.
     */
    public Unit startTarget(final Intent intent) {
        postStartTarget(intent);
        return null;
    }

    /**
     * Delegates to handleFile, which opens the link only if the file exists.
     */
    public Unit handleDownloadedFile(final DeepLinkRouter router, final String deepLink, final File file) {
        handleFile(router, deepLink, file);
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has exactly one child, and that child is the group's own notice.
        return getGroup(groupPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All children share id 0; stable ids are off, so this id is not used to tell children
        // apart.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Notice nlist = (Notice) getChild(groupPosition, childPosition);

        NoticeGridItemChild item = null;
        // Recycled views already carry the click listener; only new ones need it.
        if (convertView != null) {
            item = (NoticeGridItemChild) convertView;
        } else {
            item = new NoticeGridItemChild(activity);
            item.setActionOnclickListener(clickListener);
        }

        // The tag records the group position for clickListener and is reset on every bind, because
        // views are recycled.
        item.setTag(groupPosition);

        if (nlist != null) {
            item.setFeatureDescription(nlist.getFeatureDescription());
            item.setActionName(nlist.getActionName());
            item.setActionVisible(isLinkUrl(nlist.getLink()));
        } else {
            item.setActionVisible(false);
        }
        return item;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Looks up the id at that position, then the notice for that id.
        long noticeId = getGroupId(groupPosition);
        return noticeMap.get(noticeId);
    }

    @Override
    public int getGroupCount() {
        return noticeIds.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return noticeIds.get(groupPosition);
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Notice notice = (Notice) getGroup(groupPosition);
        Long noticeId = getGroupId(groupPosition);

        NoticeGridItem item = null;
        if (convertView != null) {
            item = (NoticeGridItem) convertView;
        } else {
            item = new NoticeGridItem(activity);
        }

        item.setTag(groupPosition);

        // A notice counts as new when its id is above the highest id already seen in the notice
        // view. For example, with seen 120, notice 121 is new and notice 120 is not.
        long seenMaxId = ApiManager.getInstance().getNoticeTracker().getSeenMaxId(NoticeTracker.SeenViewType.NoticeView);
        boolean isNew = noticeId > seenMaxId;
        item.setNewIconVisibility(isNew ? View.VISIBLE : View.INVISIBLE);

        if (notice != null) {
            item.setFeature(notice.getFeature());
            item.setDate(notice.getDate());
        } else {
            Log.e(TAG, "notice metadata is null!!!");
        }

        // Drawing the last row pulls the next page. lastGroupCount blocks repeat requests until a
        // page adds rows, and an empty page clears hasMore.
        if (hasMore && groupPosition >= getGroupCount() - 1) {
            if (lastGroupCount != getGroupCount()) {
                lastGroupCount = getGroupCount();
                requestPage(false);
            }
        }

        if (isExpanded) {
            item.showUpArrow();
        } else {
            item.showDownArrow();
        }

        return item;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public NoticePrefs getPrefs() {
        return prefs;
    }

    public MessageListener getListener() {
        return listener;
    }

    public IndexListener getIndexListener() {
        return indexListener;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public ArrayList<Long> getNoticeIds() {
        return noticeIds;
    }

    public LongSparseArray<Notice> getNotices() {
        return noticeMap;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public boolean isWaitingForSelect() {
        return waitingForSelect;
    }

    public void setWaitingForSelect(boolean waitingForSelect) {
        this.waitingForSelect = waitingForSelect;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public interface MessageListener {
        void showMessage(final String message);
    }

    public interface IndexListener {
        void onIndexSelected(int index);
    }

    /**
     * Stores two counters under fixed keys: the total notice count and the last status stamp
     * compared in the constructor.
     */
    public static class NoticePrefs extends AppPreferences {
        public Long getTotalCount() {
            return getLong("KEY_NOTICE_TOTAL_COUNT");
        }

        public void setTotalCount(Long value) {
            putLong("KEY_NOTICE_TOTAL_COUNT", value);
        }

        public Long getLastModified() {
            return getLong("KEY_NOTICE_LAST_MODIFIED");
        }

        public void setLastModified(Long value) {
            putLong("KEY_NOTICE_LAST_MODIFIED", value);
        }
    }
}
