package app.media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import media.slot.BitmapSink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GIF clips in playback: the session maps a presentation time to the GIF frame that is
 * showing then and hands that frame to its sink once.
 */
@RunWith(RobolectricTestRunner.class)
public class GifPlaybackSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    @Test
    public void framesFollowTheirDelays() throws Exception {
        // Two 2x2 frames: red for 100 ms, then blue for 200 ms.
        File gif = tmp.newFile("clip.gif");
        writeGif(gif, new int[][] { {0, 0, 0, 0}, {1, 1, 1, 1} }, new int[] {10, 20});

        final List<Bitmap> shown = new ArrayList<>();
        GifPlaybackSession session = new GifPlaybackSession(gif.getPath(), -1);
        session.setSink(new BitmapSink() {
            @Override
            public void onFrame(Bitmap bitmap, int width, int height) {
                shown.add(bitmap);
            }
        });

        assertTrue(session.requestFrame(0));
        assertFalse(session.requestFrame(50_000));   // same frame: nothing new is sent
        assertFalse(session.requestFrame(150_000));  // the last frame
        assertEquals(300_000, session.mDuration);
        assertEquals(2, shown.size());
        assertEquals(RED, shown.get(0).getPixel(1, 1));
        assertEquals(BLUE, shown.get(1).getPixel(0, 0));
        session.release();
    }

    /** A GIF89a with a two-colour palette (red, blue); each frame's pixels are palette indices. */
    private static void writeGif(File file, int[][] frames, int[] delays) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes("US-ASCII"));
        out.write(new byte[] {2, 0, 2, 0, (byte) 0x80, 0, 0});          // 2x2, global table of 2
        out.write(new byte[] {(byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF});    // red, blue
        for (int f = 0; f < frames.length; f++) {
            out.write(new byte[] {0x21, (byte) 0xF9, 4, 0, (byte) delays[f], 0, 0, 0});
            out.write(new byte[] {0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0});
            out.write(2);                                                 // LZW minimum code size
            // Every pixel as a literal behind a clear code keeps the codes at 3 bits.
            int bits = 0;
            int count = 0;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int[] codes = new int[frames[f].length * 2 + 1];
            for (int i = 0; i < frames[f].length; i++) {
                codes[2 * i] = 4;
                codes[2 * i + 1] = frames[f][i];
            }
            codes[codes.length - 1] = 5;
            for (int code : codes) {
                bits |= code << count;
                count += 3;
                while (count >= 8) {
                    data.write(bits & 0xFF);
                    bits >>= 8;
                    count -= 8;
                }
            }
            if (count > 0) {
                data.write(bits & 0xFF);
            }
            out.write(data.size());
            out.write(data.toByteArray());
            out.write(0);
        }
        out.write(0x3B);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(out.toByteArray());
        }
    }
}
