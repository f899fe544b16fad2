package app.media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Reading a clip's track for playback and produce: the reader picks the track of
 * the asked kind from the platform extractor; a clip the platform cannot read is not handed to
 * the licensed FFmpeg extractor, so it fails to open.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void picksTheTrackOfTheAskedKind() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), video, new byte[] {1, 2, 3, 4});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), audio, new byte[] {5, 6, 7});

        TrackReader reader = new TrackReader(clip.getPath(), "audio/");
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, reader.getFormat().getString(MediaFormat.KEY_MIME));

        ByteBuffer buffer = ByteBuffer.allocate(16);
        assertEquals(0, reader.readSampleData(buffer, 0));   // nothing is served before start
        reader.start(0);
        assertTrue(reader.hasMoreSamples());
        assertTrue(reader.readSampleData(buffer, 0) > 0);
        assertEquals(5, buffer.get(0));
        reader.release();
    }

    @Test
    public void unreadableClipDoesNotOpen() throws Exception {
        File clip = tmp.newFile("broken.mp4");
        try {
            new TrackReader(clip.getPath(), "video/");
            fail("opened a clip no extractor can read");
        } catch (InvalidParameterException expected) {
        }
    }
}
