/*
 * Lists notices in an expandable list and records that they were seen. Push-notification flags
 * come from the launching intent on a fresh start, or from saved state on restore, and are handed
 * to the list adapter. The adapter reports load errors through a retry dialog and asks for groups
 * to be selected and expanded. Each resume clears the new-notice marker and the badge. Back goes
 * to the launcher, to settings or to the default behaviour, depending on how the screen was
 * opened.
 */
package com.en.creative.video.editing.page.notice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.setting.SettingActivity;

import app.dialog.AlertDialogs;
import app.download.ApiManager;
import app.cms.client.StatusTask;
import app.core.NoticeTracker;
import app.ui.base.BaseActivity;
import app.notice.list.NoticeListAdapter;
import app.notice.list.PickerHelper;

public class NoticeActivity extends BaseActivity {

    /**
     * True only on a fresh start from an intent flagged as a push; a restore resets it to false.
     */
    public boolean fromPushNotification;
    public String pushNotificationId;

    /**
     * True only when the intent carried BACK_TO_SETTING as true; back then opens SettingActivity.
     */
    public boolean backToSetting;
    public NoticeListAdapter adapter;

    public final void readIntentExtras(Bundle savedInstance) {
        // On restore, only keys present in the bundle overwrite the fields; since
        // onSaveInstanceState stores false and null, a restored screen is never treated as opened
        // from a push.
        if (savedInstance != null) {
            if (savedInstance.containsKey("intentExtraIsPushNotification")) {
                fromPushNotification = savedInstance.getBoolean("intentExtraIsPushNotification");
            }
            if (savedInstance.containsKey("intentExtraPushNotificationId")) {
                pushNotificationId = savedInstance.getString("intentExtraPushNotificationId");
            }
        } else {
            // On a fresh start, a missing extra gives false and a null id.
            fromPushNotification = getIntent().getBooleanExtra("intentExtraIsPushNotification", false);
            pushNotificationId = getIntent().getStringExtra("intentExtraPushNotificationId");
        }
    }

    public final void setUpList() {
        ExpandableListView view = findViewById(R.id.noticeExpandableListView);
        // The error dialog cannot be closed by touching outside it. Retry rebuilds the whole list
        // with a new adapter, and cancel runs the same navigation as the back key.
        NoticeListAdapter.MessageListener msgListener = new NoticeListAdapter.MessageListener() {
            @Override
            public void showMessage(String msg) {
                new AlertDialogs.MessageDialogBuilder(NoticeActivity.this, msg)
                        .setPositiveText(getString(R.string.more_retry)).setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        reloadList(NoticeActivity.this);
                    }
                }).setCancelOnTouchOutside(false).setCancelAction(new Runnable() {
                    @Override
                    public void run() {
                        NoticeActivity.this.onBackPressed();
                    }
                }).showOnUiThread();
            }
        };
        NoticeListAdapter.IndexListener indexListener = new NoticeListAdapter.IndexListener() {
            @Override
            public void onIndexSelected(int position) {
                // The same index is passed as the list selection and as the group to expand; for
                // example, index 2 selects position 2 and expands group 2.
                view.setSelection(position);
                view.expandGroup(position);
            }
        };
        adapter = new NoticeListAdapter(this, msgListener, indexListener, fromPushNotification, pushNotificationId);
        // When StatusTask has a cached status, the adapter's last-modified marker is reset before
        // the adapter is attached.
        if (StatusTask.hasCachedStatus()) {
            adapter.resetLastModified();
        }
        view.setAdapter(adapter);
    }

    public final void trackNoticeView() {
        NoticeTracker tracker = ApiManager.getInstance().getNoticeTracker();
        tracker.clearNewItem(NoticeTracker.NoticeType.NoticeItem);
        tracker.resetBadgeCount(NoticeTracker.NoticeCategory.Notice);
    }

    @Override
    public void onBackPressed() {
        // With no activity beneath it in the task, the launcher is started with CLEAR_TOP and this
        // screen finishes.
        if (isTaskRoot()) {
            Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (backToSetting) {
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        setupToolbar(R.string.activity_setting_title_notice);
        Intent intent = getIntent();
        // backToSetting keeps its default false when the extra is absent.
        if (intent != null && intent.hasExtra("BACK_TO_SETTING")) {
            backToSetting = intent.getBooleanExtra("BACK_TO_SETTING", false);
        }
        // The push fields must be read before setUpList, because the adapter is constructed with
        // them.
        readIntentExtras(savedInstanceState);
        setUpList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The notice view is registered with PickerHelper as seen, then adapter playback stops;
        // the adapter is null if onCreate never reached setUpList.
        PickerHelper.registerListener(NoticeTracker.SeenViewType.NoticeView);
        if (adapter != null) {
            adapter.stopPlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the new-item marker and the badge are cleared each time the
        // screen comes back to the foreground.
        trackNoticeView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // clear the push extras so a restored instance is not treated as opened from a push
            outState.putString("intentExtraPushNotificationId", null);
            outState.putBoolean("intentExtraIsPushNotification", false);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Static entry used by the retry action; each call builds and attaches a new adapter.
     */
    public static void reloadList(NoticeActivity activity) {
        activity.setUpList();
    }
}
