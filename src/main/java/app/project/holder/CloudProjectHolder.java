/*
 * Makes a project row's anchor open a cloud-drive picker dialog instead of the editor. When
 * DriveManager already has a drive, a click shows the picker directly. Otherwise the click asks
 * the host BaseActivity for a login dialog, whose confirmation runs startSignIn, and the ready
 * callback then shows the picker once sign-in succeeds. The picker fragment is created lazily and
 * reused. signInShown stays true from show until the picker reports dismissal, so repeated clicks
 * or callbacks open it at most once at a time.
 */
package app.project.holder;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.drive.DriveManager;
import app.drive.DrivePickerFragment;
import app.ui.base.BaseActivity;

public class CloudProjectHolder extends EditorProjectHolder {
    public DriveManager driveManager;
    /**
     * Set just before show and cleared only by the picker's onDismissed, so it spans the whole
     * time the picker is on screen.
     */
    public boolean signInShown = false;
    public DrivePickerFragment signInDialog;

    public CloudProjectHolder(Activity context, View clickableSelf, ProjectHost delegate) {
        super(context, clickableSelf, delegate);
    }

    /**
     * The flag from onResult becomes the picker's cancelable state, applied only while the
     * fragment is attached; onDismissed clears signInShown so a later click can show the picker
     * again.
     */
    public DrivePickerFragment.PickerListener signInListener = new DrivePickerFragment.PickerListener() {
        public void onResult(boolean state) {
            if (signInDialog != null && signInDialog.isAdded()) {
                signInDialog.setCancelable(state);
            }
        }

        public void onDismissed() {
            signInShown = false;
        }
    };

    public DriveManager.OnDriveReadyListener signInCallback = new DriveManager.OnDriveReadyListener() {
        // Only a successful sign-in shows the picker; false leaves the row unchanged.
        public void onReady(Boolean success) {
            if (success) {
                CloudProjectHolder.this.showSignInDialogIfNeeded();
            }

        }
    };

    public void bindStorageClick() {
        if (this.views.anchorView == null) {
            return;
        }
        this.views.anchorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ProjectViewHolder2.ClickThrottle.isRapidClick(3)) {
                    return;
                }

                // A non-null drive means sign-in already happened, so the picker opens without
                // another login.
                if (DriveManager.getDrive() != null) {
                    CloudProjectHolder.this.showSignInDialogIfNeeded();
                } else {
                    // Without a BaseActivity host there is no login dialog, and the click does
                    // nothing.
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showGoogleLoginDialog(new Runnable() {
                            public void run() {
                                beginSignIn();
                            }

                            private void beginSignIn() {
                                CloudProjectHolder.this.startSignIn();
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * The shared DriveManager must know the activity and this holder's ready listener before
     * signIn starts, so that the outcome reaches signInCallback.
     */
    public void startSignIn() {
        this.driveManager = DriveManager.getInstance();
        this.driveManager.setActivity(this.activity);
        this.driveManager.setReadyListener(this.signInCallback);
        this.driveManager.signIn();
    }

    public final void showSignInDialogIfNeeded() {
        // Created on first need and then kept, so its listener is attached only once.
        if (this.signInDialog == null) {
            this.signInDialog = new DrivePickerFragment();
            this.signInDialog.setListener(this.signInListener);
        }

        if (!this.signInDialog.isAdded()) {
            // isAdded() is still false between show() and the commit attaching the fragment;
            // signInShown covers that gap so a second call cannot show the picker twice.
            if (this.signInShown) {
                return;
            }
            this.signInShown = true;
            if (activity instanceof FragmentActivity) {
                this.signInDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), this.signInDialog.getTag());
            }

        }
    }

}
