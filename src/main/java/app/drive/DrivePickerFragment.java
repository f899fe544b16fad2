/*
 * Shows a bottom sheet that lists Drive projects in a two-column staggered grid and keeps a hint
 * and progress bar in step with the list. onViewCreated binds the views, builds the adapter and
 * starts a fetch. Each file the fetch finds becomes a ProjectItem that is added to the adapter on
 * the UI thread. A recoverable authorization failure restarts sign-in through DriveManager, and
 * its ready callback starts a new fetch. While the cancelable flag is set, a back press or a
 * downward drag shows a wait dialog instead of closing the sheet, and dismissing the sheet cancels
 * the fetch and notifies the listener.
 */
package app.drive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.dialog.AlertDialogs;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DrivePickerFragment is responsible for displaying a list of projects from Google Drive,
 * allowing users to interact with and download them. It uses a RecyclerView to display projects
 * and BottomSheetDialog to present the project picker.
 */
public class DrivePickerFragment extends BottomSheetDialogFragment {

    /**
     * The fetch in flight, if any. Each new fetch cancels the previous task before replacing it,
     * and onDismiss cancels it too.
     */
    public DriveQueryTask fetchTask;

    public RecyclerView projectsView;
    public DriveProjectAdapter adapter;
    public PickerListener listener;
    public TextView hintView;
    public DriveManager driveClient;
    public BottomSheetDialog dialog;
    public BottomSheetBehavior behavior;
    public AlertDialogs.MessageDialogBuilder waitDialog;
    /**
     * When true, the sheet refuses to close: back-key releases and drags to the collapsed position
     * show waitDialog instead.
     */
    public Boolean cancelable = false;
    public ProgressBar progressBar;
    public View driveView;

    /**
     * Holds 0 until onStateChanged first runs, so onSlide ignores slides that happen before any
     * state is reported.
     */
    public int sheetState = 0;
    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // slideOffset is 0 at the collapsed (peek) position and negative below it, so this
            // fires only when a user drag reaches or passes the collapsed height while the flag is
            // set.
            if (cancelable && sheetState == BottomSheetBehavior.STATE_DRAGGING && slideOffset <= 0) {
                // onSlide fires on every drag frame, so this check keeps the wait dialog from
                // being shown again while it is already up.
                if (!waitDialog.isShowing()) {
                    waitDialog.showOnUiThread();
                }
                // Snapping back to COLLAPSED stops the drag from carrying the sheet on to hidden.
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Records the last state so onSlide can tell whether the slide comes from a user drag.
            sheetState = newState;
        }
    };

    /*====== Build UI ======*/
    public final void createWaitDialog() {
        // Built in onViewCreated after the fetch starts; it is only read once the cancelable flag
        // is set.
        waitDialog = new AlertDialogs.MessageDialogBuilder(getActivity(),
                App.getStringRes(R.string.wait_download_complete));
    }

    /**
     * Handles only the release of the back key, so the press event still passes through. Returning
     * true consumes the release, which stops the dialog from cancelling itself while the flag is
     * set.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (cancelable) {
            if (!waitDialog.isShowing()) {
                waitDialog.showOnUiThread();
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the Google Drive client to handle sign-in and data fetching.
     * This method should be invoked when interactions with Google Drive are required.
     */
    public void startDriveClient() {
        // Nothing starts when getActivity() returns null.
        if (getActivity() == null) {
            return;
        }
        // The activity and ready listener are set on the shared manager before startSignIn, so
        // that a successful sign-in reaches fetchCallback.
        driveClient = DriveManager.getInstance();
        driveClient.setActivity(getActivity());
        driveClient.setReadyListener(fetchCallback);

        driveClient.startSignIn();
    }

    public final void bindViews(View contentView) {
        driveView = contentView.findViewById(R.id.driveView);
        projectsView = contentView.findViewById(R.id.projectsRecyclerView);
        hintView = contentView.findViewById(R.id.driveHintMsg);
        progressBar = contentView.findViewById(R.id.driveProgressBar);
    }

    /*====== List build ======*/
    public void fetchDriveProjects() {
        // Only one fetch runs at a time, so items from an older query cannot mix into the list.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        // The callbacks that post work through App.runOnUiThread are onStart, the found-item path
        // and the empty-result path.
        fetchTask = new DriveQueryTask(new DriveListener<Map<File, com.google.api.services.drive.model.File>>() {

            @Override
            public void onStart() {
                App.runOnUiThread(() -> showWaitServer());
            }

            @Override
            public void onProgressUpdate(int percent, int downloaded) {

            }

            @Override
            public void onFailure(Exception exception) {
                // Authorization problems: sign in again
                if (exception instanceof UserRecoverableAuthIOException
                        || (exception.getMessage() != null
                        && exception.getMessage().contains("UserRecoverableAuthIOException"))) {
                    // Signing in again ends in fetchCallback, which starts a new fetch and cancels
                    // this task.
                    startDriveClient();
                } else if (exception instanceof UnknownHostException) {
                    // A host lookup failure, and an IOException whose message is exactly
                    // "NetworkError", both show the no-network message. Any other failure shows
                    // the server-unavailable message.
                    progressBar.setVisibility(View.GONE);
                    hintView.setText(R.string.network_not_available);

                } else if (exception instanceof IOException && "NetworkError".equals(exception.getMessage())) {
                    progressBar.setVisibility(View.GONE);
                    hintView.setText(R.string.network_not_available);
                } else {
                    progressBar.setVisibility(View.GONE);
                    hintView.setText(R.string.network_server_not_available);
                }
            }

            @Override
            public void onSuccess(Map<File, com.google.api.services.drive.model.File> fileMap) {

            }

            @Override
            public void onFileFound(File localFile, com.google.api.services.drive.model.File metadata) {
                // Pairs with a missing local file or missing metadata are dropped before any
                // conversion.
                if (localFile == null || metadata == null) {
                    return;
                }
                // buildProjectInfos takes a map, so the single pair is wrapped in a one-entry map.
                // Only the first resulting item is added.
                Map<File, com.google.api.services.drive.model.File> param = new HashMap<>();
                param.put(localFile, metadata);
                List<ProjectItem> projectInfos = ProjectManager.buildProjectInfos(param);
                // Files that yield no ProjectItem add nothing to the list.
                if (projectInfos.size() == 0) {
                    return;
                }
                App.runOnUiThread(() -> showFoundProject(projectInfos));
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onComplete(Map<File, com.google.api.services.drive.model.File> fileMap) {
                hintView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // The hint was just hidden. An empty result shows it again with the no-projects
                // text, so the sheet is never left blank.
                if (fileMap.size() == 0) {
                    App.runOnUiThread(() -> showNoProjects());
                }
            }

            @Override
            public void onStepProgress(int step, int total, int cur) {
                // Step counts are passed on to DriveCallbacks; this fragment does not show them
                // itself.
                DriveCallbacks.notifyCountChanged(this, step, total, cur);
            }

            private void showFoundProject(List<ProjectItem> projectInfos) {
                hintView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // addProject returns the insert position. scrollToPosition is called only when that position is
                // 0.
                int insertAt = adapter.addProject(projectInfos.get(0));
                if (insertAt == 0) {
                    projectsView.scrollToPosition(insertAt);
                }
            }

            private void showWaitServer() {
                hintView.setText(R.string.google_drive_wait_server);
                progressBar.setVisibility(View.VISIBLE);
            }

            private void showNoProjects() {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(R.string.google_drive_no_project);
            }
        });

        // Each fetch gets its own single-thread executor. shutdown lets that thread end once the
        // submitted task finishes, without cancelling the task.
        ExecutorService fetchExecutor = Executors.newSingleThreadExecutor();
        fetchTask.executeOnExecutor(fetchExecutor);
        fetchExecutor.shutdown();
    }

    /**
     * A false readiness value starts nothing, so the list stays as it was.
     */
    public DriveManager.OnDriveReadyListener fetchCallback = val -> {
        if (val) {
            fetchDriveProjects();
        }
    };

    /*====== Lifecycle Events ======*/
    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * With no dialog yet, only the flag is stored; the key and drag handlers still read it.
     */
    public void setCancelable(boolean val) {
        cancelable = val;
        if (dialog == null) {
            return;
        }
        // The flag works the opposite way round on the dialog. Being cancelable here disables the
        // dialog's own back and outside-touch cancelling, so that those gestures reach onDialogKey
        // and the sheet callback.
        if (cancelable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * The adapter observer and setupList both call this, so the hint follows every insert, remove
     * or full change.
     */
    public final void updateHint() {
        // The hint is visible only while the adapter has no items.
        if (projectsView.getAdapter().getItemCount() == 0) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: setupList needs the bound views, and the adapter must exist before
        // the fetch delivers items into it.
        bindViews(view);
        setupList();
        fetchDriveProjects();
        createWaitDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Installed before the content is set, so back-key releases are routed through onDialogKey
        // for the dialog's whole life.
        dialog.setOnKeyListener((dialog, keyCode, event) -> onDialogKey(dialog, keyCode, event));
        View contentView = View.inflate(getContext(),
                R.layout.fragment_drive_picker, null);
        dialog.setContentView(contentView);
        // Making the sheet's container transparent lets the inflated layout's own background and
        // shape show.
        dialog.getWindow().findViewById(R.id.design_bottom_sheet)
                .setBackgroundResource(android.R.color.transparent);
        // setContentView placed the layout inside the bottom-sheet container, so that parent is
        // the view the behavior is attached to.
        behavior = BottomSheetBehavior.from(((View) contentView.getParent()));
        behavior.addBottomSheetCallback(sheetCallback);
        // The peek height is 98% of the screen height. For example, 2000 px gives (int)(2000 *
        // 0.98) = 1960 px, so the collapsed state is nearly full height.
        int peekHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.98);
        behavior.setPeekHeight(peekHeight);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelling the task and unregistering the adapter come before notifying the listener, so
        // that cleanup is done by the time the listener is called.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        if (adapter != null) {
            adapter.unregister();
        }
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog builds the dialog, for the dialog to
        // use it.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drive_picker, container, false);
    }

    public final void setupList() {
        // A two-span vertical staggered grid lets items of different heights pack into two
        // columns.
        int spanCount = getSpanCount();
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount,
                StaggeredGridLayoutManager.VERTICAL);
        projectsView.setLayoutManager(layoutManager);

        // The adapter takes the listener that is set at this point, so setListener has to be
        // called before onViewCreated for the adapter to receive it.
        adapter = new DriveProjectAdapter(getActivity(),
                listener);
        // Only changes, inserts and removes can alter the item count. Range updates and moves
        // leave the count as it is, so they are not observed.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateHint();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateHint();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateHint();
            }
        });
        projectsView.setAdapter(adapter);
        // Sets the hint once for the adapter's starting count, because the observer only reacts to
        // later changes.
        updateHint();
    }

    public final int getSpanCount() {
        return 2;
    }

    /**
     * onDismissed is called from onDismiss after the fetch and adapter are cleaned up. The
     * listener is also handed to DriveProjectAdapter.
     */
    public interface PickerListener {

        void onResult(boolean ok);

        void onDismissed();
    }
}
