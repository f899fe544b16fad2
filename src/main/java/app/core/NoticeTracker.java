package app.core;

import android.content.Context;

import com.en.creative.video.editing.App;

import app.audio.recorder.AppPreferences;
import app.cms.client.NoticeStatusResponse;
import app.download.ApiManager;

/**
 * What the user has seen of the notices: the server's status call reports the newest notice id,
 * and the notice screen records the newest id the user has looked at. The home screen's notice
 * badge shows while the server has a newer notice than the one last cleared; in the notice list
 * an item is "new" while its id is above the last id seen there. The ids are kept in
 * preferences, so they survive a restart.
 */
public class NoticeTracker {

    /** Where notices are looked at. */
    public enum SeenViewType {
        NoticeView
    }

    /** What carries the "new" mark. */
    public enum NoticeType {
        NoticeItem
    }

    /** Which badge count. */
    public enum NoticeCategory {
        Notice
    }

    private static final String KEY_SERVER_MAX_ID = "serverMaxId";
    private static final String KEY_SEEN_MAX_ID = "seenMaxId_";
    private static final String KEY_CLEARED_MAX_ID = "clearedMaxId_";
    private static final String KEY_BADGE_COUNT = "badgeCount_";

    private final ApiManager manager;
    private AppPreferences store;

    public NoticeTracker(ApiManager manager) {
        this.manager = manager;
    }

    private synchronized AppPreferences store() {
        if (store == null) {
            Context context = App.getAppContext();
            store = new AppPreferences(context, "notice_tracker");
        }
        return store;
    }

    /** The status call's answer: the newest notice id on the server, -1 when none was read. */
    public void onNoticeUpdate(NoticeStatusResponse response) {
        long maxId = response == null ? -1 : response.getNoticeDuration();
        if (maxId < 0) {
            return;
        }
        long previous = store().getLong(KEY_SERVER_MAX_ID, -1L);
        store().putLong2(KEY_SERVER_MAX_ID, maxId);
        if (maxId > previous) {
            for (NoticeCategory category : NoticeCategory.values()) {
                String key = KEY_BADGE_COUNT + category.name();
                store().putInt2(key, store().getInt(key, 0) + 1);
            }
        }
        if (manager != null) {
            manager.notifyListeners();
        }
    }

    public long getServerMaxId() {
        return store().getLong(KEY_SERVER_MAX_ID, -1L);
    }

    /** The newest notice id the user has seen in that view; -1 before the first visit. */
    public long getSeenMaxId(SeenViewType type) {
        return store().getLong(KEY_SEEN_MAX_ID + type.name(), -1L);
    }

    /** The user has seen every notice the server reported, in that view. */
    public void register(SeenViewType type) {
        store().putLong2(KEY_SEEN_MAX_ID + type.name(), getServerMaxId());
    }

    /** Whether the server has a notice newer than the one last cleared for this mark. */
    public boolean isEnabled(NoticeType type) {
        return getServerMaxId() > store().getLong(KEY_CLEARED_MAX_ID + type.name(), -1L);
    }

    public void clearNewItem(NoticeType type) {
        store().putLong2(KEY_CLEARED_MAX_ID + type.name(), getServerMaxId());
    }

    public int getBadgeCount(NoticeCategory category) {
        return store().getInt(KEY_BADGE_COUNT + category.name(), 0);
    }

    public void resetBadgeCount(NoticeCategory category) {
        store().putInt2(KEY_BADGE_COUNT + category.name(), 0);
    }
}
