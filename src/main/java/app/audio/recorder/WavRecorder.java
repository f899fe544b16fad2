/*
 * Records microphone audio as 16-bit PCM into a WAV file. prepare picks the file path under a
 * "Recorded_Voices" folder and opens an AudioRecord at the first sample rate the device accepts.
 * start then launches a RecordingTask thread that writes a header and streams samples into a
 * ".tmp" file while the recording flag is set, pads with silence, patches the size fields and
 * renames the file to ".wav". stop lets the task keep its file, while releaseRecorder sets the
 * cancelled flag so the task deletes it. The recorder, the two atomic flags and the path fields
 * are shared between the caller's thread and the recording thread.
 */
package app.audio.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class WavRecorder {

    /**
     * The class calls every callback from RecordingTask, so they all run on the recording thread,
     * not on the thread that called start.
     */
    public interface RecordingListener {
        /**
         * Callback for each time a new sample is recorded.
         *
         * @param amplitude
         *            amplitude of recorded sample.
         */
        void onAmplitude(int amplitude);

        /**
         * Callback for the time elapsed since recording started.
         *
         * @param durationInMicros
         *            the elapsed time in microseconds.
         */
        void onDuration(long durationInMicros);

        /**
         * Passes back the path of the WAV file, when recording starts and once it has been saved.
         *
         * @param wavFilePath
         *            the path to the new wav file.
         */
        void onFileSaved(String wavFilePath);

        /**
         * If an error occurs.
         *
         * @param status
         *            which error occurred.
         */
        void onStatus(RecordStatus status);
    }

    /**
     * NONE means success; ERROR_OPEN_IO is returned for a null or unopenable temp path,
     * ERROR_WRITE_IO for failed header, data or close writes and for a failed rename, and
     * INVALID_OPERATION for a failed read while still recording.
     */
    public static enum RecordStatus {
        NONE,// No error occurs
        UNKNOWN, ERROR_OPEN_IO, ERROR_READ_IO, ERROR_WRITE_IO, INVALID_OPERATION
    }

    public static final String TAG =  WavRecorder.class.getSimpleName();

    /**
     * createRecorder tries these in order and keeps the first one that initializes, so 44100 Hz
     * wins wherever the device supports it.
     */
    public static final int[] SAMPLE_RATES = new int[] { 44100, 22050, 11025 ,8000 };

    /**
     * Only mono is tried, so channelCount comes out as 1 and computeLevel takes its single-channel
     * branch.
     */
    public static final int[] CHANNEL_CONFIGS = new int[] { AudioFormat.CHANNEL_IN_MONO };

    public AudioRecord recorder;
    public Thread recordingThread = null;
    /**
     * The writer loop runs while recording is true; cancelled, checked after the loop ends,
     * decides whether the task deletes the temp file or renames it to .wav.
     */
    public AtomicBoolean recording = new AtomicBoolean(false);
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Microseconds from System.nanoTime at start; onDuration reports the difference from this
     * value.
     */
    public long startMicros = 0;

    public int sampleRate;

    public int channelCount;

    public int bytesPerSample;

    /**
     * Used both as the length of the writer's byte buffer and as the size of each read.
     */
    public int bufferSize;

    public String fileName = null;

    public String folderPath = null;

    /**
     * The folder, file prefix and suffix without an extension; getTempPath and getWavPath append
     * ".tmp" and ".wav".
     */
    public String basePath = null;

    public String outputPath = null;

    public ArrayList<RecordingListener> listeners = new ArrayList<RecordingListener>();

    /**
     * Creates the base folder and its Recorded_Voices subfolder one level each with mkdir, so the
     * base folder's parent must already exist; returns false if either folder is still missing. A
     * null type leaves the file prefix empty.
     */
    public final boolean initDirectories(Context context, String type) {
        String baseDir = getBaseDir(context);
        if (null == baseDir) return false;
        File mFolder = new File(baseDir);
        if (!mFolder.exists()) {
            mFolder.mkdir();
        }
        if (!mFolder.exists()) {
            return false;
        }
        String recordingsDir = getRecordingsDir(baseDir);
        mFolder = new File(recordingsDir);
        if (!mFolder.exists()) {
            mFolder.mkdir();
        }

        if (!mFolder.exists()) {
            return false;
        }
        folderPath = recordingsDir;
        fileName = (null != type) ? type : "";
        return true;
    }

    /**
     * Releases any earlier recorder first, which cancels a running task so it deletes its temp
     * file. Because getPrefix returns "", each pass of the loop builds the same basePath, such as
     * ".../Recorded_Voices/VoiceOver_"; if its .tmp or .wav already exists, all three passes fail
     * and prepare returns false.
     */
    public synchronized boolean prepare(Context context) {
        releaseRecorder();
        if (!initDirectories(context, "VoiceOver_")) {
            return false;
        }
        int fileIndex = 0;
        while (fileIndex < 3) {
            String suffix = getPrefix();
            basePath = folderPath + File.separator + fileName + suffix;
            String cachePath = getTempPath();
            if (!(new File(cachePath)).exists()) {
                cachePath = getWavPath();
                if (!(new File(cachePath)).exists()) {
                    break;
                }
            }
            fileIndex++;
        }
        if (fileIndex >= 3) {
            return false;
        }

        // The rate, format and channel settings are then read back from the recorder that was
        // actually created, not from the tables.
        recorder = createRecorder(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT);
        if (null == recorder) {
            return false;
        }
        sampleRate = recorder.getSampleRate();
        int audioFormat = recorder.getAudioFormat();
        int channelConfig = recorder.getChannelConfiguration();
        bytesPerSample = (audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1;
        channelCount = (channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2;
        // Recomputed with the recorder's real settings, since createRecorder's buffer size stays
        // local to it.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        return true;
    }

    /**
     * Works only after a successful prepare and while not already recording, and returns false
     * otherwise. The flags are set before the thread starts so its loop sees recording as true,
     * and cancelled is cleared so an earlier release cannot make this run delete its file.
     */
    public boolean start() {
        Boolean value = false;
        synchronized (WavRecorder.this) {
            if ((recorder != null) && (!recording.get())) {
                recorder.startRecording();
                recording.set(true);
                cancelled.set(false);
                startMicros = System.nanoTime() / 1000;
                // Starts a new thread to read from the AudioRecord object and
                // save to a temporary file
                recordingThread = new Thread(new RecordingTask());
                recordingThread.start();
                value = true;
            } else {
                value = false;
            }
        }
        return value;
    }

    /**
     * Clearing recording while cancelled stays false makes the task finish normally: stopping the
     * recorder ends the pending read, then the task pads, patches the header and renames the file.
     */
    public void stop() {
        synchronized (WavRecorder.this) {
            if (recorder != null) {
                recording.set(false);
                cancelled.set(false);
                recorder.stop();
                recorder.release();
                recorder = null;
                if (recordingThread != null) {
                    try {
                        // Waits at most one second, so stop can return before the rename and the
                        // final onFileSaved have happened.
                        recordingThread.join(1000);
                    } catch (InterruptedException e) {
                        // interrupted while waiting: forget the output path
                        outputPath = null;
                    }
                    recordingThread = null;
                }
            }
        }
    }

    public boolean isRecording() {
        return ((recorder != null) && recording.get());
    }

    /**
     * Internal task that holds the actual recording code.
     */
    public class RecordingTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "Into the AudioRecordThread");
            // The intended .wav path is announced before any data is written, so on success
            // listeners receive the same path twice.
            outputPath = getWavPath();
            if (null != outputPath) {
                notifyPath(outputPath);
            }

            // Blocks inside writeWavData until the recording flag is cleared or a write or read
            // fails.
            RecordStatus err = openOutputFile(getTempPath());
            Log.d(TAG, "err = " + err );
            if (err != RecordStatus.NONE) {
                deleteTempFile();
                notifyStatus(err);
            } else if (cancelled.get()) {
                deleteTempFile();
            } else {
                outputPath = renameTempToWav();
                Log.d(TAG, "mWavAudioOutputPath = " + outputPath);
                if (null != outputPath) {
                    notifyPath(outputPath);
                } else {
                    deleteTempFile();
                    notifyStatus(RecordStatus.ERROR_WRITE_IO);
                }
            }
        }
    }

    /**
     * Same shutdown as stop, except cancelled is set, so the task deletes the temp file instead of
     * renaming it.
     */
    public synchronized void releaseRecorder() {
        if (recorder != null) {
            cancelled.set(true);
            recording.set(false);
            recorder.stop();
            recorder.release();
            recorder = null;
            if (recordingThread != null) {
                try {
                    recordingThread.join(1000);
                } catch (InterruptedException e) {
                    // interrupted while waiting: forget the output path
                    outputPath = null;
                }
                recordingThread = null;
            }
        }
    }

    /**
     * A failure to close the file replaces whatever writeWavData returned with ERROR_WRITE_IO.
     */
    public final RecordStatus openOutputFile(String path) {
        if (null == path) return RecordStatus.ERROR_OPEN_IO;
        RandomAccessFile rawWriter = null;
        try {
            rawWriter = new RandomAccessFile(path, "rw");
        } catch (Exception ex) {
            ex.printStackTrace();
            return RecordStatus.ERROR_OPEN_IO;
        }

        RecordStatus err = writeWavData(rawWriter);

        try {
            rawWriter.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            err = RecordStatus.ERROR_WRITE_IO;
        }

        return err;
    }


    /**
     * Writes a 44-byte header (12 bytes RIFF, 24 bytes fmt, 8 bytes data header) with zero size
     * fields, then PCM data, then patches the sizes. RandomAccessFile writes big-endian, so each
     * number goes through reverseBytes to get the little-endian order WAV uses.
     */
    public final RecordStatus writeWavData(RandomAccessFile writer) {
        byte[] buffer = new byte[bufferSize];
        // Reads go through this local copy, so stop and releaseRecorder nulling the field does not
        // affect the running loop.
        AudioRecord rec = recorder;
        int bytesRead = 0;
        int totalBytesWritten = 0;

        RecordStatus err = RecordStatus.NONE;
        try {
            // write file header
            writer.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
            writer.writeBytes("RIFF");
            writer.writeInt(0); // Final file size not known yet, write 0
            writer.writeBytes("WAVE");
            writer.writeBytes("fmt ");
            writer.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for
            // PCM
            writer.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1
            // for PCM
            writer.writeShort(Short.reverseBytes((short) channelCount)); // Number
            // of channels, 1 for
            // mono,2 for stereo
            writer.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
            // Byte rate, for example 44100 * 1 * 2 = 88200 for 16-bit mono.
            writer.writeInt(Integer.reverseBytes(sampleRate * channelCount * bytesPerSample)); // Byte
            // rate,SampleRate*NumberOfChannels*BitsPerSample/8
            writer.writeShort(Short.reverseBytes((short) (channelCount * bytesPerSample))); // Block
            // align,NumberOfChannels*BitsPerSample/8
            writer.writeShort(Short.reverseBytes((short) (bytesPerSample * 8))); // Bits
            // per
            // sample
            writer.writeBytes("data");
            writer.writeInt(0); // Data chunk size not known yet, write 0

            // Start to write PCM data into the wave file then calculate the total size
            while (recording.get()) {
                bytesRead = rec.read(buffer, 0, bufferSize);
                // A failed read while still recording returns at once, skipping padding and the
                // size patch; a failed read after the flag was cleared just lets the loop end.
                if (bytesRead < 0) {
                    if (recording.get()) {
                        return RecordStatus.INVALID_OPERATION;
                    }
                } else {
                    // Only the bytes read are written and counted, so the counted size
                    // matches the bytes in the file.
                    writer.write(buffer, 0, bytesRead);
                    totalBytesWritten += bytesRead;
                    // Amplitude and elapsed time are reported once per read.
                    notifyAmplitude(computeLevel(buffer, channelCount));
                }
            }
            // pad with silence up to a whole number of seconds, at least one
            long bytesPerSecond = sampleRate * 1000000L / 1000000L * channelCount * bytesPerSample;
            long paddingBytes;
            // At 88200 bytes per second, 100000 bytes written leaves a remainder of 11800, so
            // 76400 bytes of silence bring the data to 176400 bytes, exactly two seconds; zero
            // bytes written gets a full second of silence.
            if ((bytesPerSecond > 0) && (totalBytesWritten % bytesPerSecond > 0 || totalBytesWritten < bytesPerSecond)) {
                paddingBytes = bytesPerSecond - (totalBytesWritten % bytesPerSecond);
            } else {
                paddingBytes = 0;
            }
            if (paddingBytes > 0) {
                // The buffer is zeroed once and reused for every padding chunk.
                Arrays.fill(buffer, (byte) 0);
            }
            while (paddingBytes > 0) {
                int frame = (int) Math.min(paddingBytes, bufferSize);
                writer.write(buffer, 0, frame);
                paddingBytes -= frame;
                totalBytesWritten += frame;
            }

            // The RIFF size is the file length minus 8, that is 36 header bytes after it plus the
            // data.
            writer.seek(4); // Write size to RIFF header
            writer.writeInt(Integer.reverseBytes(36 + totalBytesWritten));

            // Offset 40 is the data chunk's size field, right after the "data" tag.
            writer.seek(40); // Write size to Subchunk2Size field
            writer.writeInt(Integer.reverseBytes(totalBytesWritten));
        } catch (IOException ex) {
            ex.printStackTrace();
            err = RecordStatus.ERROR_WRITE_IO;
        }

        return err;
    }


    /**
     * Adds a listener to start listening to calls for each sample.
     *
     * @param listener
     *            who should be called when a sample is recorded and duration
     *            is updated.
     */
    public void addListener(RecordingListener listener) {
        listeners.add(listener);
    }

    public final void notifyAmplitude(int amplitude) {
        for (int i = 0; i < listeners.size(); i++) {
            RecordingListener lr = listeners.get(i);
            lr.onAmplitude(amplitude);
            // Microseconds since start.
            lr.onDuration((System.nanoTime()/1000) - startMicros);
        }
    }

    public final void notifyPath(String path) {
        for (int i = 0; i < listeners.size(); i++) {
            RecordingListener lr = listeners.get(i);
            lr.onFileSaved(path);
        }
    }

    public final void notifyStatus(RecordStatus status) {
        for (int i = 0; i < listeners.size(); i++) {
            RecordingListener lr = listeners.get(i);
            lr.onStatus(status);
        }
    }

    /**
     * Returns the first AudioRecord that reaches STATE_INITIALIZED, trying every rate for each
     * channel config, or null if none does.
     */
    public AudioRecord createRecorder(int audioSource, int audioFormat) {
        for (int channelConfig : CHANNEL_CONFIGS) {
            for (int rate : SAMPLE_RATES) {
                int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                AudioRecord recorder = new AudioRecord(audioSource, rate, channelConfig,
                        audioFormat, bufferSize);
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    return recorder;
            }
        }
        return null;
    }

    /**
     * Uses the current basePath, so it removes the temp file of the most recent prepare.
     */
    public final void deleteTempFile() {
        String tmpPath = getTempPath();
        if (null == tmpPath) return;
        File file = new File(tmpPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Success is judged by whether the .wav file exists afterwards, not by renameTo's result; a
     * missing temp file or null path gives null.
     */
    public final String renameTempToWav() {
        String tmpFile = getTempPath();
        if (null == tmpFile) return null;
        String wavFile = getWavPath();
        if (null == wavFile) return null;
        String newPath = null;
        File file = new File(tmpFile);
        if (file.exists()) {
            File wavAudioFile = new File(wavFile);
            file.renameTo(wavAudioFile);
            if (wavAudioFile.exists()) {
                newPath = wavFile;
            } else {
                newPath = null;
            }
        } else {
            newPath = null;
        }
        return newPath;
    }

    /**
     * Decodes 16-bit little-endian samples and scales each absolute value to 0..1. Mono example: 4
     * bytes holding samples 1000 and -3000 give sum 4000/32768, and 4000 / 4 bytes = 1000. Channel
     * counts other than 1 or 2 give 0.
     */
    public int computeLevel(byte[] pcmData, int channels) {
        int temp = 0;
        double sum = 0;
        short bytesPerSample = 2;

        if (pcmData.length == 0) {
            return 0;
        }
        switch (channels) {
            case 2:
                /* calculates the average audio level from both channels */
                for (int x = 0; x < pcmData.length; x = x + (2 * bytesPerSample)) {
                    // The high byte is shifted up and the low byte is masked with 0xFF so its sign
                    // is not extended over the high byte.
                    short channeLeft = (short) (((short) pcmData[x + 1]) << 8);
                    channeLeft |= (((short) pcmData[x]) & 0xFF);
                    sum += Math.abs(channeLeft) / 32768.0d;
                    short channelRight = (short) (((short) pcmData[x + 3]) << 8);
                    channelRight |= (((short) pcmData[x + 2]) & 0xFF);
                    sum += Math.abs(channelRight) / 32768.0d;
                }
                temp = (int) (sum * 32768 / (pcmData.length / 2));

                break;
            case 1:
                /* calculates the audio level for a single channel */
                for (int x = 0; x < pcmData.length; x = x + bytesPerSample) {
                    short curr = (short) (((short) pcmData[x + 1]) << 8);
                    curr |= (((short) pcmData[x]) & 0xFF);
                    sum += Math.abs(curr) / 32768.0d;
                }

                temp = (int) (sum * 32768 / pcmData.length);

                break;
            default:
                break;
        }
        return temp;
    }

    /**
     * Returns null unless external storage is mounted; a null type gives the app's own external
     * files folder, any other type the matching public folder.
     */
    public static String getStorageDir(final Context context, final String type) {
        final String storageState = Environment.getExternalStorageState();
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        String result = null;
        if (type == null) {
            if (context != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    result = context.getExternalFilesDir(null).getAbsolutePath();
                } else {
                    result = Environment.getExternalStorageDirectory() + File.separator
                            + "Android" + File.separator + "data" + File.separator
                            + context.getPackageName() + File.separator + "files"
                            + File.separator;
                }
            }
        } else {
            result = Environment.getExternalStoragePublicDirectory(type).getAbsolutePath();
        }
        return result;
    }

    public final String getPrefix() {
        return "";
    }

    /**
     * When external storage is emulated the public Music folder is used, which is null if it is
     * not mounted; otherwise the app's internal files folder.
     */
    public final String getBaseDir(Context context) {
        String result;
        if (Environment.isExternalStorageEmulated()) {
            result = getStorageDir(context, Environment.DIRECTORY_MUSIC);
        } else {
            if (null == context) return null;
            result = context.getFilesDir().getPath();
        }
        return result;
    }

    /**
     * Adds a separator only when one is missing, so "/x/Music" and "/x/Music/" both give
     * "/x/Music/Recorded_Voices"; an empty base gives the relative "Recorded_Voices".
     */
    public final String getRecordingsDir(String baseDir) {
        String result = baseDir;
        int length = baseDir.length();
        if (length > 0) {
            if (baseDir.charAt(length - 1) != File.separatorChar) {
                result += File.separator;
            }
        }
        result += "Recorded_Voices";
        return result;
    }

    /**
     * Null until prepare has set basePath.
     */
    public final String getWavPath() {
        if (null == basePath) return null;
        return basePath + ".wav";
    }

    public final String getTempPath() {
        if (null == basePath) return null;
        return basePath + ".tmp";
    }

}
