/*
 * Shows the user's saved projects in a grid or list, with a hint panel taking the list's place
 * when it is empty or storage permission is refused. The storage permission request in onCreate
 * gates the adapter: it is built only on grant, and reloadProjects and onResume do nothing before
 * then. Creating a project stores its name and aspect ratio, passes them to the media picker and
 * closes this screen. A Drive button, shown only when remote config enables backup, signs in
 * through DriveManager and opens a picker fragment whose dismissal reloads the list. Tapping a
 * premium item opens a dialog whose callbacks act on the tapped project's holder.
 */
package com.en.creative.video.editing.page.project;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.mediapicker.MediaPickerActivity;
import com.en.creative.video.editing.widget.InAppPurchaseLiteDialog;
import com.en.creative.video.editing.widget.PremiumItemListDialog;

import app.project.ProjectManager;
import app.project.ProjectError;
import app.core.ListenerRegistry;
import app.dialog.AlertDialogs;
import app.dialog.InAppPurchaseCallbacks;
import app.drive.DriveManager;
import app.drive.DrivePickerFragment;
import app.ui.base.BaseActivity;
import app.ui.base.PurchaseActivity;
import app.movie.controller.AspectRatio;
import app.launcher.NewProjectDialog;
import app.project.holder.ProjectListAdapter;
import app.project.holder.ProjectViewHolder2;
import app.audio.recorder.Callback;
import app.audio.recorder.Toaster;
import app.music.MediaItemInfo;
import analytics.FlurryAgentUtils;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.audio.recorder.permission.PermissionCallback;
import app.audio.recorder.permission.PermissionHelper;
import app.audio.recorder.permission.PermissionType;

public class ProjectsActivity extends PurchaseActivity implements NewProjectDialog.ProjectCreateListener, ListenerRegistry.Listener {

    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public View hintView;
    /**
     * Built only once storage permission is granted and null before that, which is why lifecycle
     * and reload code check it for null.
     */
    public ProjectListAdapter adapter;

    public DriveManager driveManager;
    /**
     * Created on first use by showLoginDialog and then reused, so the same picker listener stays
     * attached across shows.
     */
    public DrivePickerFragment loginDialog;

    /**
     * Read once in initRecyclerView to choose both the layout manager and the adapter's item
     * style.
     */
    public boolean gridMode = true;

    /**
     * Defaults for a new project; onCreateProject overwrites both this and projectName before they
     * are passed to the media picker.
     */
    public AspectRatio aspectRatioType = AspectRatio.SIXTEEN_NINE;
    public String projectName = ProjectManager.currentDateString();
    public boolean isSyncing = false;



    /**   lifecycle  **/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_projects);

        setupToolbar(R.string.project_page_title);
        bindViews();
        checkBackupSupport();
        // Must come after bindViews, because the permission flow uses refreshLayout and, on grant,
        // sets the adapter on recyclerView.
        requestStoragePermission();

        // Paired with removeListener in onDestroy.
        ListenerRegistry.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // The adapter is null until storage permission is granted, so the call is skipped
            // before the list exists.
            adapter.handleSignInChange();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.unregister();
        }
        ListenerRegistry.removeListener(this);
        saveFlag(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        reloadProjects();
    }



    /**   views  **/

    public final void bindViews() {
        refreshLayout = findViewById(R.id.projectRefreshLayout);
        // Pull-to-refresh reloads through the adapter; reloadProjects stops the spinner on both
        // success and failure.
        refreshLayout.setOnRefreshListener(ProjectsActivity.this::reloadProjects);

        recyclerView = findViewById(R.id.projectsRecyclerView);
        hintView = findViewById(R.id.projectHintMsgView);
    }


    /**
     * Builds the layout manager and the adapter, then keeps the hint panel in step with the item
     * count through a data observer; it is called from the storage-permission grant callback.
     */
    public final void initRecyclerView() {
        // Declared as LinearLayoutManager because GridLayoutManager is a subclass, so either
        // branch can be assigned.
        LinearLayoutManager layoutManager;
        if (gridMode) {
            layoutManager = new GridLayoutManager(this, gridSpanCount());
        } else {
            layoutManager = new LinearLayoutManager(this);
        }
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ProjectListAdapter(this, gridMode);
        adapter.setCallback(premiumItemListener);

        // Only removals, insertions and full changes are watched, because range changes and moves
        // leave the item count unchanged.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                refreshHintVisibility();
            }
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                refreshHintVisibility();
            }
            @Override
            public void onChanged() {
                refreshHintVisibility();
            }
        });

        recyclerView.setAdapter(adapter);
        // Initial check, because the observer only reacts to later data changes.
        refreshHintVisibility();
    }

    /**
     * One column per 160 of screen width, truncated: a width of 1080 gives 1080 / 160.0 = 6.75, so
     * 6 columns.
     */
    public static int gridSpanCount() {
        return (int) (BaseActivity.getScreenWidth() / 160.0);
    }

    /**
     * Reads the count through recyclerView, so initRecyclerView must already have set the adapter.
     */
    public final void refreshHintVisibility() {
        if (recyclerView.getAdapter().getItemCount() == 0) { // no data
            showEmptyHint();
        }else {
            showProjectList();
        }
    }

    public final void showEmptyHint() {
        showHint(R.string.project_empty_hint,
                R.string.project_create_one,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // open new project dialog
                        AlertDialogs.showCustomDialog(ProjectsActivity.this, new NewProjectDialog());
                    }
                });
    }

    /**
     * Shown from the denied branch of the permission request; its button runs the request again,
     * which builds the list on grant.
     */
    public final void showPermissionWarning() {
        showHint(R.string.permission_warning_storage_permission_in_setting,
                R.string.project_permission_reload,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStoragePermission();
                    }
                });
    }

    /**
     * Fills the shared hint panel with a message and an action button, fades the panel in only if
     * it was not already visible so repeated calls don't restart the fade, and hides the list. An
     * actionResId of 0 hides the button but keeps its space in the layout.
     */
    public final void showHint(int msgResId, int actionResId, View.OnClickListener actionListener) {
        TextView msgView = hintView.findViewById(R.id.view_hint_msg);
        msgView.setText(msgResId);

        Button actionView = hintView.findViewById(R.id.view_hint_action);
        if (actionResId == 0) {
            actionView.setVisibility(View.INVISIBLE);
            actionView.setOnClickListener(actionListener);
        }else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(actionResId);
            actionView.setOnClickListener(actionListener);
        }
        if (hintView.getVisibility() != View.VISIBLE) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setAlpha(0);
            hintView.animate().alpha(1f).setDuration(300).start();
        }
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Counterpart of showHint: the panel is hidden at once, while the list fades in only if it was
     * hidden, so refreshing a visible list doesn't restart the fade.
     */
    public final void showProjectList() {
        hintView.setVisibility(View.GONE);
        if (recyclerView.getVisibility() != View.VISIBLE) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAlpha(0);
            recyclerView.animate().alpha(1f).setDuration(300).start();
        }
    }

    @Override
    public void setupToolbar(int titleResId) {
        super.setupToolbar(titleResId);

        // Bound whether or not the button is visible; checkBackupSupport decides whether it is
        // shown.
        findViewById(R.id.btnGoogleDrive).setOnClickListener(v -> {
            onGoogleDriveClicked(v);
        });
    }



    /**   drive login  **/

    private void onGoogleDriveClicked(View view) {
        // With a drive already available the picker opens directly; otherwise the sign-in prompt
        // comes first.
        if (DriveManager.getDrive() != null) { // logged
            showLoginDialog();
        } else {
            showGoogleLoginDialog();
        }
    }

    public void showGoogleLoginDialog() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The content is set on the shown dialog's window, replacing the builder's default layout,
        // and the transparent background removes the default dialog frame behind it.
        AlertDialog loginDialog = new AlertDialog.Builder(this)
                .show();
        loginDialog.getWindow().setContentView(R.layout.dialog_google_login);
        loginDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        loginDialog.findViewById(R.id.google_signin_icon).setOnClickListener((view) -> {
            onGoogleSignInClicked(loginDialog, view);
        });
    }

    private void onGoogleSignInClicked(AlertDialog loginDialog, View button) {
        loginDialog.dismiss();
        connectDrive();
    }

    /**
     * Points the shared DriveManager at this activity and waits for driveCallback; the sign-in
     * result is later handed to handleSignInResult from onActivityResult.
     */
    public void connectDrive() {
        driveManager = DriveManager.getInstance();
        driveManager.setActivity(this);
        driveManager.setReadyListener(driveCallback);
        driveManager.signIn();
    }

    /**
     * Opens the picker only when the ready signal is true; a false value leaves the screen
     * unchanged.
     */
    public DriveManager.OnDriveReadyListener driveCallback = new DriveManager.OnDriveReadyListener() {
        @Override
        public void onReady(Boolean isReady) {
            if (isReady) {
                showLoginDialog();
            }
        }
    };

    public void showLoginDialog() {
        if (loginDialog == null) {

            loginDialog = new DrivePickerFragment();
            loginDialog.setListener(loginDialogListener);
        }

        // Skips showing if the fragment is already attached, which avoids a second add, or if
        // state has been saved, since a fragment transaction would then throw.
        if (!loginDialog.isAdded() && !getSupportFragmentManager().isStateSaved()) {
            loginDialog.show(getSupportFragmentManager(), loginDialog.getTag());
        }
    }

    public void dismissLoginDialog() {
        if (loginDialog != null && loginDialog.isVisible()) {
            loginDialog.fetchDriveProjects();
        }
    }

    public DrivePickerFragment.PickerListener loginDialogListener = new DrivePickerFragment.PickerListener() {
        @Override
        public void onResult(boolean success) {
            if (loginDialog != null && loginDialog.isAdded()) {
                // Cancelable follows the last result, so after a failure the user can't dismiss
                // the picker by back press or an outside touch.
                loginDialog.setCancelable(success);
            }
        }

        @Override
        public void onDismissed() {
            // Reloads the list once the picker closes.
            reloadProjects();
        }
    };



    /**   project operation  **/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked without regard to requestCode, so any started activity that returns this result
        // code triggers the toast and the reload.
        if (resultCode == 60003) {
            Toaster.show(this,
                    R.string.launcher_draft_project_saved);
            reloadProjects();
        }
        // drive signin in activity result
        if (requestCode == 1001 && resultCode == RESULT_OK) {

            // driveManager is set only by connectDrive, so if it is missing it is fetched and
            // bound to this activity before the result is handed over.
            if (driveManager == null) {
                driveManager = DriveManager.getInstance();
                driveManager.setActivity(this);
            }
            driveManager.handleSignInResult(data);
        }
    }

    @Override
    public void onCreateProject(String name, AspectRatio ratioType) {
        this.projectName = name;
        this.aspectRatioType = ratioType;

        // null opens the picker without jumping to a particular media item.
        openMediaPicker(null);
    }

    @Override
    public void onUpdate() {
        Toaster.show(this,
                R.string.launcher_draft_project_saved);
        reloadProjects();
    }

    public final void reloadProjects() {
        // There is no adapter until storage permission is granted, and pull-to-refresh stays
        // disabled until then as well.
        if (adapter == null) {
            return;
        }
        adapter.reloadProjects(new Callback<Void, ProjectError>() {
            @Override
            public void onSuccess(Void data) {
                finishRefresh();
            }

            @Override
            public void onFailure(ProjectError error) {
                finishRefresh();
            }

            // Shared by both outcomes, so the spinner always stops and the hint matches whatever
            // the adapter now holds.
            public final void finishRefresh() {
                refreshLayout.setRefreshing(false);
                refreshHintVisibility();
            }
        });
    }

    /**
     * Passes the pending name and the aspect ratio as JSON to the media picker, then finishes, so
     * this list is no longer on the back stack.
     */
    public final void openMediaPicker(MediaItemInfo mediaToNavigate) {
        Intent intent = new Intent(getApplicationContext(), MediaPickerActivity.class);

        intent.putExtra("mediapicker.Show_Storyboard", true);

        if (mediaToNavigate != null) {
            intent.putExtra("mediapicker.Navigate_to_media_item", mediaToNavigate);
        }
        intent.putExtra("mediapicker.Project_aspect_ratio", this.aspectRatioType.toJson());
        intent.putExtra("mediapicker.Project_name", this.projectName);

        startActivity(intent);
        finish();
    }

    public final void checkBackupSupport() {
        // The Drive button keeps its layout-default visibility unless remote config enables
        // project backup.
        if (RemoteConfig.getBoolean(RemoteConfigKey.SUPPORT_PROJECT_BACKUP)) {
            findViewById(R.id.btnGoogleDrive).setVisibility(View.VISIBLE);
        }
    }



    /**   premium item click  **/

    public ProjectListAdapter.HolderSelectListener
            premiumItemListener = new ProjectListAdapter.HolderSelectListener() {


        // Each tap builds a new dialog whose listeners capture the tapped holder, so every action
        // applies to that project.
        @Override
        public void onHolderSelected(ProjectViewHolder2 holder) {
            PremiumItemListDialog itemListDialog = new PremiumItemListDialog();
            itemListDialog.setListener(new InAppPurchaseLiteDialog.RejectListener() {
                @Override
                public void onRejected() {
                }

                @Override
                public void onError(int code) {
                    // Only code 2 leads to sharing; any other code is ignored.
                    if (code == 2) {
                        logAndShare();
                    }
                }

                @Override
                public void onCancel2() {
                    InAppPurchaseCallbacks.onStart(this);
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onRetry() {
                    InAppPurchaseCallbacks.onCancel(this);
                }

                @Override
                public void onDismiss2() {
                    logAndShare();
                }

                @Override
                public void onRestoreStart() {
                    InAppPurchaseCallbacks.onRestore(this);
                }

                // Logs the purchase-page event and then shares the holder's project; it is reached
                // from onError with code 2 and from onDismiss2.
                public final void logAndShare() {
                    FlurryAgentUtils.logIapPurchasePage(23);
                    holder.shareProject();
                }
            });
            // Each feature opens the matching editor on the tapped project; the boolean picks
            // between paired entries: videos (true) or photos (false) for stock and Getty, and
            // openMgt (true) or openMotionTitles (false).
            itemListDialog.setActionListener(new PremiumItemListDialog.PremiumFeatureListener() {
                @Override
                public void openStockMusic() {
                    holder.openShutterstockAudioEditor();
                }

                @Override
                public void openStockVideos() {
                    holder.openShutterstockEditor(true);
                }

                @Override
                public void openStockPhotos() {
                    holder.openShutterstockEditor(false);
                }

                @Override
                public void openGettyVideos() {
                    holder.openGettyEditor(true);
                }

                @Override
                public void openGettyPhotos() {
                    holder.openGettyEditor(false);
                }

                @Override
                public void openMgt() {
                    holder.openMgtEditor(true);
                }

                @Override
                public void openMotionTitles() {
                    holder.openMgtEditor(false);
                }

                @Override
                public void openVideoEffects() {
                    holder.openVideoEffectEditor();
                }

                @Override
                public void openTransitions() {
                    holder.openTransitionEditor();
                }

                @Override
                public void openStabilizer() {
                    holder.openStabilizerEditor();
                }

                @Override
                public void openFitFill() {
                    holder.openInstafillEditor();
                }
            });
            itemListDialog.show(getSupportFragmentManager(), "PremiumItemListDialog");
        }
    };



    /**   storage permission  **/

    public final void requestStoragePermission() {
        // Kept off until the grant, because reloadProjects has no adapter to reload before then.
        refreshLayout.setEnabled(false);

        PermissionHelper.requestPermission(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                refreshLayout.setEnabled(true);
                // The only place the list and its adapter are created.
                initRecyclerView();
            }

            @Override
            public void onDenied(boolean canRequestAgain) {
                showPermissionWarning(); // permission unavailable
                // Passes canRequestAgain on to the shared handler in the base activity after the
                // warning is shown.
                onStoragePermissionResult(canRequestAgain);
            }
        }, PermissionType.STORAGE);
    }
}
