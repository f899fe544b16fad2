/*
 * Checks the share screen that follows a produce. The test registers one activity that accepts
 * video sends in Robolectric's package manager and writes a small file to the cache folder. It
 * then starts VideoShareActivity with that file's path and URI. It expects exactly one share
 * target in the scroll content. It also expects the share button to start a chooser that wraps a
 * send intent whose stream is the same URI.
 */
package com.en.creative.video.editing.page.produce;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;

import com.en.creative.video.editing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.project.ProjectSummary;

/**
 * Share: the share page that follows a produce lists the installed share app (YouTube)
 * and its share button hands the produced file to the system chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoShareTest {

    @Test
    public void producedFileIsOffered() throws Exception {
        // YouTube installed, taking video sends.
        ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.Upload");
        // Registering the component alone is not enough for it to be listed; the intent filter
        // added below is what lets a query for a video send match it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(youtube);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents resolved for starting an activity carry the default category, so a
        // filter without it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(youtube, filter);

        // Sixteen zero bytes suffice because the test only checks that the file's URI is handed
        // on, never its content.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "produced.mp4");
        // Try-with-resources closes the stream, so the file is complete before the share screen
        // starts.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[16]);
        }
        // The last assertion compares the stream extra against this Uri by equality.
        Uri uri = Uri.fromFile(video);
        ProjectSummary summary = new ProjectSummary();
        // The extras ProduceActivity.openVideoShare hands on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoShareActivity.class)
                .putExtra("intent.project_info", summary)
                .putExtra("INTENT_EXTRA_PROJECT_RATIO", "16:9")
                .putExtra("INTENT_PROJECT_URI", uri)
                .putExtra("INTENT_PROJECT_PATH", video.getPath())
                .putExtra("INTENT_IS_MOVE_TO_BACKGROUND", false);
        VideoShareActivity share = Robolectric.buildActivity(VideoShareActivity.class, intent).setup().get();
        // Runs the tasks posted to the main looper during setup, so anything the screen posts to
        // fill its list has run before the count.
        ShadowLooper.idleMainLooper();

        ViewGroup targets = share.findViewById(R.id.scroll_content);
        // One child is expected because only the single activity registered above accepts the
        // send.
        assertEquals(1, targets.getChildCount());

        share.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser intent carries the intent it offers in EXTRA_INTENT, and the file's URI sits
        // there as EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
