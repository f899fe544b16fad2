/*
 * Full-screen dialog that hosts a MediaPickerFragment in its singlePicker container, passes on its
 * own arguments, and offers the back key to that fragment. It works like AudioPickerDialog except
 * for how back is decided.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.en.creative.video.editing.R;

import app.dialog.BaseDialogFragment;
import app.media.picker.MediaPickerFragment;

public class MediaPickerDialog extends BaseDialogFragment {

    public MediaPickerDialog() {
        setStyle(2, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored dialog dismisses itself rather than adding a picker, so the picker is created
        // only on a fresh open.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        } else {
            addSinglePicker();
        }
    }

    @Override
    public boolean isBackHandled() {
        MediaPickerFragment picker = getSinglePicker();
        // Back counts as handled only when a picker is attached and its onNavigateUp returns true;
        // otherwise this returns false.
        return picker != null && picker.onNavigateUp();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_single_picker;
    }

    public final MediaPickerFragment getSinglePicker() {
        // Null until the commit in addSinglePicker has been applied.
        return (MediaPickerFragment) getChildFragmentManager().findFragmentById(R.id.singlePicker);
    }

    public final void addSinglePicker() {
        Fragment picker = new MediaPickerFragment();
        picker.setArguments(getArguments());

        getChildFragmentManager().beginTransaction().replace(R.id.singlePicker, picker).commit();
    }
}
