/*
 * Lets the user choose where output is stored: the EXTERNAL_MOVIES location, or a folder on a
 * mounted card picked through the system document-tree picker. The local button writes that path
 * to ProduceSettings and closes. The card button requests storage permission and opens the picker.
 * A valid, unrestricted folder then gets a persistable read/write grant, and its URI and path are
 * recorded as the current and historical secondary storage before the settings are applied and the
 * screen closes.
 */
package com.en.creative.video.editing.page.setting;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.ui.base.PurchaseActivity;
import app.core.editor.ui.StorageLocation;
import app.export.settings.ProduceSettings;
import app.audio.recorder.Toaster;
import app.audio.recorder.permission.PermissionCallback;
import app.audio.recorder.permission.PermissionHelper;
import app.audio.recorder.permission.PermissionType;

public class LocationSettingActivity extends PurchaseActivity {

    public static final String
            TAG = LocationSettingActivity.class.getSimpleName();



    /**   lifecycle  **/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_setting);

        setupToolbar(R.string.setting_location_top_bar_title);
        setupLocationButtons();
    }



    /**   view  **/

    public final void setupLocationButtons() {
        View internalBtn = findViewById(R.id.btn_location_local);
        View externalBtn = findViewById(R.id.btn_location_sd_card);

        internalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This choice needs no permission or picker; the screen closes right after saving.
                new ProduceSettings().storage.set(StorageLocation.EXTERNAL_MOVIES.getPath());
                finish();
            }
        });
        externalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.requestPermission(LocationSettingActivity.this, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        showStoragePicker();
                    }

                    @Override
                    public void onDenied(boolean canRequestAgain) {
                        onStoragePermissionResult(canRequestAgain);
                    }
                }, PermissionType.STORAGE);
            }
        });

        // When the card isn't mounted, the card button and its title are disabled; the title may
        // be missing from the layout, hence the null check.
        if (!StorageLocation.MEDIA_MOUNTED.equals(StorageLocation.EXTERNAL_MOUNTED.getState())) {
            externalBtn.setEnabled(false);

            View titleView = findViewById(R.id.title_location_sd_card);
            if (titleView != null) titleView.setEnabled(false);
        }

    }



    /**   external card  **/

    private void showStoragePicker() {
        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Requests a grant that can be made persistable, which onActivityResult then takes with
        // takePersistableUriPermission.
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        // 610 matches the request-code check in onActivityResult.
        startActivityForResult(intent, 610);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 610) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();

                // A folder is accepted only if it is a valid document URI and not restricted;
                // otherwise an error toast is shown and the screen stays open.
                boolean isValidUri = StorageLocation.isValidDocumentUri(uri);
                boolean isRestrictedUri = StorageLocation.isRestrictedUri(uri);

                if (isValidUri && !isRestrictedUri) {

                    if (uri != null) {

                        try {

                            final Uri docUri = uri;
                            final ContentResolver resolver = App.getAppContext().getContentResolver();
                            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                            // Keeps read and write access to the folder after restarts; if this
                            // throws, the catch skips every settings write below, but the screen
                            // still finishes.
                            resolver.takePersistableUriPermission(docUri, takeFlags);


                            ProduceSettings settings = new ProduceSettings();
                            settings.secondaryExternalUri.set(docUri.toString());

                            String path = StorageLocation.getPathFromUri(docUri);
                            settings.secondaryExternalPath.set(path);

                            settings.storage.set(StorageLocation.EXTERNAL_MOUNTED.getPath());

                            String historicalPath = settings.secondaryExternalHistoricalPath.get();
                            // The historical lists hold '|'-separated URIs and paths in parallel.
                            // A folder is appended only when containsPath reports its path as
                            // unknown, and the separator is left out for the first entry: a
                            // history of "a" plus the new path "b" becomes "a|b".
                            if (!StorageLocation.containsPath(path)) {
                                if (!historicalPath.isEmpty()) {
                                    settings.secondaryExternalHistoricalUri.append("|");
                                    settings.secondaryExternalHistoricalPath.append("|");
                                }
                                settings.secondaryExternalHistoricalUri.append(docUri.toString());
                                settings.secondaryExternalHistoricalPath.append(path);
                            }

                            // Runs last, after every setting above has been written.
                            StorageLocation.applyStorageSettings();
                        }
                        catch (Exception e) {
                            Log.e(TAG, "take persistable uri permission failed: " + e.toString());
                        }
                    }

                    finish();
                } else {
                    Toaster.showText(this, getResources().getString(R.string.setting_location_external_output_path_error));
                }
            }
        }
    }
}
