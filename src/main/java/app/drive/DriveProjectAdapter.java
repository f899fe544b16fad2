/*
 * Lists Drive projects newest first and downloads a project when its row's icon is tapped, running
 * each DriveDownloadTask on a single-thread executor. Projects are keyed by title throughout:
 * progressMap, holderMap, taskMap and pendingIds all use getTitle(), and the task callbacks find
 * the row's holder through holderMap. A wake lock is acquired when a task starts and released on
 * success or failure. Each time a title leaves the pending state, the picker listener is told
 * whether any download is still pending. The constructor registers with LogHub, and unregister()
 * must be called to remove that registration.
 */
package app.drive;

import android.app.Activity;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.dialog.AlertDialogs;
import app.image.WakeLockUtil;
import app.project.ProjectSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DriveProjectAdapter extends RecyclerView.Adapter<ProjectViewHolder2> implements
        LogHub.LogListener, ProjectViewHolder2.ProjectListener {

    public final DrivePickerFragment.PickerListener listener;
    public final Activity activity;

    /**
     * Created once in the constructor and shared by every download.
     */
    public PowerManager.WakeLock wakeLock;
    public List<ProjectItem> projects = new ArrayList<>();
    /**
     * -1 means no row is selected.
     */
    public int selectedPosition = -1;
    /**
     * Last progress per title; indexOfProject reads from it, and 0 is stored when a download
     * becomes pending.
     */
    public Map<String, Integer> progressMap = new HashMap<>();
    /**
     * Maps a title to the holder most recently bound to it; a recycled holder may since show
     * another project.
     */
    public Map<String, ProjectViewHolder2> holderMap = new HashMap<>();
    public Map<String, DriveDownloadTask> taskMap = new HashMap<>();
    /**
     * A List, so adding the same title twice leaves two entries and each removal drops only one.
     */
    public List<String> pendingIds = new ArrayList<>();

    /**
     * Holder whose download is restarted by signInCallback once Drive is ready.
     */
    public ProjectViewHolder2 pendingHolder = null;

    /**
     * Only the most recent task; per-project tasks are kept in taskMap for cancelling.
     */
    public DriveDownloadTask downloadTask;
    public DriveManager signInHelper;
    /**
     * With one thread, downloads run one after another in the order they were started.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public DriveProjectAdapter(Activity activity, DrivePickerFragment.PickerListener listener) {
        this.activity = activity;
        this.listener = listener;
        LogHub.addListener(this);
        initWakeLock();
    }

    @NonNull
    @Override
    public ProjectViewHolder2 onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View itemView = layoutInflater.inflate(R.layout.viewpager_drive_project_item, viewGroup, false);
        return new DriveProjectViewHolder(activity, itemView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull final ProjectViewHolder2 holder, final int position) {
        final ProjectItem project = projects.get(position);
        holder.bindProject(project);
        // Recorded on every bind so progress and callbacks reach the holder now showing this
        // project.
        holderMap.put(project.getTitle(), holder);

        // If any of these views is missing, the row is shown but gets no click handlers.
        if (holder.views.downloadIcon == null
                || holder.views.icon == null
                || holder.views.cancelView == null) {
            return;
        }

        holder.views.downloadIcon.setOnClickListener(view -> {
            onDownloadClick(holder, view);
        });

        holder.views.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap on a row already downloading is ignored. The download icon click above has
                // no such check.
                if (isDownloading(project.getTitle())) {
                    return;
                }
                clearSelection();
                // Uses the position captured at bind time, not the holder's current adapter
                // position.
                setSelectedPosition(position);
                startDownload(holder);
            }
        });
        holder.views.cancelView.setOnClickListener(view -> {
            onCancelClick(project, holder, view);
        });
    }

    private void onDownloadClick(final ProjectViewHolder2 holder, View view) {
        startDownload(holder);
    }

    private void onCancelClick(final ProjectItem project, final ProjectViewHolder2 holder, View view) {
        // Clearing pending first removes the title's progress and notifies the listener before the
        // task is cancelled.
        setPendingState(project.getTitle(), false);
        DriveDownloadTask task = taskMap.get(project.getTitle());
        if (task != null) {
            // True lets the running task be interrupted, not just flagged.
            task.cancel(true);
            taskMap.remove(project.getTitle());
        }
        holder.setFinishVisible(false);
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    @Override
    public int getItemViewType(int Position) {
        // Every row uses the same layout.
        return 0;
    }

    @Override
    public void onProgress(String projectId, int progress) {
        LogUtil.logProgress(this, projectId, progress);
    }

    @Override
    public void onError(String projectId, Exception e) {
        LogUtil.logError(this, projectId, e);
    }

    @Override
    public void onInfo(String projectId) {
        LogUtil.logDebug(this, projectId);
    }

    @Override
    public void onDebug(String projectId) {
        LogUtil.logInfo(this, projectId);
    }

    public void unregister() {
        LogHub.removeListener(this);
    }

    public void setPendingState(String projectId, boolean pending) {
        if (projectId == null) {
            return;
        }
        if (pending) {
            pendingIds.add(projectId);
            // A new download starts its bar at 0.
            progressMap.put(projectId, 0);
        } else {
            pendingIds.remove(projectId);
            progressMap.remove(projectId);
            // Only leaving the pending state notifies the listener; entering it does not.
            notifyListener();
        }
    }

    public void updateProgress(String projectId, int progress, long delay) {
        if (projectId == null) {
            return;
        }
        progressMap.put(projectId, progress);
        ProjectViewHolder2 holder = holderMap.get(projectId);
        // The holder may have been rebound to another project, so the animation runs only if it
        // still shows this title.
        if (holder.project != null && holder.project.getTitle().equals(projectId)) {
            holder.postProgressAnimation(progress, delay);
        }
    }

    public void setSelectedPosition(int index) {
        selectedPosition = index;
    }

    @Override
    public int getActiveIndex() {
        return selectedPosition;
    }

    @Override
    public boolean isDownloading(String projectId) {
        if (projectId == null) {
            return false;
        }
        return pendingIds.contains(projectId);
    }

    @Override
    public void onOpen(int index) {
        int prev = selectedPosition;
        selectedPosition = index;
        if (index >= 0) {
            // Rebinds the newly selected row; a negative index only clears the selection.
            notifyItemChanged(index);
        }
        if (prev >= 0 && prev != index) {
            ProjectItem projectSummary = projects.get(prev);
            // A previous row that is still downloading is not rebound, so its progress display is
            // left alone.
            if (pendingIds.contains(projectSummary.getTitle())) {
                return;
            }
            notifyItemChanged(prev);
        }
    }

    @Override
    public int indexOfProject(String id) {
        if (id == null) {
            return 0;
        }
        if (progressMap.containsKey(id)) {
            // Returns the stored progress for the title, 0 when none is stored.
            return progressMap.get(id);
        }
        return 0;
    }

    @Override
    public void onItemUpdate(int index, ProjectItem item) {
        notifyListener();
    }

    public int addProject(ProjectItem ps) {
        if (containsProject(ps)) {
            return -1;
        }
        // Example: with created times [300, 200, 100], created 150 gives index 2.
        int index = findInsertIndex(ps.getCreated());
        if (index == -1) {
            return index;
        }
        projects.add(index, ps);
        notifyItemInserted(index);
        return index;
    }

    public final void notifyListener() {
        if (listener != null) {
            listener.onResult(hasPending());
        }
    }

    public void clearSelection() {
        int i = selectedPosition;
        if (i < 0) {
            return;
        }
        selectedPosition = -1;
        notifyItemChanged(i);
    }

    public void startDownload(final ProjectViewHolder2 holder) {
        final ProjectItem ps = holder.project;
        downloadTask = new DriveDownloadTask(new DriveListener<Boolean>() {

            @Override
            public void onStart() {
                // Held until onSuccess or onFailure releases it.
                WakeLockUtil.acquire(wakeLock);
                // Needs a holder already bound for ps.getTitle() in holderMap.
                holderMap.get(ps.getTitle()).resetState();
                setPendingState(ps.getTitle(), true);
                // Dispatches code 0 for a started download; onSuccess dispatches 1.
                LogHub.dispatchItem(0, ps);
            }

            @Override
            public void onComplete(Boolean result) {

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onSuccess(Boolean result) {
                WakeLockUtil.release(wakeLock);
                setPendingState(ps.getTitle(), false);
                ps.setChecked(true);
                // setPendingState just removed the entry, so this puts 100 back and animates the
                // bar to full after 300 ms.
                updateProgress(ps.getTitle(), 100, 300);
                LogHub.dispatchItem(1, ps);
                // Like onStart, this needs a holder bound for the title.
                holderMap.get(ps.getTitle()).scheduleFinish();
            }

            @Override
            public void onProgressUpdate(int step, int progress) {
                // Only step 0 moves the bar; other steps go through onStepProgress.
                if (step == 0) {
                    updateProgress(ps.getTitle(), progress, 300);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                WakeLockUtil.release(wakeLock);
                setPendingState(ps.getTitle(), false);
                String message = "";
                // Every failure passed here is treated as a DownloadException, and its error code
                // picks the message.
                DownloadException downloadException = (DownloadException) exception;
                switch (downloadException.getErrorCode()) {
                    case ERR_NETWORK:
                        message = App.getStringRes(R.string.network_not_available);
                        break;
                    case ERR_SIGN_IN:
                        // Signing in is required
                        requestSignIn(holderMap.get(ps.getTitle()));
                        signInHelper.startSignIn();
                        break;
                    case ERR_INTERRUPT:
                        message = "";
                        break;
                    case ERR_RESOURCE_MISSING:
                        message = App.getStringRes(R.string.google_drive_project_not_found);
                        break;
                    case ERR_DEVICE_SPACE_FULL:
                        message = App.getStringRes(R.string.out_of_device_space_msg_download_from_google_drive_failed);
                        break;
                    default:
                        message = App.getStringRes(R.string.google_drive_download_failed);
                        break;
                }
                // ERR_SIGN_IN and ERR_INTERRUPT leave the message empty, so no dialog is shown for
                // them.
                if (message.length() > 0) {
                    new AlertDialogs.MessageDialogBuilder(activity, message).showOnUiThread();
                }
            }

            @Override
            public void onStepProgress(int step, int currentCount, int totalCount) {
                DriveCallbacks.notifyCountChanged(this, step, currentCount, totalCount);
            }

            @Override
            public void onFileFound(File file, com.google.api.services.drive.model.File metaData) {
                DriveCallbacks.notifyFileFound(this, file, metaData);
            }

        });
        // The task is prepared with the project before it is stored and run.
        downloadTask.prepare(ps);
        // Stored by title so onCancelClick can find and cancel it.
        taskMap.put(ps.getTitle(), downloadTask);
        // executor is a public field; if it was set to null, the task's default execute() is used.
        if (executor != null) {
            downloadTask.executeOnExecutor(executor);
        } else {
            downloadTask.execute();
        }
    }

    public boolean containsProject(ProjectItem projectSummary) {
        for (ProjectItem ps : projects) {
            if (ps.getTitle().equals(projectSummary.getTitle())) {
                return true;
            }
        }
        return false;
    }

    // Position that keeps the list ordered by creation time, newest first.
    public int findInsertIndex(long created) {
        int K = getItemCount();
        // Scans from the oldest end and inserts after the last item created later. Example: [300,
        // 200, 100] with 150 stops at i=1 (200) and returns 2; 400 matches none and returns 0; an
        // equal time goes before the existing item.
        for (int i = K - 1; i >= 0; i--) {
            long cr = projects.get(i).getCreated();
            if (created < cr) {
                return i + 1;
            }
        }
        return 0;
    }

    public final void initWakeLock() {
        wakeLock = WakeLockUtil.newWakeLock(activity, "Downloading");
    }

    public DriveManager.OnDriveReadyListener signInCallback = new DriveManager.OnDriveReadyListener() {
        @Override
        public void onReady(Boolean ready) {
            // On true, restarts the download for the holder stored by requestSignIn; nothing
            // happens otherwise.
            if (ready) {
                startDownload(pendingHolder);
            }
        }
    };

    public void requestSignIn(ProjectViewHolder2 holder) {
        signInHelper = DriveManager.getInstance();
        signInHelper.setActivity(activity);
        // Registers the callback before pendingHolder is set, and onFailure calls startSignIn only
        // after both are done.
        signInHelper.setReadyListener(signInCallback);
        pendingHolder = holder;
    }

    public final boolean hasPending() {
        // True while any title is in pendingIds; this is what notifyListener reports.
        return pendingIds.size() > 0;
    }
}
