/*
 * Shows a saved project in a full-screen player. onCreate inflates the layout and calls
 * loadProject, which reads a ProjectSummary from the launching intent and loads the project while
 * a waiting dialog is up. On success it saves the project and only then puts a PreviewFragment
 * into the player frame. That fragment reads the project back through getMovieEdit. onClose, or
 * cancelling the dialog, finishes the activity, and onDestroy saves the project once more.
 */
package com.en.creative.video.editing.page.player;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.preview.PreviewFragment;

import app.dialog.WaitingDialog;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectResultCallback;
import app.project.ProjectSummary;
import app.timeline.Project;
import app.dialog.AlertDialogs;
import app.ui.base.PurchaseActivity;

import java.io.File;

public class MoviePlayerActivity extends PurchaseActivity implements PreviewFragment.MovieEditHost {

    public static final String TAG = MoviePlayerActivity.class.getSimpleName();


    /**
     * Stays null until the load callback succeeds, so getMovieEdit and the save in onDestroy can
     * both see null if loading failed or was cancelled.
     */
    public Project project;
    public WaitingDialog loadingDialog = null;
    /**
     * Stops showPreviewFragment from adding a second fragment; it is set before the transaction
     * and cleared only in onClose.
     */
    public boolean isPreviewShown = false;



    @Override
    public Project getMovieEdit() {
        return project;
    }

    @Override
    public void onClose() {
        isPreviewShown = false;
        finish();
    }

    /**
     * With no summary extra the activity finishes at once. The optional deep-link folder becomes
     * an alternate root directory, and is null when the extra is absent.
     */
    public final void loadProject() {
        ProjectSummary projectSummary = getIntent().getParcelableExtra("intent.project_info");
        if (projectSummary == null) {
            finish();
            return;
        }

        String deepLinkFolder = getIntent().getStringExtra("intent.deeplink_folder");
        File alternateRoot = deepLinkFolder != null ? new File(deepLinkFolder) : null;
        setLoading(true);
        // The callback is built with the activity's handler, so onResult and onFailure arrive
        // through it.
        ProjectManager.loadProject(projectSummary, alternateRoot, true, new ProjectResultCallback<Project, ProjectError>(getHandler()) {
            @Override
            public void onResult(Project result) {
                setLoading(false);

                project = result;
                // The preview appears only after the asynchronous save reports completion, not
                // directly when the load returns.
                saveModelAsync(project, true,

                        () -> onReady());
            }

            private void onReady() {
                showPreviewFragment();
            }

            @Override
            public void onFailure(ProjectError error) {
                setLoading(false);

                // Three known errors get their own messages, and every other error falls back to a
                // message built from the summary's file.
                if (ProjectError.PROJECT_CLIP_MISSING == error) {
                    AlertDialogs.showMessageDialog(MoviePlayerActivity.this, getString(R.string.project_loaded_clip_missing));
                } else if (ProjectError.PROJECT_CLIPS_MISSING == error) {
                    AlertDialogs.showMessageDialog(MoviePlayerActivity.this, getString(R.string.project_loaded_clips_missing));
                } else if (ProjectError.APP_OUT_OF_DATE == error) {
                    AlertDialogs.showMessageDialog(MoviePlayerActivity.this, getString(R.string.project_load_fail_new_version));
                } else {
                    AlertDialogs.showMessageDialog(MoviePlayerActivity.this, getString(R.string.project_file_gone, projectSummary.file));
                }
            }
        });
    }

    /**
     * Passing true builds a dialog only if none is open, so repeated calls do not stack dialogs.
     * It appears after a 200 ms delay, and cancelling it finishes the activity. Passing false
     * dismisses it and clears the field, so the next true builds a fresh one.
     */
    public final void setLoading(boolean loading) {
        if (loading) {
            if (loadingDialog == null) {
                loadingDialog = new WaitingDialog.Builder(this)
                        .setDelay(200L)
                        .setCancelable(true)
                        .setCancelListener(new WaitingDialog.CancelListener() {
                            @Override
                            public void onCancel(WaitingDialog dialog) {
                                finish();
                            }
                        })
                        .show2();
            }
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_movie_player);
        setupViews();
        loadProject();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveModel(project, false);
    }

    public final void setupViews() {
    }


    /**
     * Returns without doing anything when isInteractive reports false. Otherwise the flag limits
     * it to a single replace into playerPreviewFrame, and the fragment gets a full-screen flag in
     * its arguments.
     */
    public final void showPreviewFragment() {
        if (!isInteractive()) {
            return;
        }
        if (!isPreviewShown) {
            isPreviewShown = true;
            Fragment f = new PreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("Full_Screen_Player", true);
            f.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.playerPreviewFrame, f);
            fragmentTransaction.commit();
        }
    }
}
