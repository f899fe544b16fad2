/*
 * Binds one saved project's summary to a list row: name, duration, aspect-ratio icon and Glide
 * cover, plus either a progress state for locked projects or the action buttons for the row the
 * host marks as open. A tap on the row's anchor stores its adapter position as the host's open id.
 * After that, the edit, play and share buttons of that row pass a shared 700 ms throttle and a
 * version check, load the project through ProjectManager and start EditorActivity,
 * MoviePlayerActivity or ProduceActivity. Visibility changes are posted to the UI thread, and
 * every handler reads projectInfo when it fires, so bind() must run before any tap is handled.
 */
package app.project.holder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseLongArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.player.MoviePlayerActivity;
import com.en.creative.video.editing.page.produce.ProduceActivity;

import com.bumptech.glide.Glide;
import app.res.drawable.DevFlags;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectResultCallback;
import app.project.ProjectSummary;
import app.core.PremiumFeatures;
import app.core.PurchaseManager;
import app.core.TrackIdDiff;
import app.dialog.AlertDialogs;
import app.dialog.WaitingDialog;
import app.drive.ProgressAnimation;
import app.timeline.Project;
import app.ui.base.BaseActivity;
import app.asynctask.DebugLog;
import app.audio.recorder.StringUtils;
import app.audio.recorder.Toaster;
import d.e.a.logging.Logger2;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

/**
 * A holder is created with its widgets and click listeners, then reused for many summaries via
 * bind(); each listener reads projectInfo at tap time, so it acts on whatever summary was bound
 * last.
 */
public abstract class ProjectViewHolder2 extends RecyclerView.ViewHolder implements Logger2 {

    private static final String TAG = ProjectViewHolder2.class.getSimpleName();
    private DebugLog log = new DebugLog(TAG, false);

    /**
     * Stamps are kept in a static SparseLongArray, so one map is shared by all holders. The ids
     * used here are 2 for share, 3 for edit and 4 for play, so a play tap on one row also blocks a
     * play tap on another row for 700 ms.
     */
    public static class ClickThrottle {
        private static final SparseLongArray lastClickTimes = new SparseLongArray();

        // Returns true when the same action was triggered less than 700 ms ago.
        static boolean isRapidClick(int actionId) {
            final long throttleTime = 700L;
            long now = System.currentTimeMillis();
            // An id that has never been stamped reads as 0, so the difference equals the current
            // time and the first tap passes. A rejected tap stores no time, so the window counts
            // from the last accepted tap: with taps at 0, 500 and 800 ms, the one at 500 is
            // rejected and the one at 800 passes (800 − 0 ≥ 700). Math.abs also rejects a stamp
            // that lies less than 700 ms in the future.
            if (Math.abs(lastClickTimes.get(actionId) - now) < throttleTime) {
                return true;
            } else {
                lastClickTimes.put(actionId, now);
                return false;
            }
        }
    }

    /**
     * Implemented by the list owner. The open id is compared with adapter positions, not with
     * project ids. Lock state and the progress value are looked up by the summary's file path.
     */
    public interface ProjectHost {
        boolean isProjectLocked(String projectId);

        int getProjectIdByPath(String path);

        void setOpenProjectId(int projectId);

        int getOpenProjectId();
    }

    public final Activity activity;
    protected final ProjectHost actions;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
    private boolean pending = false;
    private ExecutorService executor = null;
    /**
     * Called only when a non-subscriber shares a project with premium features; setListener must
     * have been called before such a share tap completes.
     */
    private ProjectListAdapter.HolderSelectListener listener;

    protected ProjectItemViews views;
    protected ProjectSummary projectInfo = null;

    /**
     * Bound to the main looper; used only to delay the fade-out of the finish view.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Leaves activity, actions and views null and attaches no listeners; bind() and the visibility
     * methods dereference views and actions, so they need the four-argument form.
     */
    public ProjectViewHolder2(View itemView) {
        super(itemView);
        this.activity = null;
        this.actions = null;
    }

    public ProjectViewHolder2(Activity activity, View itemView, ProjectHost host, ProjectItemViews views) {
        super(itemView);
        this.activity = activity;
        this.actions = host;
        this.views = views;
        // Widgets must be found before the bind methods run, because each bind method skips a
        // widget that is still null.
        this.views.findViews();

        bindStorageClick();
        bindClicks();
    }

    /**
     * Editor, play and share taps act only when the host's open id is its position. Otherwise they
     * return silently.
     */
    protected boolean isOtherProjectOpen() {
        // getAdapterPosition() is RecyclerView.NO_POSITION while the holder is not attached to a
        // position, and then it matches only an open id of the same value.
        int projectId = actions.getOpenProjectId();
        return projectId != getAdapterPosition();
    }

    void hideControls() {
        setControlsVisible(false);
    }

    /**
     * The Timer's thread fires once after 300 ms; the methods it calls post their view work to the
     * UI thread. cancel() in finally ends that thread even when a call throws. The result is:
     * controls hidden, finish view shown, and its fade queued about 1 s later.
     */
    protected void scheduleHideControls() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    setControlsVisible(false);
                    setPlaceholderVisible(true);
                    fadeOutDriveFinish();
                } finally {
                    timer.cancel();
                }
            }
        }, 300L);
    }

    /**
     * Same widget state that bindViews gives a locked project, but without the progress update.
     */
    protected void showPrimaryControls() {
        setControlsVisible(true);
        setActionsVisible(false);
    }

    /**
     * The input is capped at 50 characters and prefilled with the current name. The waiting dialog
     * appears only if the rename takes longer than its 300 ms delay, and it is dismissed on both
     * outcomes. Neither callback touches this holder's views, so the shown name changes only when
     * bind() runs again.
     */
    void showRenameDialog() {
        new AlertDialogs.InputDialogBuilder(activity, new AlertDialogs.InputDialogBuilder.InputCallback() {
            @Override
            public void onConfirm(String name) {
                final WaitingDialog dialog = new WaitingDialog.Builder(activity).setDelay(300L).show2();
                ProjectManager.renameProject(projectInfo, name, new ProjectResultCallback<Void, ProjectError>(App.getMainHandler()) {
                    @Override
                    public void onResult(Void result) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(ProjectError error) {
                        dialog.dismiss();
                        App.logVerbose(TAG, "Cannot change project name: " + error);
                    }
                });
            }
        }).setMaxLength(50)
                .setTitle(activity.getString(R.string.project_dialog_title))
                .setHint(activity.getString(R.string.project_dialog_hint))
                .setText(projectInfo.getName())
                .show();
    }

    /**
     * Posts to the main thread; finishView is null-checked there before use.
     */
    public void setPlaceholderVisible(final boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDriveFinishVisible(visibility);
            }
        });
    }

    private void setDriveFinishVisible(int visibility) {
        if (views.finishView == null) {
            return;
        }
        views.finishView.setVisibility(visibility);
    }

    public void animateProgressAsync(final int progress, final long time) {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animateProgress(progress, time);
            }
        });
    }

    /**
     * Needs both the percent text and the bar; without either it does nothing. bindViews passes
     * time 0, which sets the value at once: progress 42 gives a bar at 42 and the text "42%". A
     * nonzero time animates from the bar's current value, for example 10 to 42 over the given
     * milliseconds.
     */
    private void animateProgress(int progress, long time) {
        TextView textView = views.percentView;
        ProgressBar progressBar = views.progressBar;

        if (textView == null || progressBar == null) {
            return;
        }

        // For a target of 0 a run toward 0 starts first; the branch below then either sets the
        // value at once or starts a second animation on the same bar, which takes the place of the
        // first.
        if (progress == 0) {
            int fromValue = progressBar.getProgress();
            Animation animation = new ProgressAnimation(progressBar, textView, fromValue, 0.0F);
            animation.setDuration(time);
            progressBar.startAnimation(animation);
        }

        if (time == 0) {
            progressBar.setProgress(progress);
            textView.setText(progress + "%");
        } else {
            int current = progressBar.getProgress();
            log.log("from: " + current + ", to: " + progress);

            Animation animation = new ProgressAnimation(progressBar, textView, progressBar.getProgress(), progress);
            animation.setDuration(time);
            progressBar.startAnimation(animation);
        }
    }

    public void setControlsVisible(final boolean visible) {
        // The null check runs on the caller's thread before posting. The drive view and the
        // ratio/duration pair always get opposite visibilities, so exactly one group shows.
        if (views.driveView == null || views.aspectRatioIcon == null || views.durationView == null) {
            return;
        }
        final int drawVisibility = visible ? View.VISIBLE : View.GONE;
        final int textVisibility = visible ? View.GONE : View.VISIBLE;

        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setControlsVisibility(drawVisibility, textVisibility);
            }
        });
    }

    private void setControlsVisibility(int drawVisibility, int textVisibility) {
        views.driveView.setVisibility(drawVisibility);
        views.aspectRatioIcon.setVisibility(textVisibility);
        views.durationView.setVisibility(textVisibility);
    }

    public void setListener(ProjectListAdapter.HolderSelectListener listener) {
        this.listener = listener;
    }

    public void setActionsVisible(final boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setActionButtonsVisibility(visibility);
            }
        });
    }

    /**
     * Each widget is optional and is skipped when absent, so one call can show or hide any subset
     * of the buttons.
     */
    private void setActionButtonsVisibility(int visibility) {
        if (views.maskView != null) {
            views.maskView.setVisibility(visibility);
        }
        if (views.moreButton != null) {
            views.moreButton.setVisibility(visibility);
        }
        if (views.shareButton != null) {
            views.shareButton.setVisibility(visibility);
        }
        if (views.playButton != null) {
            views.playButton.setVisibility(visibility);
        }
        if (views.editButton != null) {
            views.editButton.setVisibility(visibility);
        }
    }

    public void bind(ProjectSummary projectInfo) {
        // projectInfo must be stored before bindViews, because every step of binding reads it.
        this.projectInfo = projectInfo;
        bindViews();
        log.log( "bind projectInfo" + projectInfo.file + " to: " + toString());
    }

    /**
     * Each editor entry requires editButton and an activity. All of them use request code 60004,
     * and only the boolean extra tells the editor which tool to open.
     */
    public void openVideoEffectEditor() {
        // Unlike the edit button's tap, these entry points skip the open-id check and the
        // throttle, so the caller decides when they may run.
        if (views.editButton == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("intent.project_info", projectInfo);
        intent.putExtra("intent.tbb_to_video_effect", true);
        activity.startActivityForResult(intent, 60004);
    }

    public void openTransitionEditor() {
        if (views.editButton == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("intent.project_info", projectInfo);
        intent.putExtra("intent.tbb_to_transition", true);
        activity.startActivityForResult(intent, 60004);
    }

    public void openStabilizerEditor() {
        if (views.editButton == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("intent.project_info", projectInfo);
        intent.putExtra("intent.tbb_to_stabilizer", true);
        activity.startActivityForResult(intent, 60004);
    }

    public void openMgtEditor(boolean isMgt) {
        if (views.editButton == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("intent.project_info", projectInfo);
        // Exactly one tool flag is put, chosen by the boolean: true selects the mgt entry, false
        // the cool-title entry.
        if (isMgt) {
            intent.putExtra("intent.tbb_to_mgt", true);
        } else {
            intent.putExtra("intent.tbb_to_cool_title", true);
        }
        activity.startActivityForResult(intent, 60004);
    }

    public void openGettyEditor(boolean isVideo) {
        if (views.editButton == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("intent.project_info", projectInfo);
        if (isVideo) {
            intent.putExtra("intent.tbb_to_getty_video", true);
        } else {
            intent.putExtra("intent.tbb_to_getty_image", true);
        }
        activity.startActivityForResult(intent, 60004);
    }

    public void openShutterstockAudioEditor() {
        if (views.editButton == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("intent.project_info", projectInfo);
        intent.putExtra("intent.tbb_to_shutterstock_audio", true);
        activity.startActivityForResult(intent, 60004);
    }

    public void openShutterstockEditor(boolean isVideo) {
        if (views.editButton == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("intent.project_info", projectInfo);
        if (isVideo) {
            intent.putExtra("intent.tbb_to_shutterstock_video", true);
        } else {
            intent.putExtra("intent.tbb_to_shutterstock_image", true);
        }

        activity.startActivityForResult(intent, 60004);
    }

    public void openInstafillEditor() {
        if (views.editButton == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("intent.project_info", projectInfo);
        intent.putExtra("intent.tbb_to_instafill", true);
        activity.startActivityForResult(intent, 60004);
    }

    /**
     * Overridable by subclasses. The four bindings are independent of each other, and the
     * long-click binding attaches a listener only for internal users.
     */
    protected void bindClicks() {
        bindShareMenuClick();
        bindEditorClick();
        bindPlayClick();
        bindLongClickPlay();
    }

    private void bindEditorClick() {
        if (views.editButton == null) {
            return;
        }
        views.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The open-id check comes before the throttle, so taps on rows that are not open
                // never stamp action 3's time.
                if (isOtherProjectOpen()) {
                    return;
                }
                if (ClickThrottle.isRapidClick(3)) {
                    return;
                }
                // No tool flag is put, and unlike play and share, no version check runs before the
                // editor opens.
                Intent intent = new Intent(activity, EditorActivity.class);
                intent.putExtra("intent.project_info", projectInfo);
                activity.startActivityForResult(intent, 60004);
            }
        });
    }

    private void bindPlayClick() {
        View playButton = views.playButton;
        if (playButton == null) {
            return;
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOtherProjectOpen()) {
                    return;
                }
                if (ClickThrottle.isRapidClick(4)) {
                    return;
                }
                // Two gates apply: the summary's version is checked before any loading, and the
                // loaded project's track ids are checked in the callback. Either gate shows the
                // upgrade dialog instead of playing.
                if (isNewVersionBlocked(R.string.project_load_fail_new_version)) {
                    return;
                }
                ProjectManager.loadProjectInDefaultDir(projectInfo, true, new ProjectResultCallback<Project, ProjectError>(App.getMainHandler()) {
                    @Override
                    public void onResult(Project project) {
                        boolean isMissingResources = promptUpgradeIfNeeded(project);
                        if (isMissingResources) {
                            return;
                        }

                        Intent intent = new Intent(activity, MoviePlayerActivity.class);
                        intent.putExtra("intent.project_info", projectInfo);
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onFailure(ProjectError error) {
                        App.logVerbose(TAG, "Fail to play project: " + error);
                    }
                });
            }
        });
    }

    private void bindShareMenuClick() {
        View shareButton = views.shareButton;
        if (shareButton == null) {
            return;
        }
        // Kept because inside the callbacks below, this refers to the callback object, not the
        // holder.
        final ProjectViewHolder2 holder = this;
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOtherProjectOpen()) {
                    return;
                }
                if (ClickThrottle.isRapidClick(2)) {
                    return;
                }
                boolean isOldVersion = isNewVersionBlocked(R.string.project_load_fail_new_version);
                if (isOldVersion) {
                    return;
                }

                // Subscribers always go on to shareProject(). Non-subscribers go on only when
                // refreshPremiumFlags on pair.second returns false; otherwise the listener
                // receives the holder. shareProject() then loads the project a second time from
                // the default directory.
                ProjectManager.loadProjectPair(projectInfo, null, new ProjectResultCallback<Pair<Project, Project>, ProjectError>(App.getMainHandler()) {
                    @Override
                    public void onResult(Pair<Project, Project> pair) {
                        boolean isPro = PurchaseManager.isSubscribed();
                        if (isPro || !PremiumFeatures.refreshPremiumFlags(pair.second)) {
                            shareProject();
                        } else {
                            listener.onHolderSelected(holder);
                        }
                    }

                    @Override
                    public void onFailure(ProjectError error) {
                        Log.d(TAG, "onPjError: ");
                        // Only the two missing-clip errors produce a toast; any other error is
                        // only logged at debug level.
                        if (ProjectError.PROJECT_CLIP_MISSING == error) {
                            Toaster.showToastRes(activity, R.string.project_loaded_clip_missing);
                        } else if (ProjectError.PROJECT_CLIPS_MISSING == error) {
                            Toaster.showToastRes(activity, R.string.project_loaded_clips_missing);
                        }
                    }
                });
            }
        });
    }

    public void shareProject() {
        // Public, with no open-id check or throttle. ProduceActivity is started only from the save
        // callback, so it opens after the model has been saved. If the activity is not a
        // BaseActivity, nothing happens after the load.
        ProjectManager.loadProjectInDefaultDir(projectInfo, true, new ProjectResultCallback<Project, ProjectError>(App.getMainHandler()) {
            public void onResult(Project project) {
                boolean isMissingResources = promptUpgradeIfNeeded(project);
                if (isMissingResources) {
                    return;
                }
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).saveModelAsync(project, true, new Runnable() {
                        @Override
                        public void run() {
                            startProduce();
                        }
                    });
                }
            }

            private void startProduce() {
                Intent intent = new Intent(activity, ProduceActivity.class);
                intent.putExtra("intent.project_info", projectInfo);
                activity.startActivity(intent);
            }

            @Override
            public void onFailure(ProjectError error) {
                App.logVerbose(TAG, "Fail to share project : " + error);

                if (ProjectError.PROJECT_CLIP_MISSING == error) {
                    Toaster.showToastRes(activity, R.string.project_loaded_clip_missing);
                } else if (ProjectError.PROJECT_CLIPS_MISSING == error) {
                    Toaster.showToastRes(activity, R.string.project_loaded_clips_missing);
                }
            }
        });
    }

    private boolean isNewVersionBlocked(int messageId) {
        long version = projectInfo.getVersion();
        // Versions up to and including the threshold pass; any higher version shows the dialog and
        // blocks the action. A version equal to the threshold passes, and one more is blocked.
        if (version <= 20220926L) {
            return false;
        }
        showUpgradeDialog(messageId);
        return true;
    }

    private boolean promptUpgradeIfNeeded(Project project) {
        // A true result means the caller must stop; the dialog uses the edit-version message,
        // unlike the message used by the summary version check.
        TrackIdDiff diff = new TrackIdDiff(project);
        if (diff.hasMissing()) {
            showUpgradeDialog(R.string.project_load_edit_new_version);
            return true;
        }
        return false;
    }

    private void refreshProjectInfo() {
        int ratioHeight = projectInfo.getRatioHeight();
        int ratioWidth = projectInfo.getRatioWidth();
        // If either ratio side is 0, the summary is reloaded and the icon is set in the callback
        // on the main handler; otherwise the icon is set at once.
        if (ratioHeight == 0 || ratioWidth == 0) {
            ProjectManager.reloadProject(projectInfo, new ProjectResultCallback<Void, ProjectError>(App.getMainHandler()) {
                @Override
                public void onResult(Void result) {
                    updateRatioIcon();
                }

                @Override
                public void onFailure(ProjectError error) {
                    App.logVerbose(TAG, "Cannot update project info: " + error);
                }
            });
            return;
        }
        updateRatioIcon();
    }

    private void updateDuration() {
        TextView durationView = views.durationView;
        if (durationView == null) {
            return;
        }
        // The summary's duration is in microseconds (the content's end, as ProjectManager writes
        // it); integer division drops the fraction, so for example 61999999 becomes 61 seconds.
        long seconds = projectInfo.getDuration() / 1000000L;
        String duration = StringUtils.formatDuration(seconds);
        durationView.setText(duration);
    }

    private void showUpgradeDialog(int messageId) {
        // The OK button only closes the dialog; the negative button opens this app's store page.
        new AlertDialogs.MessageDialogBuilder(activity, activity.getString(messageId))
                .setPositiveText(activity.getString(R.string.ok))
                .setNegativeText(activity.getString(R.string.build_Update_btn_To_Play_Store))
                .setNegativeAction(new Runnable() {
                    @Override
                    public void run() {
                        openPlayStore();
                    }
                })
                .showOnUiThread();
    }

    private void openPlayStore() {
        openPlayStorePage();
    }

    private void fadeOutDriveFinish() {
        // Runs 1 s after posting, on the main handler; the listener methods are empty, so the
        // finish view's visibility is not changed when the fade ends.
        Runnable ima = new Runnable() {
            @Override
            public void run() {
                if (views.finishView == null) {
                    return;
                }

                Animation anim = AnimationUtils.loadAnimation(views.finishView.getContext(), R.anim.drive_finish_fade_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                views.finishView.startAnimation(anim);
            }
        };
        handler.postDelayed(ima, 1000L);
    }

    private void updateRatioIcon() {
        if (views.aspectRatioIcon == null) {
            return;
        }
        int ratioHeight = projectInfo.getRatioHeight();
        int ratioWidth = projectInfo.getRatioWidth();
        // Height 16 with width 9 maps to the 9_16 drawable, and height 9 with width 16 to the 16_9
        // drawable. Any equal pair, including 0 and 0 left after a reload, gets the 1_1 icon.
        // Other ratios, such as 4:3, set nothing, so the icon from the holder's previous bind
        // stays.
        if (ratioHeight == 16 && ratioWidth == 9) {
            views.aspectRatioIcon.setImageResource(R.drawable.project_ratio_9_16);
        } else if (ratioHeight == 9 && ratioWidth == 16) {
            views.aspectRatioIcon.setImageResource(R.drawable.project_ratio_16_9);
        } else if (ratioHeight == 5 && ratioWidth == 4) {
            views.aspectRatioIcon.setImageResource(R.drawable.project_ratio_4_5);
        } else if (ratioHeight == ratioWidth) {
            views.aspectRatioIcon.setImageResource(R.drawable.project_ratio_1_1);
        }
    }

    private void bindViews() {

        TextView nameView = views.nameView;
        if (nameView != null) {
            nameView.setText(projectInfo.getName());
        }

        // Name, ratio and duration are set first; the ratio step may finish later through the
        // reload callback.
        refreshProjectInfo();
        updateDuration();

        ImageView coverView = views.thumbnailView;
        View anchorView = views.anchorView;
        if (coverView != null && anchorView != null) {
            Context context = anchorView.getContext();
            // The request uses the application context, so it is not tied to the activity's
            // lifecycle. It runs only when the anchor view exists, although the image goes into
            // the thumbnail view.
            Glide.with(context.getApplicationContext())
                    .load(projectInfo.getCover())
                    .placeholder(R.drawable.thumbnail_video_default_n)
                    .centerInside()
                    .into(views.thumbnailView);
        }

        // A locked row hides the action buttons, shows the drive controls and sets progress at
        // once from the host's path lookup, without animation.
        boolean isPending = actions.isProjectLocked(projectInfo.file);
        if (isPending) {
            setActionsVisible(false);
            setControlsVisible(true);
            animateProgressAsync(actions.getProjectIdByPath(projectInfo.file), 0L);
        } else {
            // Action buttons are shown only on the item whose position is the host's open id. All
            // other items keep them gone.
            int projectId = actions.getOpenProjectId();
            setActionsVisible(projectId == getAdapterPosition());
            setControlsVisible(false);
            setPlaceholderVisible(false);
        }
    }

    private void bindLongClickPlay() {
        // Only internal users get this listener; it shows the loaded project's JSON in a dialog
        // and logs it with the file name.
        if (!DevFlags.isInternalUser()) {
            return;
        }
        View anchorView = views.anchorView;
        if (anchorView == null) {
            return;
        }
        anchorView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ProjectManager.loadProjectInDefaultDir(projectInfo, true, new ProjectResultCallback<Project, ProjectError>(App.getMainHandler()) {
                    @Override
                    public void onResult(Project project) {
                        String json = project.toJson(true);
                        AlertDialogs.showMessageDialog(activity, json);
                        logErrorFormatted("project %s = \n%s", projectInfo.file, json);
                    }

                    @Override
                    public void onFailure(ProjectError error) {
                        App.logVerbose(TAG, "Fail to play project: " + error);
                    }
                });

                // Returning true consumes the long press, so the anchor's click listener does not
                // also fire for it.
                return true;
            }
        });
    }

    /**
     * Public and also called from the constructor; calling it again replaces the anchor's click
     * listener.
     */
    public void bindStorageClick() {
        View anchorView = views.anchorView;
        if (anchorView == null) {
            return;
        }
        // The first tap on an item that is not the host's open id only stores its position as the
        // open id. After that, the other taps on this item pass isOtherProjectOpen(). Locked
        // projects ignore the tap completely.
        anchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actions.isProjectLocked(projectInfo.file)) {
                    return;
                }
                if (isOtherProjectOpen()) {
                    actions.setOpenProjectId(getAdapterPosition());
                }
            }
        });

    }

    private void openPlayStorePage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store page for this app's own package id; if no activity handles the
            // market URI, a toast is shown instead.
            intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showToastRes(activity, R.string.no_google_play);
        }
    }

    public void copyProject() {
        final WaitingDialog dialog = new WaitingDialog.Builder(activity).setDelay(300L).show2();
        // The waiting dialog is dismissed on both outcomes; this holder's views are not changed
        // here, and on failure the error is only logged.
        ProjectManager.duplicateProject(projectInfo, new ProjectResultCallback<ProjectSummary, ProjectError>() {
            @Override
            public void onResult(ProjectSummary result) {
                dialog.dismiss();
            }

            @Override
            public void onFailure(ProjectError error) {
                dialog.dismiss();
                App.logVerbose(TAG, "Fail to copy project: " + error);
            }
        });
    }

    public void deleteProject() {
        // The message is empty and the text is in the title; only the positive button deletes. The
        // waiting dialog is shown once delete is confirmed and dismissed on both outcomes.
        new AlertDialogs.MessageDialogBuilder(activity, "")
                .setTitle(activity.getString(R.string.project_file_confirm_delete1))
                .setNegativeText(activity.getString(R.string.cancel))
                .setPositiveText(activity.getString(R.string.delete))
                .setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        final WaitingDialog dialog = new WaitingDialog.Builder(activity).setDelay(300L).show2();
                        ProjectManager.deleteProject(projectInfo, new ProjectResultCallback<Void, ProjectError>(App.getMainHandler()) {
                            @Override
                            public void onResult(Void result) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onFailure(ProjectError error) {
                                dialog.dismiss();
                                App.logVerbose(TAG, "Cannot delete project: " + error);
                            }
                        });
                    }
                })
                .showOnUiThread();
    }


}
