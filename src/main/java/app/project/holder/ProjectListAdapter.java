/*
 * Feeds project rows to a RecyclerView from a SortedList of ProjectSummary, ordered descending by
 * sort key, then modified time, then created time. When hasAdHeader is set, each project at index
 * 1 or more sits one adapter position lower, so list callbacks, binding and position lookups all
 * shift indices past the ad row. Per-file transfer state lives in uploadingIds, progressById,
 * finishedIds and holdersById. LogHub callbacks update that state (onInfo start, onProgress,
 * onDebug finish, onError), and rows read it back when bound. Registry events are posted to the
 * main handler and trigger a full reload; unregister removes both listener registrations added by
 * the constructors.
 */
package app.project.holder;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.project.ProjectsActivity;

import app.ads.NativeAd;
import app.audio.recorder.Callback;
import app.core.PurchaseManager;
import app.dialog.AlertDialogs;
import app.dialog.WaitingDialog;
import app.drive.DownloadException;
import app.drive.DriveManager;
import app.drive.LogHub;
import app.drive.ProjectItem;
import app.drive.UploadTask;
import app.project.ProjectError;
import app.project.ProjectListenerRegistry;
import app.project.ProjectManager;
import app.project.ProjectResultCallback;
import app.project.ProjectSummary;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectListAdapter extends RecyclerView.Adapter<ProjectViewHolder2>
        implements ProjectViewHolder2.ProjectHost, ProjectListenerRegistry.Listener, LogHub.LogListener {
    public static final String TAG = "q";

    public interface HolderSelectListener {
        void onHolderSelected(ProjectViewHolder2 holder);
    }

    /**
     * Runs on the activity's main looper; it is handed to listProjects' callback and used to post
     * registry events, so the SortedList changes on the main thread.
     */
    public final Handler mainHandler;
    public final Activity activity;
    public final boolean gridMode;
    /**
     * Holds projects only, without the ad row, so with hasAdHeader its indices differ from adapter
     * positions by one from index 1 onward.
     */
    public final SortedList<ProjectSummary> sortedProjects;

    public boolean loading = false;
    /**
     * Files with a transfer in progress; isProjectLocked and refreshChangedItems read this list.
     */
    public List<String> uploadingIds = new ArrayList<>();
    /**
     * Files whose transfer finished; their row shows a placeholder until it becomes active or its
     * more button is tapped.
     */
    public List<String> finishedIds = new ArrayList<>();
    /**
     * Last known progress per file, reset to 0 when a transfer starts and removed when it stops.
     */
    public Map<String, Integer> progressById = new HashMap<>();
    /**
     * The most recent holder bound for each file, used to route progress and control changes to
     * the right row.
     */
    public Map<String, ProjectViewHolder2> holdersById = new HashMap<>();
    public Map<String, UploadTask> tasksById = new HashMap<>();
    public ProjectViewHolder2 activeHolder = null;
    /**
     * Adapter position of the open project, or -1 for none.
     */
    public int activePosition = -1;

    // When set, adapter position 1 holds the native ad row instead of a project
    public boolean hasAdHeader = false;
    public boolean loaded = false;
    public HolderSelectListener callback;
    public DriveManager driveManager;

    /**
     * newPosition is the new active adapter position, oldPosition the old; a negative value means none.
     * The old row is not redrawn while its project's file is in uploadingIds, so its progress
     * display is left alone.
     */
    private void refreshChangedItems(int newPosition, int oldPosition) {
        if (newPosition >= 0) {
            this.notifyItemChanged(newPosition);
        }

        if (oldPosition >= 0 && oldPosition != newPosition) {
            int projectPosition = oldPosition;
            // Maps the adapter position back to a SortedList index: with the ad row, position 3
            // reads project 2, while position 0 is used as it is.
            if (hasAdHeader && oldPosition > 1) {
                projectPosition = oldPosition - 1;
            }

            ProjectSummary summary = this.sortedProjects.get(projectPosition);
            if (this.uploadingIds.contains(summary.getFile())) {
                return;
            }

            this.notifyItemChanged(oldPosition);
        }

    }

    public final SortedList<ProjectSummary> createProjectSortedList() {
        return new SortedList<>(ProjectSummary.class, new SortedList.Callback<ProjectSummary>() {
            public void onInserted(int index, int count) {
                // Index 0 maps to position 0, and later indices shift past the ad row; for
                // example, inserting at index 2 notifies position 3.
                ProjectListAdapter.this.notifyItemRangeInserted(hasAdHeader && index >= 1 ? index + 1 : index, count);
            }

            public void onRemoved(int index, int count) {
                int i = index;
                int removedCount = count;
                if (hasAdHeader) {
                    if (index >= 1) {
                        ++i;
                    }
                    // getItemCount reports no rows for an empty list, so when the last project
                    // goes the ad row is reported removed too; removing the only project at index
                    // 0 notifies two rows starting at position 0.
                    if (sortedProjects.size() == 0) {
                        ++removedCount;
                    }
                }
                ProjectListAdapter.this.notifyItemRangeRemoved(i, removedCount);
            }

            public void onChanged(int index, int count) {
                int i = index;
                if (hasAdHeader && index >= 1) {
                    ++i;
                }

                // Change notifications are dropped unless the host is an interactive BaseActivity;
                // reloadProjects still redraws everything afterwards with notifyDataSetChanged.
                if (activity instanceof BaseActivity && ((BaseActivity) activity).isInteractive()) {
                    ProjectListAdapter.this.notifyItemRangeChanged(i, count);
                }

            }

            // A re-sorted project moves its row; both indices shift past the ad row like the rest.
            public void onMoved(int fromPosition, int toPosition) {
                ProjectListAdapter.this.notifyItemMoved(hasAdHeader && fromPosition >= 1 ? fromPosition + 1 : fromPosition,
                        hasAdHeader && toPosition >= 1 ? toPosition + 1 : toPosition);
            }

            public boolean areContentsTheSame(ProjectSummary item1, ProjectSummary item2) {
                // Full equality decides whether a row for the same project needs redrawing.
                return item1.equals(item2);
            }

            public boolean areItemsTheSame(ProjectSummary item1, ProjectSummary item2) {
                // Identity is the file value, so a summary for an existing file updates that row
                // instead of adding a second one.
                return TextUtils.equals(item1.file, item2.file);
            }

            public int compare(ProjectSummary item1, ProjectSummary item2) {
                // Arguments are swapped so larger values come first; for example, with equal sort
                // keys, modified 200 sorts before modified 100, and created time breaks a tie on
                // both.
                if (item1.getSorted() != item2.getSorted()) {
                    return this.compareLongs(item2.getSorted(), item1.getSorted());
                }
                return item1.getModified() != item2.getModified() ?
                        this.compareLongs(item2.getModified(), item1.getModified()) : this.compareLongs(item2.getCreated(), item1.getCreated());
            }

            public final int compareLongs(long x, long y) {
                return Long.compare(x, y);
            }

        });
    }

    /**
     * Starts loading at once behind a waiting dialog and registers for project and log events; the
     * list stays empty until listProjects answers.
     */
    public ProjectListAdapter(Activity activity, boolean gridMode) {
        this.activity = activity;
        this.mainHandler = new Handler(activity.getMainLooper());
        this.gridMode = gridMode;
        this.sortedProjects = this.createProjectSortedList();
        this.loadWithDialog();
        ProjectListenerRegistry.addListener(this);
        LogHub.addListener(this);
        if (!PurchaseManager.hasAccess()) {
        }

    }

    /**
     * Same as the two-argument form, with grid layout forced on.
     */
    public ProjectListAdapter(Activity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(activity.getMainLooper());
        this.gridMode = true;
        this.sortedProjects = this.createProjectSortedList();
        this.loadWithDialog();
        ProjectListenerRegistry.addListener(this);
        LogHub.addListener(this);
    }

    public final void loadWithDialog() {
        // The dialog is shown with a 300 ms delay, and cancelling it finishes the whole activity;
        // either load outcome dismisses it.
        final WaitingDialog waitingDialog = (new WaitingDialog.Builder(this.activity))
                .setDelay(300L)
                .setCancelable(true)
                .setCancelListener(new WaitingDialog.CancelListener() {
                    public void onCancel(WaitingDialog source) {
                        activity.finish();
                    }
                })
                .show2();
        this.reloadProjects(new Callback<Void, ProjectError>() {
            public void onSuccess(Void result) {
                waitingDialog.dismiss();
            }

            public void onFailure(ProjectError error) {
                waitingDialog.dismiss();
            }
        });
    }

    /**
     * On success this loads activeHolder's project, so activeHolder must be set before sign-in
     * starts, as onError and the popup's upload action do.
     */
    public DriveManager.OnDriveReadyListener signInCallback = new DriveManager.OnDriveReadyListener() {
        public void onReady(Boolean success) {
            if (success) {
                tasksById.put(activeHolder.projectInfo.file, driveManager.loadProject(activeHolder.projectInfo, activity));
            }

        }
    };

    public ProjectViewHolder2 onCreateViewHolder(ViewGroup parent, int viewIndex) {
        // The view type is not consulted, so the ad row also gets a project holder, which
        // onBindViewHolder leaves unbound.
        if (this.gridMode) {
            View gridItemView = LayoutInflater.from(this.activity)
                    .inflate(R.layout.viewpager_project_grid_item, parent, false);
            return new GridProjectHolder(this.activity, gridItemView, this);
        }
        View listItemView = LayoutInflater.from(this.activity)
                .inflate(R.layout.viewpager_project_list_item, parent, false);
        return new ListProjectHolder(this.activity, listItemView, this);
    }

    public int getNativeAdLayout() {
        return this.gridMode
                ? R.layout.viewpager_project_grid_native_ad_item
                : R.layout.viewpager_project_list_native_ad_item;
    }

    public int getAdMobAdUnitId() {
        return R.string.KEY_AD_MOB_UNIT_ID_PROJECT_NATIVE;
    }

    public int getFacebookAdUnitId() {
        return R.string.KEY_FB_AD_UNIT_ID_PROJECT_NATIVE;
    }

    /**
     * The provider order for this list's ad comes from remote config.
     */
    public List<String> getAdOrderList() {
        return RemoteConfig.getStringList(RemoteConfigKey.AD_ORDER_PROJECT_LIST);
    }

    public void setCallback(HolderSelectListener callback) {
        this.callback = callback;
    }

    public void onBindViewHolder(final ProjectViewHolder2 holder, int position) {
        int projectPosition = position;
        // Position 1 is the ad row and is skipped; positions above it read the project one index
        // lower, so position 4 binds project 3.
        if (hasAdHeader) {
            if (position == 1) return;
            if (position > 1) projectPosition = position - 1;
        }
        if (holder.getItemViewType() != 0) return;

        final ProjectSummary summary = this.sortedProjects.get(projectPosition);

        Log.d("onBindViewHolder","name = "+summary.getFile()+ ", holder =" + holder );
        // A transfer that DriveManager still reports as open is restored into this adapter's
        // state, so a rebound row shows current progress.
        if (DriveManager.getInstance().isOpen(summary.file)) {
            setUploading(summary.file, true);
            updateProgress(summary.file, DriveManager.getInstance().getProgress(summary.file), 0);
        }
        // Progress and LogHub callbacks look up the row through this mapping.
        this.holdersById.put(summary.file, holder);
        holder.bind(summary);
        holder.setListener(callback);
        updateSelectedState(summary, holder, projectPosition);

        if (holder.views.moreButton != null && holder.views.cancelView != null) {
            holder.views.moreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (holder.isOtherProjectOpen()) {
                        return;
                    }
                    // Runs before the throttle check, so even a throttled tap clears the finished
                    // marker and hides the placeholder.
                    if (ProjectListAdapter.this.finishedIds.contains(summary.file)) {
                        ProjectListAdapter.this.finishedIds.remove(summary.file);
                        holder.setPlaceholderVisible(false);
                    }

                    if (ProjectViewHolder2.ClickThrottle.isRapidClick(1)) {
                        return;
                    }

                    showPopup(holder, v);

                }
            });
            // The adapter position captured at bind time is what cancelUpload later makes active.
            holder.views.cancelView.setOnClickListener(view -> cancelUpload(summary, position, view));

        }
    }

    /**
     * Does nothing when DriveManager has no task for the file. Otherwise it marks the file closed,
     * cancels the task with interruption, forgets it here, and makes position active, which
     * redraws that row and the previously active one.
     */
    private void cancelUpload(ProjectSummary summary, int position, View view) {
        AsyncTask task = DriveManager.getInstance().getTask(summary.file);
        if (task != null) {
            DriveManager.getInstance().setOpen(summary.file, false);
            task.cancel(true);
            this.tasksById.remove(summary.file);
            this.setOpenProjectId(position);
        }
    }

    public int getItemCount() {
        int count = this.sortedProjects.size();
        // The ad row is added only when at least one project exists: 5 projects give 6 rows, and 0
        // give 0.
        return this.hasAdHeader && count > 0 ? count + 1 : count;
    }

    public int getItemViewType(int position) {
        // Type 1 marks the ad row at position 1; every other row is a project row.
        return this.hasAdHeader && position == 1 ? 1 : 0;
    }

    public void unregister() {
        ProjectListenerRegistry.removeListener(this);
        LogHub.removeListener(this);
    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void reloadProjects(final Callback<Void, ProjectError> onDone) {
        // Clears the active position first, which redraws the old active row.
        this.setOpenProjectId(-1);
        ProjectManager.listProjects(new ProjectResultCallback<List<ProjectSummary>, ProjectError>(mainHandler) {
            @Override
            public void onResult(List<ProjectSummary> result) {
                // Batching makes clear and addAll dispatch their changes together at
                // endBatchedUpdates; notifyDataSetChanged then redraws every row anyway, including
                // changes onChanged dropped.
                sortedProjects.beginBatchedUpdates();
                sortedProjects.clear();
                sortedProjects.addAll(result);
                sortedProjects.endBatchedUpdates();
                loaded = true;
                notifyDataSetChanged();
                if (onDone != null) {
                    onDone.onSuccess(null);
                }

            }

            @Override
            public void onFailure(ProjectError error) {
                App.logVerbose(TAG, "Cannot reload projects: " + error);
                // A load that found no project folder leaves the list empty and still counts as
                // loaded, so the home screen's ready check (isLoaded) completes.
                loaded = true;
                notifyDataSetChanged();
                if (onDone != null) {
                    onDone.onError(error);
                }

            }
        });
    }

    public void updateSelectedState(ProjectSummary info, ProjectViewHolder2 holder, int position) {
        int projectPosition = position;
        if (this.hasAdHeader && position >= 1) projectPosition = position + 1;
        // A finished transfer on the active row counts as seen: its marker is cleared, so the
        // placeholder check below stays false.
        if (this.activePosition == projectPosition) {
            if (this.finishedIds.contains(info.file)) {
                this.finishedIds.remove(info.file);
            }
        }

        if (this.finishedIds.contains(info.file)) {
            holder.setPlaceholderVisible(true);
        }

    }

    /**
     * Stores progress even when no holder is bound, so getProjectIdByPath can still read it; only
     * a matching bound row is animated.
     */
    public void updateProgress(String projectId, int progress, long delay) {
        if (projectId == null) {
            return;
        }
        int oldProgress = -1;
        if (this.progressById.containsKey(projectId)) {
            oldProgress = this.progressById.get(projectId);
        }
        this.progressById.put(projectId, progress);
        ProjectViewHolder2 holder = this.holdersById.get(projectId);
        if (holder != null) {
            ProjectSummary projectSummary = holder.projectInfo;
            if (projectSummary != null) {
                // A holder in holdersById may since have been rebound to another project;
                // comparing files keeps progress off the wrong row.
                if (projectSummary.file.equals(projectId)) {
                    // Repeated nonzero values are skipped, so 40 followed by 40 animates once,
                    // while 0 always animates so a restarted transfer resets the bar.
                    if (oldProgress == progress && progress != 0) {
                        return;
                    }

                    holder.animateProgressAsync(progress, delay);
                }
            }
        }
    }

    public final void setActiveHolder(ProjectViewHolder2 activeHolder) {
        this.activeHolder = activeHolder;
    }

    /**
     * Starting adds the file once and resets its progress to 0, and a duplicate start leaves the
     * progress untouched. Stopping removes both entries. Null ids are ignored.
     */
    public void setUploading(String projectId, boolean uploading) {
        if (projectId != null) {
            if (uploading) {
                if (!this.uploadingIds.contains(projectId)) {
                    this.uploadingIds.add(projectId);
                    this.progressById.put(projectId, 0);
                }
            } else {
                this.uploadingIds.remove(projectId);
                this.progressById.remove(projectId);
            }

        }
    }

    public void onProjectUpdated(ProjectSummary projectInfo) {
        // Posted to mainHandler so the reload changes the SortedList on the main thread.
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (!PurchaseManager.hasAccess()) {
                }

                reloadProjects(null);
            }
        });
    }

    public void onProgress(String projectId, int progress) {
        // Live progress animates with a 300 ms delay.
        this.updateProgress(projectId, progress, 300L);
    }

    /**
     * Handles the string as the file of a finished transfer: it unlocks the file, marks it
     * finished, drives the bar to 100, dismisses the projects screen's login dialog and schedules
     * the row's controls to hide.
     */
    public void onDebug(String e) {
        this.setUploading(e, false);
        this.finishedIds.add(e);
        this.updateProgress(e, 100, 300L);
        if (this.activity instanceof ProjectsActivity) {
            ((ProjectsActivity) this.activity).dismissLoginDialog();
        }

        if (this.holdersById.get(e) != null) {
            this.holdersById.get(e).scheduleHideControls();
        }

    }

    /**
     * Marks a transfer as started only when a holder is bound for the file: it shows primary
     * controls, resets progress to 0 and locks the file.
     */
    public void onInfo(String path) {
        ProjectViewHolder2 holder = this.holdersById.get(path);
        if (holder != null) {
            holder.showPrimaryControls();
            this.updateProgress(path, 0, 0L);
            this.setUploading(path, true);
        }

    }

    /**
     * Without an exception the call counts as a plain stop and only redraws the active row.
     * Otherwise the error code picks a message, except sign-in errors, which restart sign-in for
     * the row.
     */
    public void onError(String projectId, Exception exception) {
        ProjectViewHolder2 holder = this.holdersById.get(projectId);
        String msg;
        if (holder != null) {
            holder.hideControls();
            this.setUploading(projectId, false);
        }

        if (exception == null) {
            this.setOpenProjectId(this.activePosition);
        } else {
            DownloadException ex = (DownloadException) exception;
            boolean focused = this.activity.hasWindowFocus();
            msg = "";
            switch (ex.getErrorCode()) {
                case ERR_SIGN_IN:
                    // A sign-in retry needs window focus and a bound holder; that holder becomes
                    // activeHolder, so signInCallback loads its project after success.
                    if (focused && holder != null) {
                        this.setActiveHolder(holder);
                        this.startSignIn();
                        this.driveManager.startSignIn();
                    }
                    break;
                case ERR_RESOURCE_MISSING:
                    msg = App.getStringRes(R.string.project_loaded_clips_missing);
                    break;
                case ERR_NETWORK:
                    msg = App.getStringRes(R.string.network_not_available);
                    break;
                case ERR_DRIVE_SPACE_FULL:
                    msg = App.getStringRes(R.string.out_of_cloud_space_msg_upload_to_google_drive_failed);
                    break;
                case ERR_DEVICE_SPACE_FULL:
                    msg = App.getStringRes(R.string.project_space_not_enough);
            }

            // A message shows only when the window has focus; sign-in errors and unlisted codes
            // leave msg empty and show nothing.
            if (msg.length() > 0 && focused) {
                (new AlertDialogs.MessageDialogBuilder(this.activity, msg)).showOnUiThread();
            }

            // Setting the same active position again redraws just that row.
            this.setOpenProjectId(this.activePosition);
        }

    }

    public int getOpenProjectId() {
        return this.activePosition;
    }

    /**
     * activePosition changes at once, while the redraw of the new and old rows runs on the UI
     * thread with the positions captured here.
     */
    public void setOpenProjectId(int position) {
        int oldPosition = this.activePosition;
        this.activePosition = position;
        App.runOnUiThread(() -> {
            this.refreshChangedItems(position, oldPosition);
        });
    }

    public int getProjectIdByPath(String path) {
        // Returns the stored progress for the file, or 0 when the path is null or has nothing
        // recorded.
        return path != null && this.progressById.containsKey(path) ? this.progressById.get(path) : 0;
    }

    public boolean isProjectLocked(String projectId) {
        if (projectId == null) {
            return false;
        }
        // A file is locked while it is in uploadingIds; EditorProjectHolder's click checks this
        // before opening a project.
        return this.uploadingIds.contains(projectId);
    }

    public void onItemUpdate(int type, ProjectItem info) {
        // Only type 1 triggers a reload; other types are ignored.
        if (type == 1) {
            this.onProjectUpdated(info);
        }

    }

    public void onProjectStateChanged(ProjectSummary project, Boolean isLoading) {
        // Both the loading flag and the reload are applied on the main thread.
        this.mainHandler.post(new Runnable() {
            public void run() {
                setLoading(ProjectListAdapter.this, isLoading);
                reloadProjects(null);
            }
        });
    }

    /**
     * The upload entry is shown only when the holder has a cancel view and remote config enables
     * backup.
     */
    public final void updateUploadVisibility(ProjectViewHolder2 holder, View contentView) {
        if (holder.views.cancelView != null) {
            Boolean enabled = RemoteConfig.getBoolean(RemoteConfigKey.SUPPORT_PROJECT_BACKUP);
            if (enabled) {
                contentView.findViewById(R.id.upload).setVisibility(View.VISIBLE);
            } else {
                contentView.findViewById(R.id.upload).setVisibility(View.GONE);
            }
        } else {
            contentView.findViewById(R.id.upload).setVisibility(View.GONE);
        }
    }

    /**
     * Each of the four actions dismisses the popup after acting. Upload starts loading at once
     * when a drive exists; otherwise it asks for login and, on confirmation, makes this holder
     * active and starts sign-in so that signInCallback loads it.
     */
    public final void bindPopupActions(ProjectViewHolder2 holder, View contentView, PopupWindow window) {
        if (contentView == null) {
            return;
        }

        final View upload = contentView.findViewById(R.id.upload);
        final View rename = contentView.findViewById(R.id.rename);
        final View copy = contentView.findViewById(R.id.copy);
        final View delete = contentView.findViewById(R.id.delete);
        upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (DriveManager.getDrive() != null) {
                    driveManager = DriveManager.getInstance();
                    tasksById.put(holder.projectInfo.file, driveManager.loadProject(holder.projectInfo, activity));
                } else {
                    requestSignIn(new Runnable() {
                        public void run() {
                            uploadHolder(holder);
                        }

                        private void uploadHolder(ProjectViewHolder2 holder) {
                            activateHolder(ProjectListAdapter.this, holder);
                            startSignIn();
                        }
                    });
                }

                if (window != null) {
                    window.dismiss();
                }

            }
        });
        rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                holder.showRenameDialog();
                if (window != null) {
                    window.dismiss();
                }

            }
        });
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                holder.copyProject();
                if (window != null) {
                    window.dismiss();
                }

            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                holder.deleteProject();
                if (window != null) {
                    window.dismiss();
                }

            }
        });
    }

    public void requestSignIn(Runnable runnable) {
        // Hosts other than BaseActivity show no login dialog, so the runnable never runs.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showGoogleLoginDialog(runnable);
        }

    }

    public void showPopup(final ProjectViewHolder2 holder, View v) {
        View anchor = holder.views.anchorView;
        if (anchor == null) {
            return;
        }

        final View contentView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_project_setting, null, false);
        // Measured before showing, so the popup's width is known for the x offset below.
        contentView.measure(0, 0);
        final PopupWindow window = new PopupWindow(contentView);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, which sizes the popup to its content.
        window.setWidth(-2);
        window.setHeight(-2);
        window.setOutsideTouchable(true);
        updateUploadVisibility(holder, contentView);

        bindPopupActions(holder, contentView, window);
        // The offset aligns the popup's right edge with the clicked view's right edge: a 48 px
        // button and a 200 px popup give x = -152.
        window.showAsDropDown(v, v.getMeasuredWidth() - window.getContentView().getMeasuredWidth(), 0);
    }

    public void handleSignInChange() {
        // Only with access is the ad row dropped and every row rebound; otherwise nothing changes.
        if (PurchaseManager.hasAccess()) {
            this.hasAdHeader = false;
            this.notifyDataSetChanged();
        }
    }

    public void onProjectRenamed(ProjectSummary projectInfo) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                // indexOf searches with compare and then areItemsTheSame, so the summary must
                // still carry the sort values it was stored with to be found.
                final int projectIndex = sortedProjects.indexOf(projectInfo);
                if (projectIndex >= 0) {
                    sortedProjects.removeItemAt(projectIndex);
                }
                // A project that is not found gives -1, which leaves activePosition as it was;
                // index 2 maps to position 3.
                int adapterPosition = hasAdHeader && projectIndex >= 1 ? projectIndex + 1 : projectIndex;
                if (getActivePosition(ProjectListAdapter.this) == adapterPosition) {
                    setActivePosition(ProjectListAdapter.this, -1);
                }
            }
        });
    }

    /**
     * Points the shared DriveManager at this activity and at signInCallback before signIn, so a
     * successful sign-in loads activeHolder's project.
     */
    public void startSignIn() {
        this.driveManager = DriveManager.getInstance();
        this.driveManager.setActivity(this.activity);
        this.driveManager.setReadyListener(this.signInCallback);
        this.driveManager.signIn();
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * The static accessors below read or write adapter fields for callers holding an adapter; the
     * setters return the value they wrote.
     */
    public static boolean setLoading(ProjectListAdapter adapter, boolean loading) {
        adapter.loading = loading;
        return loading;
    }

    public static int getActivePosition(ProjectListAdapter adapter) {
        return adapter.activePosition;
    }

    public static int setActivePosition(ProjectListAdapter adapter, int position) {
        adapter.activePosition = position;
        return position;
    }

    public void onLoadError(java.lang.Error error, NativeAd nativeAd, int mServerAdProvider) {
    }

    public static DriveManager getDriveManager(ProjectListAdapter adapter) {
        return adapter.driveManager;
    }

    public static DriveManager setDriveManager(ProjectListAdapter adapter, DriveManager manager) {
        adapter.driveManager = manager;
        return manager;
    }

    public static Map<String, UploadTask> getTasksById(ProjectListAdapter adapter) {
        return adapter.tasksById;
    }

    public static void activateHolder(ProjectListAdapter adapter, ProjectViewHolder2 holder) {
        adapter.setActiveHolder(holder);
    }

    public static ProjectViewHolder2 getActiveHolder(ProjectListAdapter adapter) {
        return adapter.activeHolder;
    }

    public static List<String> finishedIdsOf(ProjectListAdapter adapter) {
        return adapter.finishedIds;
    }

}
