/*
 * Full-screen dialog that hosts an AudioPickerFragment in its singlePicker container and sends the
 * back key to it. The fragment is created only on a fresh start and receives the dialog's own
 * arguments. Whenever back is pressed, the fragment is looked up again by container id.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.en.creative.video.editing.R;

import app.dialog.BaseDialogFragment;

public class AudioPickerDialog extends BaseDialogFragment {

    public AudioPickerDialog() {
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
        // A dialog rebuilt from saved state dismisses itself instead of adding another picker, so
        // the picker is added only when the dialog opens fresh.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        } else {
            addAudioPicker();
        }
    }

    @Override
    public boolean isBackHandled() {
        // Back counts as handled whenever the picker is attached, after the picker is told about
        // it; this returns false only while no fragment is in the container.
        AudioPickerFragment audioPicker = getAudioPickerFragment();
        if (audioPicker != null) {
            audioPicker.notifyTabBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_single_picker;
    }

    public final AudioPickerFragment getAudioPickerFragment() {
        // Returns null until the commit from addAudioPicker has been applied, because commit() is
        // carried out later rather than at once.
        return (AudioPickerFragment) getChildFragmentManager().findFragmentById(R.id.singlePicker);
    }

    public final void addAudioPicker() {
        Fragment picker = new AudioPickerFragment();
        picker.setArguments(getArguments());

        // replace() keeps at most one fragment in the container.
        getChildFragmentManager().beginTransaction().replace(R.id.singlePicker, picker).commit();
    }
}
