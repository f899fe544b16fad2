package app.audio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.TestingRecord;

/**
 * Voice-over recording: on the recording screen, start and stop write what the microphone gives to
 * a .wav file whose header matches the recorder's format, padded to whole seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class WavRecorderTest {

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsTheMicrophoneIntoAWavFile() throws Exception {
        // The microphone plays a 16-bit square wave.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = (short) (((i / 2) / 50) % 2 == 0 ? 12000 : -12000);
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        byte[] bytes = recordAndSave();
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        int rate = header.getInt(24);
        assertEquals(rate * 2, header.getInt(28));
        assertEquals(16, header.getShort(34));
        int dataSize = header.getInt(40);
        assertEquals(bytes.length - 44, dataSize);
        // Padded to whole seconds of audio.
        assertEquals(0, dataSize % (rate * 2));
        // The recorded samples are the microphone's.
        assertEquals(12000, header.getShort(44));
        assertEquals(-12000, header.getShort(44 + 100));
    }

    @Test
    public void shortReadsWriteOnlyTheBytesRead() throws Exception {
        // The microphone fills only the first half of each buffer it is given.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int half = size / 4 * 2;
                for (int i = 0; i < half; i += 2) {
                    data[offset + i] = (byte) 12000;
                    data[offset + i + 1] = (byte) (12000 >> 8);
                }
                return half;
            }
        });
        ByteBuffer data = ByteBuffer.wrap(recordAndSave()).order(ByteOrder.LITTLE_ENDIAN);
        // The samples read come first, then only the silence that pads to whole seconds.
        int at = 44;
        while (at < data.limit() && data.getShort(at) == 12000) {
            at += 2;
        }
        assertTrue(at > 44);
        for (; at < data.limit(); at += 2) {
            assertEquals("sample at byte " + at, 0, data.getShort(at));
        }
    }

    /** Records for 0.3 s on the recording screen, saves, and gives the one .wav file's bytes. */
    private static byte[] recordAndSave() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestingRecord screen = Robolectric.setupActivity(TestingRecord.class);
        screen.findViewById(R.id.btn_start_record).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        screen.findViewById(R.id.btn_stop_record).performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_save_record).performClick();

        WavRecorder recorder = new WavRecorder();
        // The recorder's task may still be writing the file when stop's one-second wait ends.
        File[] wavs = new File[0];
        for (int i = 0; i < 100 && wavs.length == 0; i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            wavs = new File(recorder.getRecordingsDir(recorder.getBaseDir(context))).listFiles((d, n) -> n.endsWith(".wav"));
        }
        assertEquals(1, wavs.length);
        return Files.readAllBytes(wavs[0].toPath());
    }
}
