/*
 * Feedback form where the user writes a message, enters an email and attaches images. Attachments
 * live in two index-aligned lists, snapshotUris and snapshotPaths, which are saved in
 * onSaveInstanceState and rebuilt in onCreate, with media-store URIs cached again as PNG files.
 * Picking an image runs requestImagePick, then the permission callback, the chooser and
 * onActivityResult, which appends to both lists and calls addImageItem to show a sized thumbnail
 * with a delete button. submitFeedback checks the text and email, then passes everything to
 * PreviewFeedbackActivity.
 */
package com.en.creative.video.editing.page.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;
import app.dialog.AlertDialogs;
import app.music.MediaItemInfo;
import app.gallery.source.LegacyImageStoreLoader;
import app.ui.base.BaseActivity;
import app.feedback.FeedbackHelper;
import app.feedback.MediaCache;
import app.audio.recorder.FileUtils;
import app.audio.recorder.Toaster;
import app.audio.recorder.permission.PermissionCallback;
import app.audio.recorder.permission.PermissionHelper;
import app.audio.recorder.permission.PermissionType;
import app.image.BitmapProcessor;

import java.util.ArrayList;

public class EditFeedbackActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to tell image picks from other results.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 11111;

    public TextView contentText;
    public TextView emailText;

    public ViewGroup imagesContainer;
    public View addImageButton;

    /**
     * Entry i of snapshotPaths is the local file for entry i of snapshotUris; both lists are
     * appended together and trimmed together.
     */
    public ArrayList<Uri> snapshotUris = new ArrayList<Uri>();
    public ArrayList<String> snapshotPaths = new ArrayList<String>();

    /**
     * Created fresh on each onCreate; submitFeedback fills only its note.
     */
    public FeedbackHelper.FeedbackPayload feedbackConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_feedback);
        setupToolbar(R.string.activity_setting_title_send_feedback);

        // Find UI elements
        contentText = (TextView) findViewById(R.id.feedback_content);
        emailText = (TextView) findViewById(R.id.feedback_email);

        imagesContainer = (ViewGroup) findViewById(R.id.feedback_images);

        addImageButton = findViewById(R.id.feedback_add_image);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImagePick();
            }
        });

        // The key exists only if at least one attachment was saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("FEEDBACK_SNAPSHOT_LIST")) {
                snapshotUris = savedInstanceState.getParcelableArrayList("FEEDBACK_SNAPSHOT_LIST");
                snapshotPaths = savedInstanceState.getStringArrayList("FEEDBACK_SNAPSHOT_PATH");

                if (snapshotUris != null) {
                    for (int i = 0, count = snapshotUris.size(); i < count; i++) {
                        Uri uri = snapshotUris.get(i);
                        // Relies on the saved path list having the same length as the URI list,
                        // since both are stored together.
                        String path = snapshotPaths.get(i);

                        if (FileUtils.isMediaUri(uri)) {
                            // Before adding, we should resolve the material's local path.
                            path = resolveFilePath(uri);
                            // The newly written cache path replaces the saved one, so the preview
                            // receives this file.
                            snapshotPaths.set(i, path);
                        }

                        addImageItem(uri, path);
                    }
                }
            }
        }

        feedbackConfig = new FeedbackHelper.FeedbackPayload();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears focus each time the screen returns so neither text field starts focused.
        contentText.clearFocus();
        emailText.clearFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // With no attachments nothing is stored, so the restore branch in onCreate is skipped and
        // the empty default lists stay.
        if (snapshotUris.size() > 0) {
            outState.putParcelableArrayList("FEEDBACK_SNAPSHOT_LIST", snapshotUris);
            outState.putStringArrayList("FEEDBACK_SNAPSHOT_PATH", snapshotPaths);
        }
    }

    @Override
    public void onDestroy() {
        // Clear our application cache for posting feedback.
        MediaCache.scanCacheFolder(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_draft, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == R.id.feedbackMenuOk) {
            submitFeedback();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // If the selection didn't change, don't do anything.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            // A result without data gives a null URI, and the path derived from it is then tested
            // by isMissingFile.
            Uri selectedImageUri = (resultData == null || resultData.getData() == null) ? null : resultData.getData();
            // Media-store URIs are copied into the cache as PNG through resolveFilePath; other
            // URIs are mapped straight to a file path.
            String selectedImagePath = FileUtils.isMediaUri(selectedImageUri) ? resolveFilePath(selectedImageUri) : FileUtils.getPathFromUri(getApplicationContext(), selectedImageUri);

            // A rejected pick is never added to the lists or the container.
            if (FeedbackHelper.isMissingFile(selectedImagePath)) {
                Toaster.show(this, R.string.media_not_found);
                return;
            }

            snapshotUris.add(selectedImageUri);
            snapshotPaths.add(selectedImagePath);

            addImageItem(selectedImageUri, selectedImagePath);
        }
    }

    @Override
    public void onBackPressed() {
        // If user has done anything, such as input content or select images, show leave dialog for double-check.
        boolean containsUnsavedData = imagesContainer.getChildCount() > 0 || contentText.getText().length() > 0 || emailText.getText().length() > 0;
        if (containsUnsavedData) {
            new AlertDialogs.MessageDialogBuilder(this, getString(R.string.feedback_leave))
                    .setPositiveAction(new Runnable() {
                        @Override
                        public void run() {
                            // Calls the superclass directly so this override, and its dialog, is
                            // not entered again.
                            EditFeedbackActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeText(getString(R.string.cancel))
                    .showOnUiThread();
        } else {
            super.onBackPressed();
        }
    }

    public final String resolveFilePath(Uri uri) {
        // Before adding, we should resolve the material's local path.
        return MediaCache.cacheUriAsPng(this, uri);
    }

    public final void submitFeedback() {
        final String content = contentText.getText().toString();
        // The content is checked before the email, and each failure toasts and returns, so only
        // one message shows at a time.
        if (content.isEmpty()) {
            Toaster.show(this, R.string.feedback_missing_content);
            return;
        }

        final String email = emailText.getText().toString();
        // An empty email is rejected and so is any text that fails the platform email pattern.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toaster.show(this, R.string.feedback_missing_email);
            return;
        }

        // The written text travels in the payload's note, which the sender posts as the question.
        feedbackConfig.note = content;
        // Show the preview before posting.
        Intent intent = new Intent(getApplicationContext(), PreviewFeedbackActivity.class);
        intent.putExtra("FEEDBACK_EMAIL", email);
        intent.putExtra("FEEDBACK_CONTENT", content);
        intent.putExtra("FEEDBACK_CONFIG", feedbackConfig);
        intent.putParcelableArrayListExtra("FEEDBACK_SNAPSHOTS", snapshotUris);
        intent.putStringArrayListExtra("FEEDBACK_SNAPSHOT_PATHS", snapshotPaths);

        // Started without a result, so this form stays in the back stack behind the preview.
        startActivity(intent);
    }

    public final void addImageItem(final Uri uri, final String path) {
        final View itemView = getLayoutInflater().inflate(R.layout.material_feedback_image_item, imagesContainer, false);
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.feedback_image_item);
        // The frame size is set before the view is added, so the container lays it out at its
        // final size at once.
        sizeImageItem(itemView, uri, path);

        itemView.findViewById(R.id.feedback_delete_image_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by value, the first equal entry in each list, not by position.
                snapshotUris.remove(uri);
                snapshotPaths.remove(path);

                imagesContainer.removeView(itemView);
            }
        });

        // Glide loads the thumbnail asynchronously, shows the placeholder until it decodes and
        // scales it to fit the frame.
        Glide.with(getApplicationContext())
                .load(uri)
                .placeholder(R.drawable.btn_add_screenshot_n)
                .fitCenter()
                .into(imageView);

        imagesContainer.addView(itemView);
    }

    public final void sizeImageItem(View view, Uri uri, String path) {
        // The image frame is 80% of the screen width, so a 1080px screen gives 864px.
        int parentWidth = (BaseActivity.getScreenWidth() * 8) / 10;
        int imageWidth = 0;
        int imageHeight = 0;

        LegacyImageStoreLoader mediaModel = new LegacyImageStoreLoader(this.getApplicationContext());
        MediaItemInfo mediaItemInfo = mediaModel.loadFirstImage(path);
        boolean hasResolutionInfo = false;
        // Dimensions from the image loader are used only when both are non-zero.
        if (mediaItemInfo != null &&
                (mediaItemInfo.getWidth() != 0 && mediaItemInfo.getHeight() != 0)){
            hasResolutionInfo = true;
        }

        if (hasResolutionInfo){
            imageWidth = mediaItemInfo.getWidth();
            imageHeight = mediaItemInfo.getHeight();
            int rotation = mediaItemInfo.getRotation();
            // A 90 or 270 degree rotation swaps width and height so the frame follows the image as
            // displayed.
            if (rotation == 90 || rotation == 270) {
                imageWidth = mediaItemInfo.getHeight();
                imageHeight = mediaItemInfo.getWidth();
            }
        } else {
            BitmapProcessor bitmapLoader = new BitmapProcessor();
            // Otherwise the size comes from the BitmapFactory.Options that decodeFileBounds
            // returns for the file.
            BitmapFactory.Options fileInfo = bitmapLoader.decodeFileBounds(path);
            imageWidth = fileInfo.outWidth;
            imageHeight = fileInfo.outHeight;
        }

        // Twice the t18dp dimension, added to both the frame width and height.
        int hintPadding = (int) App.getAppResources().getDimension(R.dimen.t18dp) * 2;
        // Keeps the aspect ratio at the frame width: a 1920x1080 image in an 864px frame gets 864
        // * 1080 / 1920 = 486px, plus the padding.
        int heightWithTransform = Math.round((parentWidth * 1.0f * imageHeight / imageWidth)) + hintPadding;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(parentWidth + hintPadding, heightWithTransform);
        view.setLayoutParams(layoutParams);
    }

    public final void requestImagePick() {
        // The picker opens only from onGranted; on denial the flag goes to
        // onStoragePermissionResult.
        PermissionHelper.request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // Asks for any openable image through a chooser, so the returned URI can be read
                // as a stream.
                galleryIntent = Intent.createChooser(galleryIntent, getString(R.string.feedback_add_image));

                try {
                    startActivityForResult(galleryIntent, REQUEST_CODE_PICK_IMAGE);
                } catch (ActivityNotFoundException ex) {
                    // Reached when no installed app can handle the chooser intent.
                    Toaster.showText(EditFeedbackActivity.this, "R&D: No gallery activity found.");
                }
            }

            @Override
            public void onDenied(boolean permissionGranted) {
                onStoragePermissionResult(permissionGranted);
            }
        }, PermissionType.STORAGE);
    }

}
