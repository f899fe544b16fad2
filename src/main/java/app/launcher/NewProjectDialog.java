/*
 * Builds the new-project dialog's content: a name field prefilled from a prefix and the current
 * date, capped at 50 characters, and four aspect-ratio buttons. Tapping a button creates the
 * project with the typed name and that button's ratio through the owner activity, when it
 * implements ProjectCreateListener, then closes the dialog.
 */
package app.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.AlertDialogs;
import app.movie.controller.AspectRatio;
import app.project.ProjectManager;

public class NewProjectDialog implements AlertDialogs.LayoutCallback {

    public ProjectCreateListener listener;
    public final int maxNameLength = 50;
    public TextView projectNameView;

    @Override public void onViewReady(View view, AlertDialog dialog) {
        // The listener is resolved before the buttons are wired, so it is set before any button
        // can be clicked; it stays null when the owner activity is missing or does not implement
        // the interface.
        attachOwnerActivity(dialog);
        setupViews(view, dialog);
    }

    @Override public int getLayoutRes() {
        return R.layout.layout_new_project_dialog;
    }

    public final void attachOwnerActivity(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Activity activity = dialog.getOwnerActivity();
        if (activity instanceof ProjectCreateListener) {
            listener = (ProjectCreateListener) activity;
        }
    }

    public final void setupViews(View view, final AlertDialog dialog) {
        String defaultName = App.getStringRes(R.string.project_prefix) + ProjectManager.currentDateString();
        projectNameView = view.findViewById(R.id.projectName);
        projectNameView.setText(defaultName);

        TextInputLayout inputLayout = view.findViewById(R.id.textInputLayout);
        inputLayout.setCounterEnabled(true);
        inputLayout.setCounterMaxLength(maxNameLength);
        // The counter only shows the limit; the length filter is what stops input past 50
        // characters.
        projectNameView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxNameLength) });

        int[] ids = new int[] { R.id.project_16_9, R.id.project_9_16, R.id.project_1_1, R.id.project_4_5 };
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(v -> onProjectTypeClick(dialog, v));
        }
    }

    private void onProjectTypeClick(AlertDialog dialog, View eventView) {
        createProject(eventView, dialog);
    }

    public final void createProject(View eventView, AlertDialog dialog) {
        String projectName = projectNameView.getText().toString();
        // An empty name leaves the dialog open and creates nothing.
        if (TextUtils.isEmpty(projectName)) {
            return;
        }

        int id = eventView.getId();
        // Any id other than the three listed maps to 16:9, which covers the project_16_9 button.
        AspectRatio ratio = id == R.id.project_9_16 ? AspectRatio.NINE_SIXTEEN
                : id == R.id.project_1_1 ? AspectRatio.SQUARE
                : id == R.id.project_4_5 ? AspectRatio.FOUR_FIVE
                : AspectRatio.SIXTEEN_NINE;
        // Without a listener the dialog still dismisses, so the choice is dropped.
        if (listener != null) {
            listener.onCreateProject(projectName, ratio);
        }
        dialog.dismiss();
    }

    public interface ProjectCreateListener {
        void onCreateProject(String name, AspectRatio ratio);
    }
}
