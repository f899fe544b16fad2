package app.audio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Voice-over recording: what the microphone gives is written to a .wav file whose header matches
 * the recorder's format, padded to whole seconds.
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
        Context context = RuntimeEnvironment.getApplication();
        WavRecorder recorder = new WavRecorder();
        assertTrue(recorder.prepare(context));
        assertTrue(recorder.start4());
        Thread.sleep(300);
        recorder.stop();

        assertNotNull(recorder.outputPath);
        File wav = new File(recorder.outputPath);
        assertTrue(wav.getName().endsWith(".wav"));
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(recorder.sampleRate, header.getInt(24));
        assertEquals(16, header.getShort(34));
        int dataSize = header.getInt(40);
        assertEquals(bytes.length - 44, dataSize);
        // Padded to whole seconds of audio.
        assertEquals(0, dataSize % (recorder.sampleRate * 2));
        // The recorded samples are the microphone's.
        assertEquals(12000, header.getShort(44));
        assertEquals(-12000, header.getShort(44 + 100));
    }
}
