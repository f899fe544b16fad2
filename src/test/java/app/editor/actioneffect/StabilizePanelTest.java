package app.editor.actioneffect;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.torletro.service.VideoConverterService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import app.timeline.MediaClip;

/**
 * Stabilize: the main panel's stabilize tool on a video has the converter service
 * measure its shake, then opens the stabilize panel; applying leaves the saved clip stabilized.
 * The projects list's stabilizer shortcut opens the editor on the same tool.
 */
@RunWith(RobolectricTestRunner.class)
public class StabilizePanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void stabilizedClipIsSaved() throws Exception {
        // A 1 s video that the platform extractor reads and a decoder on the device decodes.
        MediaClip video = EditorProjects.video(1000000L);
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 64 * 48 * 3 / 2, (in, out) -> out.put(in)));
        // The system starts the converter service when the editor binds it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoConverterService.class),
                Robolectric.setupService(VideoConverterService.class).onBind(new Intent()));
        EditorActivity editor = projects.open(video);

        projects.click(R.id.mainPanelStabilizeButton);
        for (int i = 0; i < 400 && editor.findViewById(R.id.motionLevelSeekBar) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(editor.findViewById(R.id.motionLevelSeekBar));
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        projects.close();

        assertNotNull(((MediaClip) projects.saved().getClip()).getStabilization());

        // The projects list's stabilizer shortcut opens the editor on the same tool (the stabilizer
        // takes one request in 700 ms of the wall clock).
        Thread.sleep(750);
        editor = projects.start(new Intent(app, EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, projects.summary).putExtra(EditorActivity.TBB_STABILIZER, true));
        for (int i = 0; i < 400 && editor.findViewById(R.id.motionLevelSeekBar) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(editor.findViewById(R.id.motionLevelSeekBar));
    }
}
