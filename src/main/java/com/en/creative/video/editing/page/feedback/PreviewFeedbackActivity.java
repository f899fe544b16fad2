/*
 * Shows a read-only preview of a feedback report handed over in the launching Intent (text, email,
 * device details and snapshot thumbnails) and uploads it when the send menu item is chosen.
 * onCreate builds a FeedbackReport from the extras and fills the views. Sending runs
 * SendFeedbackTask, which gathers snapshot and device-log attachments off the UI thread, enforces
 * a 5 MB total, builds a multipart form from the report and posts it with retries. The task
 * reaches the activity's state and dialogs only through the static helpers. A progress dialog
 * brackets the work, and error text goes to a dialog that opens settings when closed.
 */
package com.en.creative.video.editing.page.feedback;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.setting.SettingActivity;

import app.dialog.AlertDialogs;
import com.en.creative.video.editing.glide.GlideApp;
import app.music.MediaItemInfo;
import app.gallery.source.LegacyImageStoreLoader;
import app.ui.base.BaseActivity;
import app.feedback.DeviceInfoLogger;
import app.feedback.FeedbackHelper;
import app.feedback.FormRequest;
import app.feedback.HttpSender;
import app.feedback.ImageUtils;
import app.feedback.MediaCache;
import app.audio.recorder.FileUtils;
import app.image.BitmapProcessor;

import java.io.File;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PreviewFeedbackActivity extends BaseActivity {
    public ProgressDialog progressDialog;
    public ViewGroup imagesPreviewContainer;
    public FeedbackHelper.FeedbackPayload feedbackConfig;
    /**
     * The report that is uploaded; sendFeedback passes this same object to the task, whose
     * collectAttachments rebuilds its attachment list on every send.
     */
    public FeedbackHelper.FeedbackReport feedbackData;

    public TextView contentText;
    public TextView appVersionText;
    public TextView deviceModelText;
    public TextView osVersionText;
    public TextView sendTimeText;
    public TextView emailText;

    /**
     * Starts as an empty list so getSnapshotUris has a list when no snapshot extras arrive;
     * onCreate may replace it with the Intent's list, which can be null.
     */
    public ArrayList<Uri> snapshotUris = new ArrayList<>();
    public ArrayList<String> snapshotPaths = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_feedback);
        setupToolbar(R.string.feedback_preview);

        Intent intent = getIntent();
        feedbackConfig = intent.getParcelableExtra("FEEDBACK_CONFIG");
        // Set preview Content
        String content = "";
        String email = "";
        contentText = (TextView) findViewById(R.id.feedback_send_content);
        if (intent.hasExtra("FEEDBACK_CONTENT")) {
            content = intent.getStringExtra("FEEDBACK_CONTENT");
            contentText.setText(content);
        }
        emailText = (TextView) findViewById(R.id.feedback_send_email);
        if (intent.hasExtra("FEEDBACK_EMAIL")) {
            email = intent.getStringExtra("FEEDBACK_EMAIL");
            emailText.setText(email);
        }
        // Built after both text extras are read, so the report carries exactly what the preview
        // shows.
        feedbackData = new FeedbackHelper.FeedbackReport(feedbackConfig, content, email,
                BaseActivity.getScreenWidth(), BaseActivity.getScreenHeight());

        // Set preview Debug Info
        appVersionText = (TextView) findViewById(R.id.feedback_app_version);
        // The shown app version is a fixed literal; the value sent to the server comes from the
        // payload's appVersion in buildRequest.
        appVersionText.setText("6.19.1");
        deviceModelText = (TextView) findViewById(R.id.feedback_device_model);
        deviceModelText.setText(Build.MODEL);
        osVersionText = (TextView) findViewById(R.id.feedback_os_version);
        osVersionText.setText(Build.VERSION.RELEASE);
        sendTimeText = (TextView) findViewById(R.id.feedback_send_time);
        // The send time is captured when the preview opens and is only displayed; it is not added
        // to the report.
        String sendTime = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(new Date());
        sendTimeText.setText(sendTime);

        imagesPreviewContainer = (ViewGroup) findViewById(R.id.feedback_images_preview);
        // Load Snapshots (if they exist)
        if (intent.hasExtra("FEEDBACK_SNAPSHOTS") && intent.hasExtra("FEEDBACK_SNAPSHOT_PATHS")) {
            snapshotUris = intent.getParcelableArrayListExtra("FEEDBACK_SNAPSHOTS");
            snapshotPaths = intent.getStringArrayListExtra("FEEDBACK_SNAPSHOT_PATHS");
            if (snapshotUris != null) {
                int snapLen = snapshotUris.size();
                for (int i = 0; i < snapLen; ++i) {
                    Uri uri = snapshotUris.get(i);
                    String path = snapshotPaths.get(i);
                    // Only URIs that FileUtils classifies as media are passed to MediaCache before
                    // their preview is added.
                    if (FileUtils.isMediaUri(uri)) {
                        MediaCache.cacheUriAsPng(this, uri);
                    }

                    addImagePreview(uri, path);
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedback_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == (R.id.feedbackMenuSend)) {
            sendFeedback();
            return true;
        }

        return false;
    }

    public final void addImagePreview(Uri imageUri, String imagePath) {
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated against the container so layout params resolve, but not attached, because its
        // size is set first and it is added explicitly at the end.
        View imageLayout = inflater.inflate(R.layout.material_feedback_image_item, imagesPreviewContainer, false);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.feedback_image_item);
        // Sized before the image loads so the placeholder and the final image occupy the same box.
        resizeImageView(imageLayout, imageUri, imagePath);

        // Hide the delete button
        imageLayout.findViewById(R.id.feedback_delete_image_item).setVisibility(View.GONE);

        // Loading with the application context ties the request to the application rather than
        // this activity.
        GlideApp.with(getApplicationContext()).load(imageUri)
                .placeholder(R.drawable.btn_add_screenshot_n)
                .fitCenter()
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(imageView);

        imagesPreviewContainer.addView(imageLayout);
    }


    /**
     * Static, so it holds no implicit outer reference; the activity is passed in and reached
     * through the outer class's static helpers.
     */
    private static class SendFeedbackTask extends AsyncTask<FeedbackHelper.FeedbackReport, Void, Void> {
        private final PreviewFeedbackActivity activity;

        private SendFeedbackTask(PreviewFeedbackActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(FeedbackHelper.FeedbackReport... feedback) {
            boolean success = false;


            Throwable exception = null;
            String tipMessage = null;

            // A non-null result is a user-facing message; the task shows it and returns without
            // any network call.
            String errorMessage = collectAttachments(activity);
            if (errorMessage != null) {
                showError(activity, errorMessage);
                return null;
            }

            FormRequest formRequest = buildRequest(activity, feedback[0]);
            HttpSender sender = new HttpSender();
            // The result carries a success flag, an optional error and the server response body
            // used in the message below.
            HttpSender.HttpResult result = sender.sendWithRetry(formRequest);
            success = result.success;
            if (!success) {
                exception = result.error;
                // A failed result without an exception shows the thank-you text rather than an
                // error string.
                if (exception == null) {
                    tipMessage = activity.getString(R.string.feedback_thank_you);
                    tipMessage += "\n" + activity.getString(R.string.feedback_thank_you_description);
                    showError(activity, tipMessage);
                } else {
                    int messageResId = R.string.feedback_unknown_error;
                    // Only a socket timeout gets its own string; any other exception uses the
                    // unknown-error string, and the server body is appended on a new line.
                    if (exception instanceof SocketTimeoutException) {
                        messageResId = R.string.feedback_time_out;
                    }
                    tipMessage = activity.getString(messageResId);
                    tipMessage += "\n" + result.body;

                    showError(activity, tipMessage);
                }
            }


            return null;
        }

        private String collectAttachments(PreviewFeedbackActivity activity) {
            // The list is reused across sends and cleared, so tapping send twice does not
            // duplicate attachments.
            if (getFeedbackData(activity).attachments == null) {
                getFeedbackData(activity).attachments = new ArrayList<>();
            } else {
                getFeedbackData(activity).attachments.clear();
            }

            if (getSnapshotUris(activity) != null && getSnapshotUris(activity).size() > 0) {

                FeedbackHelper.FileAttachment file;

                // URIs that ImageUtils cannot turn into an attachment are skipped without a
                // message.
                for (Uri uri : getSnapshotUris(activity)) {
                    file = ImageUtils.uriToAttachment(uri);
                    if (file != null) {
                        getFeedbackData(activity).attachments.add(file);
                    }
                }
            }

            // The device-info log is appended after the snapshots, so it is always the last
            // attachment when present.
            File logFile = DeviceInfoLogger.dumpDeviceInfo(activity.getApplicationContext());
            if (logFile != null) {
                FeedbackHelper.FileAttachment fileAttachment = FeedbackHelper.buildAttachment(logFile.getPath());
                if (fileAttachment != null) {
                    getFeedbackData(activity).attachments.add(fileAttachment);
                }
            }

            if (getFeedbackData(activity).attachments != null) {
                long totalSize = 0;
                for (FeedbackHelper.FileAttachment attachmentFile : getFeedbackData(activity).attachments) {
                    totalSize += attachmentFile.size;
                }

                // Total attachment size is limited to 5 MB
                if (totalSize > (5 * 1024 * 1024)) {
                    return activity.getString(R.string.feedback_file_too_big);
                }
            }
            return null;
        }

        private FormRequest buildRequest(PreviewFeedbackActivity activity, FeedbackHelper.FeedbackReport feedbackReport) {
            // Every field comes from the report or its payload except the final constant flag; the
            // payload also supplies the upload URL.
            FormRequest formRequest = new FormRequest(feedbackReport.payload.url);
            formRequest.addField("product", feedbackReport.payload.product);
            formRequest.addField("version", feedbackReport.payload.version);
            formRequest.addField("versiontype", feedbackReport.versionType);
            formRequest.addField("timezone", feedbackReport.timeZone);
            formRequest.addField("platform", feedbackReport.osName);
            formRequest.addField("osversion", feedbackReport.osVersion);
            formRequest.addField("sr", feedbackReport.payload.buildId);
            formRequest.addField("lang", feedbackReport.locale);
            formRequest.addField("model", feedbackReport.deviceModel);
            formRequest.addField("vendor", feedbackReport.manufacturer);
            formRequest.addField("resolution", feedbackReport.screenSize);
            formRequest.addField("hwid", feedbackReport.hwid);
            formRequest.addField("phoneid", feedbackReport.phoneId);
            formRequest.addField("appversion", feedbackReport.payload.appVersion);
            formRequest.addField("email", feedbackReport.userEmail);
            formRequest.addField("question", feedbackReport.payload.note);
            formRequest.addField("isUpgraded", feedbackReport.premium);
            formRequest.addField("isSubscribing", feedbackReport.debug);
            formRequest.addField("isSubscribing_CL", "false");

            if (getFeedbackData(activity).attachments != null) {
                int len = feedbackReport.attachments.size();
                FeedbackHelper.FileAttachment attachment;
                String fieldName;
                // File fields are numbered from one in collection order, e.g. two snapshots and a
                // log become attachment1, attachment2 and attachment3.
                for (int i = 0; i < len; ++i) {
                    attachment = feedbackReport.attachments.get(i);
                    fieldName = "attachment" + (i + 1);
                    formRequest.addFile(fieldName, attachment.bytes, attachment.mimeType, attachment.name);
                }
            }
            return formRequest;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the spinner is up before attachments
            // are read.
            showProgress(activity);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // AsyncTask skips onPostExecute for a cancelled task, so the spinner must also be
            // closed here.
            dismissProgress(activity);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Error dialogs requested from the background may already be queued; this only removes
            // the spinner.
            dismissProgress(activity);
        }
    }

    /**
     * Called from the background thread; showErrorDialog shows the dialog through the builder's
     * showOnUiThread.
     */
    public static void showError(final PreviewFeedbackActivity activity, final String errorMessage) {
        activity.showErrorDialog(errorMessage);
    }

    public static void showProgress(final PreviewFeedbackActivity activity) {
        activity.showProgressDialog();
    }

    public static void dismissProgress(final PreviewFeedbackActivity activity) {
        activity.dismissProgressDialog();
    }

    public static FeedbackHelper.FeedbackReport getFeedbackData(final PreviewFeedbackActivity activity) {
        return activity.feedbackData;
    }

    public static ArrayList<Uri> getSnapshotUris(final PreviewFeedbackActivity activity) {
        return activity.snapshotUris;
    }

    /**
     * A new task is created per tap because an AsyncTask instance can run only once; the
     * non-cancelable spinner covers the screen while a send is in progress.
     */
    public final void sendFeedback() {
        SendFeedbackTask sendFeedbackTask = new SendFeedbackTask(this);
        sendFeedbackTask.execute(feedbackData);
    }

    public final void resizeImageView(View parent, Uri imageUri, String path) {
        RelativeLayout.LayoutParams rlp;
        int oWidth;
        int oHeight;
        // Integer arithmetic: a 1080-pixel-wide screen gives 864.
        int displayWidth = BaseActivity.getScreenWidth() * 8 / 10; // 8/10 of screen width

        boolean parseFailed = false;
        LegacyImageStoreLoader imageLoader = new LegacyImageStoreLoader(getApplicationContext());
        MediaItemInfo item = imageLoader.loadFirstImage(path);
        // A zero width or height counts as a failed lookup, because the height formula below
        // divides by the width.
        if (item == null || item.getWidth() == 0 || item.getHeight() == 0) {
            parseFailed = true;
        }

        if (!parseFailed) {
            oWidth = item.getWidth();
            oHeight = item.getHeight();
            int orientation = item.getRotation();
            // For 90 or 270 degree rotation the stored width and height are swapped so the box
            // matches how the image is displayed.
            if (orientation == 90 || orientation == 270) {
                oWidth = item.getHeight();
                oHeight = item.getWidth();
            }
        } else {
            BitmapProcessor bitmapProcessor = new BitmapProcessor();
            // Fallback reads only the bitmap bounds from the file path, without decoding the
            // pixels.
            BitmapFactory.Options optionsBk = bitmapProcessor.decodeFileBounds(path);
            oWidth = optionsBk.outWidth;
            oHeight = optionsBk.outHeight;
        }
        int horizontalPadding = (int) App.getAppResources().getDimension(R.dimen.t18dp) * 2; // 18dp * 2
        // Height keeps the image's aspect ratio: with displayWidth 864 and a 1000x1500 image, 864
        // * 1500 / 1000 = 1296, plus the padding.
        int displayHeight = horizontalPadding + Math.round(displayWidth * 1.0f * oHeight / oWidth);

        // The same two 18dp paddings are added to both width and height.
        rlp = new RelativeLayout.LayoutParams(horizontalPadding + displayWidth, displayHeight);
        parent.setLayoutParams(rlp);

    }

    public final void showProgressDialog() {
        // Skipped while the activity is finishing or destroyed, so no window is attached to an
        // activity that is going away.
        if (isFinishingOrDestroyed()) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.feedback_sending_feedback));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so Back cannot hide the spinner while the upload is still running.
        dialog.setCancelable(false);
        dialog.show();
        // Kept so dismissProgressDialog can close this exact dialog later.
        progressDialog = dialog;
    }

    public final void dismissProgressDialog() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        // Nulling after dismissal makes a second call, from onCancelled or onPostExecute, do
        // nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public final void showErrorDialog(String errorMessage) {
        // Both the OK action and the dismiss listener start SettingActivity, so closing the
        // message by OK or by otherwise dismissing it leads to settings.
        new AlertDialogs.MessageDialogBuilder(PreviewFeedbackActivity.this, errorMessage)
                .setCancelOnTouchOutside(false)
                .setCancelable(true)
                .setPositiveText(getString(R.string.ok))
                .setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        Intent settingIntent = new Intent(PreviewFeedbackActivity.this.getApplicationContext(), SettingActivity.class);
                        startActivity(settingIntent);
                    }
                })
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent settingIntent = new Intent(PreviewFeedbackActivity.this.getApplicationContext(), SettingActivity.class);
                        startActivity(settingIntent);
                    }
                })
                .showOnUiThread();
    }

}
