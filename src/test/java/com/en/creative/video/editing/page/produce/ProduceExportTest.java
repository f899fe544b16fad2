package com.en.creative.video.editing.page.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.google.android.gms.ads.AdLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.dialog.GeneralProgressDialog;
import app.editor.actioneffect.EditorProjects;
import app.export.settings.ProduceSettings;

/**
 * Produce: from the editor, produce writes the movie of a one-photo project through the
 * phone's AVC and AAC encoders into the Movies folder, and the share page opens on that file;
 * after a third produce it asks the user to rate the app. The progress dialog's and the share
 * page's ad slots ask for an ad and stay empty when none comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceEncoder.class, ShadowSurfaceEncoder.Frames.class})
public class ProduceExportTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void produceWritesTheMovieAndOpensShare() throws Exception {
        addEncoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720));
        addEncoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        // Storage as a phone has it: the public folders on the shared storage, with room.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        ShadowStatFs.registerStats(movies, 1000000, 1000000, 1000000);

        AdLoader.REQUESTED.clear();
        // Two movies produced before this one.
        new ProduceSettings().producedSuccessCount.setValue(2);
        EditorActivity editor = projects.open(null);
        editor.produce();
        ProduceActivity produce = Robolectric.buildActivity(ProduceActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        EditorProjects.drain();
        // The last accepted produce tap is static, and the tests share one clock: a tap of an
        // earlier test would throttle this one.
        ProduceActivity.lastClickTime = 0;
        produce.findViewById(R.id.startExport).performClick();

        Intent share = null;
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (share == null && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            share = shadowOf(produce).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(share);
        assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
        File video = new File(share.getStringExtra("INTENT_PROJECT_PATH"));
        assertTrue(video.length() > 0);

        // The progress dialog's ad slot asked, heard no fill from its one provider, stays empty.
        assertTrue(AdLoader.REQUESTED.contains("admob-native-producing-dialog"));
        assertTrue(ShadowLog.getLogsForTag(GeneralProgressDialog.TAG).stream().anyMatch(l -> l.msg.startsWith("remain = 0")));
        assertEquals(0, produce.progressDialog.adContainer.getChildCount());

        VideoShareActivity sharePage = Robolectric.buildActivity(VideoShareActivity.class, share).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(AdLoader.REQUESTED.contains("admob-native-progress-dialog"));
        assertEquals(0, sharePage.saveAndShareAdContainer.getChildCount());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(produce.getString(R.string.rate_us_detail), message.getText().toString());
    }

    /** An encoder for format's mime type, as a phone lists it; it passes its input through. */
    private static void addEncoder(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        String name = "c2.test." + mime.replace('/', '.') + ".encoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(mime.startsWith("video/") ? new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar} : null)
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(
                4096, 4096, (in, out) -> out.put(in)));
    }
}
