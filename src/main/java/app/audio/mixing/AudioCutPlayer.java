package app.audio.mixing;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;

import com.torletro.audio.AudMixer;

import app.effect.AudioEffect;
import app.effect2.SurfaceTextureHandler;
import app.media.playback.Sample;
import app.movie.render.ErrorHandler;
import app.movie.render.ResourceCacheManager;
import app.text.layout.CutTiming;
import app.text.layout.TimeWarp;
import app.timeline2.AudioMedia;
import app.timeline2.Cut;
import app.timeline2.Media;
import app.timeline2.Segment;
import app.timeline2.Segment2;
import app.timeline2.SegmentCut;
import app.timeline2.VirtualCut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**  Audio-only playback on top of {@link ResourceCacheManager} and {@link AudioRenderer}:
 *      1. This class does not deal with any visual elements.
 *      2. It reads the audio samples of the audio cuts in each Segment2, resamples them and
 *         applies the audio effects (time stretch, de-noise, audio effect).
 *      3. It mixes the cuts with AudMixer and stores the mixed buffers into a queue.
 *
 * AudioRenderer reads the mixed buffers from the queue. */
public class AudioCutPlayer {
    public static final String TAG = "e";

    public final OutputFormat format;
    public final int bufferSize;
    public final int samplesPerBuffer;
    public final ResourceCacheManager pipeline;

    public Thread playbackThread = null;
    public final Object           stateLock     = new Object();
    public       AudioRenderer    renderer      = null;
    public       List<Segment2>   pendingSegments = null;
    public final Queue<AudioBuffer> mixedBuffers = new LinkedList<AudioBuffer>();
    public int bufferFlags = 0;
    public boolean stopped;
    public boolean waterLevelReached;  // the buffer queue is filled to a safe buffer water level
    public boolean bufferReady;        // certain mixed buffers are ready to be rendered
    public boolean endOfStream;
    public boolean eosSignalled;       // EOS dummy buffer queued
    public boolean rendererStarted;    // opened, started, and paused at once
    public long seekTargetUs = -1;
    public long resumeTimeUs;          // pending resume time (us)
    public long segmentEndUs;

    public MixerSinkListener sinkListener = new MixerSinkListener();
    public final Object segmentLock   = new Object();
    public final Object playbackLock  = new Object();
    public final Object timeLock      = new Object();

    private final static int PLAYBACK_UNIT_TIME = 30000;    // playback each buffer data for 30 ms
    private final static int MIXED_BUFFER_COUNT = 20;
    /**
     * With 20 buffers of 30 ms the queue holds at most 600 ms; readers are released once more than
     * 10 buffers, i.e. 11 or 330 ms, are queued.
     */
    private final static int WATER_LEVEL_COUNT = MIXED_BUFFER_COUNT / 2;
    public ArrayList<AudioCutEffectProcessor> cutDataList = new ArrayList<>();
    public Map<Cut, Double> gainMap = null;
    public AudMixer mixer = null;
    public boolean previewMode;

    // lazily creates the mixer with the output format
    public final AudMixer getOrCreateMixer() {
        if (mixer == null) {
            mixer = new AudMixer();
            // The sample size is kept in bytes; times 8 gives bits, e.g. 2 bytes to 16.
            mixer.setFormat(format.outputChannelCount, format.outputSampleRate, format.outputSampleSize * 8);
            logTrace("AudMixer, setFormat %d, %d, %d", format.outputSampleRate, format.outputChannelCount, format.outputSampleSize * 8);
        }
        return mixer;
    }

    /** Thread to manage the playback of an audio segment.  This code does the following:
     *  1. Take {@link Segment2} to peek audio sample, and decode them into raw audio data.
     *  2. Buffer up some playback buffer, for later consumption (see {@link #takeNextBuffer()}). */
    public AudioCutPlayer(OutputFormat fmt, ResourceCacheManager pipeline, boolean previewMode) {
        logTrace("AudioIterator:");
        this.format = fmt;
        this.pipeline = pipeline;
        // The listener gets format and sample callbacks for the cuts in cutDataList; it is removed
        // again in stop() and when the playback thread ends.
        pipeline.addListener(sinkListener);

        // Converts the 30 ms unit into samples per channel; the long cast keeps the product from
        // overflowing int at high rates, e.g. 96000 * 30000 = 2,880,000,000. At 44100 Hz this
        // gives 1323 samples.
        samplesPerBuffer = (int) (fmt.outputSampleRate * (long) PLAYBACK_UNIT_TIME / 1000000L);
        // Bytes in one unit: samples * bytes per sample * channels, e.g. 1323 * 2 * 2 = 5292 bytes
        // for 16-bit stereo at 44100 Hz.
        bufferSize = samplesPerBuffer * fmt.outputSampleSize * fmt.outputChannelCount;

        this.previewMode = previewMode;
    }

    public static void logError(String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    public static void logTrace(String format, Object... args) {
    }

    public static void logDebug(String format, Object... args) {
    }

    public final void logMessage(String format, Object... args) {
    }


    /** Returns the next AudioBuffer or null if stopped */
    public AudioBuffer takeNextBuffer() {
        logMessage("getAudioBuffer");
        AudioBuffer buffer = null;

        synchronized (stateLock) {
            // Buffer queue is empty, wait for the filling process
            if (getMixedBufferCount() == 0) {
                bufferReady = false;
            }

            while (!bufferReady) {
                if (stopped) {
                    return null;
                }
                try {
                    stateLock.wait();   // release lock while waiting.
                }
                catch (InterruptedException e) {
                    logError("getAudioBuffer(), Interrupted! (exception %s)", e.getMessage());
                    // Restores the interrupt flag; only bufferReady or stopped end the loop.
                    Thread.currentThread().interrupt();
                }
                // Checked after every wake-up, so stop() ends the wait with null.
                if (stopped) {
                    return null;
                }
            }

            synchronized (mixedBuffers) {
                buffer = mixedBuffers.poll();
            }

            // Wakes the producer, which waits on stateLock while 20 buffers are queued.
            if (getMixedBufferCount() < MIXED_BUFFER_COUNT) {
                stateLock.notifyAll();
            }
        }

        logMessage("getAudioBuffer DONE");
        return buffer;
    }

    /** return <code>true</code> if playback hits the end/EOF.
     *
     * Note: input stream could have encountered end of stream (EOS) before
     * playback hits the end.
     * */
    public boolean isEndOfStream() {
        synchronized (stateLock) {
            return endOfStream;
        }
    }

    public void start() {
        logTrace("start");
        // Only one playback thread per player; further calls do nothing while it is set.
        if ( playbackThread != null ) {
            return;
        }

        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                try {
                    runPlaybackLoop();
                } catch (Throwable tr) {
                    ErrorHandler.handle(tr);
                } finally {
                    // The renderer is released on the playback thread when the loop ends,
                    // including after an error.
                    if (renderer != null) {
                        renderer.release();
                        renderer = null;
                    }

                    // Remove listener and clear cache when the loop is over
                    pipeline.removeListener(sinkListener);
                    pipeline.clearCache();
                }

            }
        }, TAG);

        logTrace("start: Thread.start...");
        playbackThread.start();
    }

    public void startRenderer() {
        if (renderer != null) {
            // Started and paused at once; rendererStarted lets resetAudioRenderer seek it on a
            // seek or new segments.
            rendererStarted = true;
            renderer.start();
            renderer.pause();
        }
    }

    /** Start audio playback */
    public void startPlayback() {
        if (renderer == null) {
            logError("startPlayback: mAudioRenderer == null");
            return;
        }
        // After end of stream the renderer is not played again until a seek or new segments clear
        // endOfStream.
        if (isEndOfStream()) {
            logError("startPlayback: isEndOfStream()");
            return;
        }

        logTrace("startPlayback");
        renderer.play();
        //
        // The audio streaming loop might be waiting on this, so notify.
        synchronized (playbackLock) {
            playbackLock.notifyAll();
        }
    }

    /** Wakes up the playback thread if it is waiting */
    public void notifyPlayback() {
        synchronized (playbackLock) {
            playbackLock.notifyAll();
        }
    }

    /** Pause audio playback */
    public void pausePlayback() {
        if (renderer == null) {
            return;
        }

        logTrace("pausePlayback");
        renderer.pause();
    }

    /** Stop audio playback */
    public void stopPlayback() {
        if (renderer == null) {
            return;
        }

        logTrace("stopPlayback");
        renderer.stopPlayback();
    }

    /** Seek to a new location */
    public void seekTo(long dstUs) {
        logTrace("seekTo: %d", dstUs);
        //
        // Store the seek time and notify. The streaming thread will pick
        // this up.
        synchronized (timeLock) {
            // resumeTimeUs keeps the target after the loop consumes seekTargetUs;
            // resetAudioRenderer seeks the renderer to it.
            seekTargetUs = dstUs;
            resumeTimeUs = dstUs;
        }

        // Wakes a producer blocked on a full queue and any waiting readers; the playbackLock
        // notify wakes a producer parked while the renderer is paused.
        synchronized (stateLock) {
            stateLock.notifyAll();
        }

        synchronized (playbackLock) {
            playbackLock.notifyAll();
        }

        logTrace("seekTo: %d END", dstUs);
    }

    /** Get the current time. It should be presentation time of last consumed
     * sample or startTime of that sample. Time unit is micro second */
    public long getPlaybackTime() {
        long time = 0;

        synchronized (timeLock) {
            if (renderer != null) {
                time = renderer.getPlaybackPosition();
            }
        }

        return time;
    }

    /** Stop playback */
    public void stop() {
        logTrace("stop");

        // The listener is removed first so pipeline callbacks stop reaching cutDataList while the
        // loop shuts down.
        initSinkListener();  // remove the listener early

        stopped = true;
        playbackThread = null;

        synchronized (stateLock) {
            stateLock.notifyAll();
        }

        synchronized (playbackLock) {
            playbackLock.notifyAll();  // the playback thread will terminate.
        }
        logTrace("stop End");
    }

    /** Sets the segments to play and the end time (us) of the stream.
     *  The playback thread picks them up and starts again from the first segment.
     */
    public synchronized void setSegment(List<Segment2> segments, long endUs) {
        logTrace("setSegment: segments.size = %d", segments.size());

        // Clearing bufferReady makes takeNextBuffer and getNextBuffer treat queued buffers from
        // the old segments as stale.
        synchronized (stateLock) {
            bufferReady = false;
        }

        segmentEndUs = endUs;
        // Picked up by takePendingSegments on the next loop pass; a second call before that
        // replaces the first list.
        pendingSegments = segments;

        synchronized (playbackLock) {
            playbackLock.notifyAll();
        }
    }

    /**
     * Hands the list over at most once; synchronized on this like setSegment, so a list set during
     * the hand-over is not lost.
     */
    public final synchronized List<Segment2> takePendingSegments() {
        List<Segment2> results = pendingSegments;
        pendingSegments = null;
        return results;
    }

    public final AudioBuffer pollOneMixedBuffer() {
        synchronized (mixedBuffers) {
            logMessage("getOneMixedBuffer");
            return mixedBuffers.poll();
        }
    }

    public final void addToMixedBuffer(AudioBuffer buff) {
        synchronized (mixedBuffers) {
            logMessage("addToMixedBuffer");
            mixedBuffers.add(buff);
        }
    }

    public final void clearMixedBuffer() {
        synchronized (mixedBuffers) {
            logMessage("clearMixedBuffer");
            mixedBuffers.clear();
        }
    }

    public final int getMixedBufferCount() {
        synchronized (mixedBuffers) {
            return mixedBuffers.size();
        }
    }

    public final void runPlaybackLoop() {
        long         audioTime = 0;
        Segment2     segment   = null;
        Segment2     prevSegment = null;
        List<Segment2> curSegments = null;
        int          segmentIndex = -1;
        boolean      segmentLoaded = false;
        long         seekTo = -1;

        // Clear the queue
        clearMixedBuffer();

        // Start loop
        while (!stopped) {
            logDebug("doRun(%d)", audioTime);

            // Obtain a new set of segments.
            List<Segment2> segments = takePendingSegments();
            if (segments != null) {
                endOfStream = false;
                eosSignalled = false;
                bufferFlags = 0;
                clearMixedBuffer();

                // Reset the renderer to the resume time
                if (rendererStarted) {
                    resetAudioRenderer();
                }

                // Start at head of list
                curSegments = segments;
                audioTime = 0;
                segmentIndex = 0;
                segmentLoaded = false;
                continue;
            }

            // -1 means no seek is pending; the value is taken and cleared together under timeLock.
            if (seekTargetUs >= 0) {
                logDebug("doRun(%d), seeking %d", audioTime, seekTargetUs);

                synchronized (timeLock) {
                    audioTime = seekTargetUs;
                    seekTargetUs = -1;
                }

                // Reset the flags
                synchronized (stateLock) {
                    waterLevelReached = false;
                    bufferReady = false;
                    endOfStream = false;
                    eosSignalled = false;
                    bufferFlags = 0;
                }

                // A time past every segment end maps to the last segment, and a null or empty list
                // to -1, which yields silent buffers below.
                segmentIndex = findSegmentIndexByTime(curSegments, audioTime);

                // Clear the content of the queue
                clearMixedBuffer();

                // Do a seek to the latest time.
                if (rendererStarted) {
                    resetAudioRenderer();
                }

                // Clear the segment vars
                prevSegment = segment;
                segmentLoaded = false;
                seekTo = audioTime;
            }

            // Obtain next segment to read
            if (!segmentLoaded) {
                segment = loadSegmentByIndex(curSegments, segmentIndex, false);
                logDebug("doRun(%d), load segment: %s", audioTime, segment);
                if (segment != null) {
                    applySegment(segment);
                    // Not released when the same segment is loaded again, which happens after a
                    // seek within it.
                    if (prevSegment != segment) {
                        releaseSegment2(prevSegment);
                    }
                    // seekTo is -1 except on the first load after a seek, so only that load forces
                    // the processors to reposition.
                    initAudioCutData(audioTime, seekTo != -1);
                }
                segmentLoaded = true;
            }

            // Wait until we are playing or stopped on EOS
            synchronized ( playbackLock ) {
                if (stopped) {
                    continue;
                }

                // The producer only runs while the renderer reports state 3, or while there is no
                // renderer at all; any other state parks it here. The continue re-checks segments
                // and seek after every wake-up.
                if ( eosSignalled || (renderer != null && renderer.getRenderState() != 3) ) {
                    try {
                        logDebug("doRun(%d) mPlaybackLock begin wait", audioTime);
                        playbackLock.wait();
                        logDebug("doRun(%d) mPlaybackLock end wait", audioTime);
                    }
                    catch (InterruptedException e) {
                        logError("doRun(), Interrupted at waiting for mPlaybackLock! (exception %s)", e.getMessage());
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
            }

            // detect if it's already the end of the audio track
            if ( !eosSignalled && audioTime > segmentEndUs + PLAYBACK_UNIT_TIME ) {
                logDebug("doRun(%d), Signal End of Stream", audioTime);

                // post the buffer to wake up consumer thread
                releaseSegment2(prevSegment);
                releaseSegment2(segment);
                // Once this is set, the wait below parks the loop until a seek, new segments,
                // startPlayback or stop notifies playbackLock; a seek or new segments clear the
                // flag.
                eosSignalled = true;

                prepareEOSBuffer(audioTime);
                // Both flags are forced true so that a reader blocked on the water level wakes
                // even though fewer than WATER_LEVEL_COUNT buffers are queued.
                synchronized (stateLock) {
                    waterLevelReached = true;
                    bufferReady = true;
                    stateLock.notify();
                    logMessage("Deliver EOS Dummy Mixed Buffer...");
                }

                continue;
            }

            // Check if this Segment is finished
            if (segment != null && audioTime >= segment.getEndTime()) {
                logDebug("doRun(%d), End of Segment %s", audioTime, segment);
                segmentIndex++;
                prevSegment = segment;
                segmentLoaded = false;
                continue;
            }

            // Wait if mixed buffer queue is full (don't put too many data in the queue at once)
            synchronized (stateLock) {
                if (getMixedBufferCount() >= MIXED_BUFFER_COUNT) {
                    try {
                        logMessage("Mixed buffer queue is full... Waiting Begin");
                        stateLock.wait();
                        logMessage("Mixed buffer queue is full... Waiting End");
                    } catch (InterruptedException e) {
                        logError("doRun(), Interrupted at checking MixedBuffer size! (exception %s)", e.getMessage());
                        Thread.currentThread().interrupt();
                    }

                    // A seek that arrives while the queue is full wakes this wait through
                    // stateLock; restarting the loop handles the seek before any buffer for the
                    // old time is made.
                    synchronized(timeLock) {
                        if (seekTargetUs >= 0) {
                            logMessage("Mixed buffer queue is full... Seeking");
                            continue;
                        }
                    }

                    if (stopped) {
                        continue;
                    }
                }
            }

            // When segmentIndex is -1, there is no segment for this time,
            // so just put a null buffer
            if (segmentIndex != -1 && cutDataList != null && cutDataList.size() != 0) {

                // repeatedly get next mediaSample from decoder and fill to the buffer to get a buffer full of data
                prepareFixedBuffer(cutDataList);

                // build the new map table if segment changed
                boolean mapChanged = false;
                // A non-null result replaces the gain map and forces every track's volume
                // keyframes to be rebuilt in prepareMixedBuffer.
                Map<Cut, Double> newGainMap = AudioComposer.collectAudioCuts(segment, true);
                if (newGainMap != null) {
                    gainMap = newGainMap;
                    mapChanged = true;
                }

                // prepare a new mixed Buffer
                prepareMixedBuffer(cutDataList, audioTime, mapChanged);
            }
            else {
                // prepare an empty Buffer for no audio cut in this timeline range
                prepareNullMixedBuffer(audioTime);
            }


            // Wake up the renderer thread once there is enough data
            synchronized (stateLock) {
                // Strictly more than WATER_LEVEL_COUNT. bufferReady is set only here or at EOS, so
                // readers stay blocked after a seek until the queue refills.
                if (getMixedBufferCount() > WATER_LEVEL_COUNT) {
                    waterLevelReached = true;
                    bufferReady = true;
                    stateLock.notifyAll();
                    logMessage("Mixed buffer queue is filling correctly...");
                }

                // audioTime advances by exactly one unit per queued buffer, so buffer timestamps
                // are consecutive 30 ms steps from the start or seek time.
                audioTime += PLAYBACK_UNIT_TIME;
            }

            logDebug("doRun(%d), End", audioTime);

            // Clearing seekTo here limits forced seeking to the segment loaded right after a seek;
            // later segment changes continue from the running position.
            seekTo = -1;
        }

        // Release loaded segs
        releaseSegment2(segment);
        releaseSegment2(prevSegment);

        releaseCutData(cutDataList);

        synchronized (segmentLock) {
            pendingSegments = null;
        }

        logDebug("doRun DONE");
    }

    /** release the cut data of the list */
    public final void releaseCutData(ArrayList<AudioCutEffectProcessor> listToRelease) {
        if ( listToRelease == null ) {
            return;
        }

        logDebug("releaseCutData");
        for ( AudioCutEffectProcessor cutData : listToRelease ) {
            logDebug("releaseCutData: for cut %s", cutData.getAudioCut());
            cutData.release();
        }

        logDebug("releaseCutData DONE");
    }

    /** Fills the temp buffer of each cut with one buffer of data, reading and
     *  processing more samples as needed. A cut without sample gets a buffer of
     *  silence; a cut that runs out of samples gets the rest filled with 0.
     */
    public final void prepareFixedBuffer(ArrayList<AudioCutEffectProcessor> currAudioCutDataList) {

        if( currAudioCutDataList.size()==0 ){
            logError("prepareFixedBuffer currAudioCutDataList==0");
            return;
        }

        int trackCount = currAudioCutDataList.size();

        logMessage("prepareFixedBuffer: trackCount: %d", trackCount);

        for (int i = 0; i < trackCount; i++) {
            AudioCutEffectProcessor cutData = currAudioCutDataList.get(i);
            AudioBuffer tempBuf = cutData.getTempBuffer();
            AudioBuffer buf = cutData.getAudioBuffer();

            // A fresh pinned, read-only buffer of bufferSize skips the loop below, so the mixer
            // still gets a full unit for this slot.
            if(cutData.getAudioSample()==null) {
                // put 0 as buffers
                AudioBuffer newTempBuf = new AudioBuffer(bufferSize);
                newTempBuf.setWriteIndex(bufferSize);
                newTempBuf.pinned = true;
                newTempBuf.readOnly = true;
                cutData.setTempBuffer(newTempBuf);
            } else if (buf != null) {
                int availableBufSpace;
                boolean needsMoreBuffer;
                int dataSize;

                logMessage("prepareFixedBuffer: track %d, sample time %d~%d, data size %d",
                        i, cutData.getAudioStartUs(), cutData.getAudioEndUs(), buf.getReadableSize());

                // fill the buffer with data [only once in one round]
                tempBuf.readOnly = false;
                while ( !tempBuf.readOnly ) {
                    dataSize = buf.getReadableSize();
                    availableBufSpace = tempBuf.getWritableSize();
                    if (dataSize < 0 || availableBufSpace < 0) {
                        logError("Index of buffer is out of bounds.");
                    }
                    // True when all of buf fits, including when buf is empty; then it is copied
                    // and a new sample is read. Example: with 5292 bytes free and 4000 readable,
                    // all 4000 are copied and more is read; if that gives 4096, only 1292 are
                    // copied and 2804 stay in buf for the next round.
                    needsMoreBuffer = availableBufSpace >= dataSize;
                    logMessage("prepareFixedBuffer: data size %d, availableBufSpace %d, needsMoreBuffer %b",
                            dataSize, availableBufSpace, needsMoreBuffer);

                    if (needsMoreBuffer) {
                        // just copy the buf directly
                        if (dataSize > 0) {
                            tempBuf.copyFrom(buf, dataSize);
                            logTrace("prepareFixedBuffer, fixedBuf size %d/%d (A %d), index R%d, W %d",
                                    tempBuf.getReadableSize(), tempBuf.getCapacity(), tempBuf.getWritableSize(), tempBuf.getReadIndex(), tempBuf.getWriteIndex());
                        }
                    }
                    else {
                        // part of the data, leave the rest for the next round (data will stay in buf)
                        if (dataSize > 0) {
                            tempBuf.copyFrom(buf, availableBufSpace);
                            logTrace("prepareFixedBuffer, fixedBuf size %d/%d (A %d), index R%d, W %d",
                                    tempBuf.getReadableSize(), tempBuf.getCapacity(), tempBuf.getWritableSize(), tempBuf.getReadIndex(), tempBuf.getWriteIndex());
                        }
                    }

                    // get More Audio Samples
                    if (needsMoreBuffer) {
                        Sample.AudioSample sample = readMediaSample(cutData, -1);
                        // At the end of data the rest of the temp buffer is zeroed and the cut
                        // loses its sample and buffer, so later calls take the silent branch
                        // above.
                        if ( sample == null || sample.data == null || sample.isEndOfStream() ) {
                            // no more data: fill the rest with 0
                            tempBuf.fillWith((byte) 0);
                            tempBuf.pinned = true;

                            cutData.setAudioSample(null); // clear the audio sample
                            cutData.setAudioBuffer(null); // clear the audio buf
                            logMessage("Set EOS for cut %s", cutData.getAudioCut());
                        }
                        else {
                            // The same order as in initAudioCutData: resample to the output
                            // format, then time stretch, de-noise and the audio effect.
                            cutData.doAudioResample();
                            cutData.applyTimeStretchEffect();
                            cutData.applyDeNoiseEffect();
                            cutData.applyAudEffect();
                        }
                    }

                    // Only a full temp buffer ends the loop; the read index is rewound so the
                    // mixer reads it from the start.
                    if (tempBuf.getWritableSize() == 0) {
                        logMessage("FixedBuf is ready");
                        tempBuf.readOnly = true;
                        tempBuf.setReadIndex(0);
                    }
                }
            }
        }

        logMessage("prepareFixedBuffer DONE");
    }

    public final void initSinkListener(){
        if (pipeline == null) {
            return;
        }
        logTrace("initialSinkListener");

        pipeline.removeListener(sinkListener);
    }

    /** Create a new cut data list for the segment, reusing old processors where the cut matches.
     */
    public final ArrayList<AudioCutEffectProcessor> buildNewCutList(Segment2 segment, ArrayList<AudioCutEffectProcessor> oldAudioCutDataList) {
        if ( segment == null ) {
            return null;
        }

        logDebug("getNewCutList");

        ArrayList<AudioCutEffectProcessor> newDataList = new ArrayList<>();

        List<Segment> segments = segment.getSegments();
        for (Segment curr : segments) {
            if (curr instanceof SegmentCut) {
                SegmentCut ssCut = (SegmentCut) curr;
                Cut cut = ssCut.getCut();
                Media media = cut.getMedia();
                // Virtual cuts and cuts whose media is not AudioMedia get no processor, so they
                // never reach the mixer.
                if (cut instanceof VirtualCut || !(media instanceof AudioMedia)) {
                    continue;
                }

                AudioCutEffectProcessor reuseCutData = null;
                if (oldAudioCutDataList != null) {
                    for (AudioCutEffectProcessor oldDataItem : oldAudioCutDataList) {
                        // Matching here is by equals, while the sink listener matches by identity.
                        if (oldDataItem.getAudioCut().equals(cut)) {
                            reuseCutData = oldDataItem;
                            break;
                        }

                        // Look for a possible replaced Cut
                        Cut next = cut.getNext();
                        if ( next != null &&
                             (next.equals(oldDataItem.getAudioCut()) ||
                              next.equals(oldDataItem.getAudioCut().getNext())) ) {
                            oldDataItem.setAudioCut(cut);
                            reuseCutData = oldDataItem;
                            break;
                        }
                    }
                }

                if (reuseCutData != null) {
                    logDebug("getNewCutList, reuse for %s", cut);

                    newDataList.add(reuseCutData);
                }
                else {
                    logDebug("getNewCutList, new for %s", cut);

                    newDataList.add(new AudioCutEffectProcessor(cut, previewMode));
                }
            }
        }

        logDebug("getNewCutList DONE: size: %d", newDataList.size());
        return newDataList;
    }

    public final void removeUnusedCutData(ArrayList<AudioCutEffectProcessor> newCutList, ArrayList<AudioCutEffectProcessor> oldCutList) {
        // With a null new list nothing is released here.
        if (newCutList == null || oldCutList == null) {
            return;
        }

        logDebug("removeUnusedCutData");

        //remove the unused cutData
        for (int i = 0; i < oldCutList.size(); i++) {
            boolean useOldIndex = false;
            for (int j = 0; j < newCutList.size(); j++) {
                if (newCutList.get(j).equals(oldCutList.get(i))) {
                    useOldIndex = true;
                    break;
                }
            }

            if (!useOldIndex) {
                logDebug("removeUnusedCutData: index: %d for cut %s", i, oldCutList.get(i).getAudioCut());

                // Old processors that were not carried over into the new list are released.
                oldCutList.get(i).release();
            }
        }

        logDebug("removeUnusedCutData DONE");
    }

    // reset Audio Renderer to the resume time
    public final void resetAudioRenderer() {
        // resumeTimeUs is written only by seekTo, so after new segments the renderer goes back to
        // the last seek target, or 0 if there was none.
        renderer.seek(resumeTimeUs);

        // A renderer in state 3 is stopped and played again; in other states only the seek is
        // made.
        if ((renderer.getRenderState() == 3)) {
            logDebug("resetAudioRenderer: stop and play");
            renderer.stopPlayback();
            renderer.play();
        }
    }

    // release the segment and wait until the pipeline is done with it
    public final void releaseSegment2(Segment2 seg){
        if(seg == null || pipeline == null){
            return;
        }

        final Object completionLock = new Object();

        // The lock is held across releaseSegment so that a completion callback on another thread
        // cannot notify before wait() begins; the callback blocks until wait() releases the lock.
        synchronized (completionLock) {
            logDebug("releaseSegment: segment %s", seg);

            // Schedule resource release.
            pipeline.releaseSegment(seg, null, new ResourceCacheManager.PrepareListener() {
                @Override
                public void onRequestComplete(ResourceCacheManager.SegmentRequest segmentRequest) {
                    synchronized (completionLock) {
                        completionLock.notifyAll();
                    }
                }

                @Override
                public void onRequestFailed(ResourceCacheManager.SegmentRequest segmentRequest) {
                    synchronized (completionLock) {
                        completionLock.notifyAll();
                    }
                }
            });

            try {
                completionLock.wait();
            }
            catch (InterruptedException e) {
                logError("releaseSegment(), Interrupted! (exception %s)", e.getMessage());
                Thread.currentThread().interrupt();
            }

            logDebug("releaseSegment: END, segment %s", seg);
        }
    }

    public final Segment2 loadSegmentByIndex(List<Segment2> segments, int index, boolean preload) {
        if (segments == null || segments.size() <= 0) {
            return null;
        }

        logDebug("loadSegmentByIndex: index: %d preload: %b", index, preload);

        // Get next seg
        Segment2 seg = null;
        // An index out of range, including -1, loads nothing and returns null.
        if (index >= 0 && index < segments.size()) {
            seg = segments.get(index);
        }

        if (seg != null) {
            if (preload) {
                logDebug("loadSegmentByIndex: preload segment: %s", seg);

                // Notify pipeline to start preloading the next segment
                pipeline.preloadSegment(seg, null, null);
            } else {
                // Stuff the next segment into the pipeline for rendering
                logDebug("loadSegmentByIndex: load segment: %s", seg);
                pipeline.loadSegment(seg, null);
            }
        }

        logDebug("loadSegmentByIndex: END index: %d preload: %b", index, preload);

        return seg;
    }

    public final int findSegmentIndexByTime(List<Segment2> segments, long time) {
        logDebug("getAudioSegmentIndexByTime: %d", time);

        if (segments != null) {
            // Look for indexed segment
            for (int i = 0; i < segments.size(); i++) {
                Segment2 s = segments.get(i);
                // Returns the first segment whose end is at or after time, so a time equal to an
                // end picks the earlier segment and the loop moves on at once. With ends 1,000,000
                // and 2,500,000, time 1,200,000 gives 1, and time 3,000,000, past the last end,
                // also gives 1.
                if (s.getEndTime() >= time) {
                    return i;
                }
            }

            // Nothing found, use the closest defined segment
            if (segments.size() > 0) {
                return (time >= 0) ? segments.size() - 1 : 0;
            }
        }

        // Nothing available...
        return -1;
    }

    public final void applySegment(Segment2 segment) {
        // Check for cut changes...
        ArrayList<AudioCutEffectProcessor> curList =
                buildNewCutList(segment, cutDataList);

        // Remove unused cut data in the list
        removeUnusedCutData(curList, cutDataList);

        // Rebuild the gain map
        cutDataList = curList;
        // gainMap must be set before initAudioCutData, which looks up every cut with an effect
        // config in it.
        gainMap = AudioComposer.getAudioCuts(segment);
    }

    /** init AudioCutData
     *
     *  @param currTime   media current time
     *  @param forceSeek  is seek
     */
    public final void initAudioCutData(long currTime, boolean forceSeek) {
        if (cutDataList == null || cutDataList.size() == 0) {
            return;
        }

        logDebug("initAudioCutData: currPosUs: %d, isSeek %b, AudioCutDataList size: %d", currTime, forceSeek, cutDataList.size());

        int trackCount = cutDataList.size();
        // The mixer gets one input per processor; each processor's cut index is its input slot,
        // which prepareMixedBuffer uses.
        getOrCreateMixer().setInputCount(trackCount);
        logTrace("AudMixer, set input count %d", trackCount);

        // set up each audio cut processor
        for (int i = 0; i < trackCount; i++) {
            AudioCutEffectProcessor audioCutData = cutDataList.get(i);
            final Cut cut = audioCutData.getAudioCut();

            if (cut.getMediaStart() < 0) {
                logError("initAudioCutData: getMarkInTime < 0");
            }

            // set up resample
            boolean isNewEntry = false; // is new segment item

            // isNewEntry is true only for a processor without a resampler yet, i.e. one being set
            // up for the first time.
            if ( audioCutData.getResampler() == null ) {
                audioCutData.createResampler();
                isNewEntry = true;
            }
            audioCutData.setCutIndex(i);

            // add fx if needed
            AudioEffect audioFx = audioCutData.getEffectConfig();
            // The time stretch effect is rebuilt when its enabled state differs from isLoaded(),
            // and always on a seek; de-noise and the audio effect only when their state or type
            // differs.
            if ( audioFx != null && (audioCutData.isTimeStretchEnabled() != audioFx.isLoaded() || forceSeek) ) {
                audioCutData.createTimeStretchEffect(audioFx.isLoaded());
            }
            if ( audioFx != null && audioCutData.isDeNoiseEnabled() != audioFx.isPending() ) {
                audioCutData.createDeNoiseAudEffect(audioFx.isPending());
            }
            if ( audioFx != null && audioCutData.getEffectType() != audioFx.getEffectType() ) {
                audioCutData.createAudEffect(audioFx.getEffectType());
            }

            // set up mixer volume keyframe
            if ( audioFx != null && gainMap.containsKey(cut) ) {
                final long timelineStart = cut.getTimelineStart();
                final long timelineEnd = cut.getTimelineEnd();
                final TimeWarp tw = cut.getKenBurns();
                final double weight1 = gainMap.get(cut);

                // Keyframes are read under the effect's lock and then marked consumed, so
                // prepareMixedBuffer rebuilds them only after new weight changes.
                audioFx.lock();
                try {
                    getOrCreateMixer().clearKeyframes(i);

                    // send sound keyframes to the mixer
                    int kfCount = audioFx.getKeyFrameCount();
                    if ( kfCount > 0 ) {
                        for ( int kf=0; kf<kfCount; kf++ ) {
                            final long kfTimeRel = tw.getRelativeTimelinePosition(audioFx.getKeyFrameTime(kf));
                            final long kfTime = kfTimeRel + timelineStart;
                            final double weight2 = audioFx.isMuted() ? 0.0 : audioFx.getKeyFrameWeight(kf);
                            // Keyframe times are divided by 1000, the same scale as the render
                            // time passed to mixer input, so keys and input timestamps line up.
                            final int timeUs = (int) (kfTime / 1000);
                            // Volume in percent of the product of both weights, truncated: gain
                            // 0.8 and keyframe weight 0.5 give 40. When muted, the keyframe times
                            // stay but every value is 0.
                            final int value = (int) (weight1 * weight2 * 100);
                            getOrCreateMixer().setKeyframe(i, timeUs, value);

                            logTrace("AudMixer, track %d, add KF (%d, %d) [GW %f, KF %f]", i, timeUs, value, weight1, weight2);
                        }
                    }
                    else {
                        // Without keyframes, one key at time 0 holds the effective gain for the
                        // whole cut.
                        final double weight3 = audioFx.getEffectiveGain();
                        final int value = (int) (weight1 * weight3 * 100);
                        getOrCreateMixer().setKeyframe(i, 0, value);

                        logTrace("AudMixer, track %d, volume %d, for time %d~%d [GW %f, CW %f]", i, value, timelineStart, timelineEnd, weight1, weight3);
                    }
                    audioFx.resetWeightUpdated();
                } finally {
                    audioFx.unlock();
                }
            }
            else {
                // A track without effect config, or without an entry in the gain map, is mixed at
                // volume 0.
                getOrCreateMixer().setKeyframe(i, 0, 0);

                logTrace("AudMixer, null audioFx, track %d, volume 0", i);
            }

            // set up mark in / out time
            long sourceSeekTime = CutTiming.computeSeekTime(audioCutData.getAudioCut(), currTime, isNewEntry, true, false);
            logDebug("initAudioCutData: %s, isNewData %b, mediaSeek %d, range %d~%d", audioCutData.getAudioCut(), isNewEntry, sourceSeekTime, audioCutData.getAudioStartUs(), audioCutData.getAudioEndUs());

            // this is needed
            //   1. need do seek
            //   2. the audio buffer is dirty
            // and
            //   3. need new samples

            // read new sample if it's out of the range of the current sample
            boolean needSeek = forceSeek || audioCutData.isDirty();
            boolean inSampleRange = audioCutData.isInRange(sourceSeekTime);
            if (needSeek && !inSampleRange) {
                Sample.AudioSample sample = readMediaSample(audioCutData, sourceSeekTime);
                if (sample != null && sample.data != null) {
                    // fill buffer
                    AudioBuffer tempBuf = new AudioBuffer(bufferSize);
                    audioCutData.setTempBuffer(tempBuf);
                    audioCutData.setAudioSample(sample);

                    // update the offsets
                    if (audioCutData.getAudioBuffer() == null) {
                        logDebug("initAudioCutData: recreate audio buffer for %s", audioCutData.getAudioCut());
                        audioCutData.setAudioBuffer(new AudioBuffer());
                    }
                    else if (forceSeek) {
                        logDebug("initAudioCutData: seek, update new audio buffer for %s", audioCutData.getAudioCut());
                        audioCutData.setAudioBuffer(new AudioBuffer());
                    }

                    // stop the effect if seek
                    if (audioCutData.getAudEffect() != null && forceSeek) {
                        logDebug("initAudioCutData: seek, update audEffectBuffer for %s", audioCutData.getAudioCut());
                        audioCutData.stopEffects();
                    }

                    //re-index our offsets for our buffers
                    logDebug("initAudioCutData: cut: %s isNewData: %b mediaSeek: %d", audioCutData.getAudioCut(), isNewEntry, sourceSeekTime);
                    if (audioCutData.getAudioBuffer() != null) {
                        audioCutData.doAudioResample();
                        audioCutData.applyTimeStretchEffect();
                        audioCutData.applyDeNoiseEffect();
                        audioCutData.applyAudEffect();

                        // Moves the read index within the processed buffer to the seek time.
                        audioCutData.updateAudioBufferIndex(sourceSeekTime);
                    }
                }
                else {
                    logDebug("clear AudioData for null sample");

                    //clean and exit the data handler
                    audioCutData.setAudioSample(null);
                    audioCutData.setAudioBuffer(null);
                    audioCutData.setTempBuffer(null);
                }
            }
            else {
                logDebug("initAudioCutData: use old sample for %s", audioCutData.getAudioCut());

                if ( needSeek ) {
                    audioCutData.updateAudioBufferIndex(sourceSeekTime);
                }
            }
        }

        logDebug("initAudioCutData DONE");
    }

    /** Read an AudioSample of the cut from the pipeline, skip the invalid samples
     *  return null if no sample could be read
     */
    public final Sample.AudioSample readMediaSample(AudioCutEffectProcessor item, long seekTimeUs) {
        logDebug("getMediaSample: %s, mediaSeekTo: %d", item.getAudioCut(), seekTimeUs);

        Sample.AudioSample ret = null;
        long realSeekTimeUs = -1; // actual media time where we are seeking to

        try {
            // The sample is read back from the processor, where onFrameReady stores it; clearing
            // it first keeps an older sample from being returned when nothing new arrives.
            item.setAudioSample(null);

            boolean needNewSample = true;

            while (!stopped
                    && pipeline.hasSlot(item.getAudioCut())) {

                // seek
                if (seekTimeUs != -1) {
                    realSeekTimeUs = seekTimeUs;

                    pipeline.seekCut(item.getAudioCut(), seekTimeUs);
                    needNewSample = true;
                }
                else {
                    needNewSample = pipeline.nextBuffer(item.getAudioCut());
                }
                ret = item.getAudioSample(); // get buffer, if exists

                // set up for next iteration
                if (needNewSample && (ret == null || ret.data==null)) {
                    // Null sample, try looping around
                    seekTimeUs = -1;
                    continue;
                }

                break;
            }

        }
        catch (UnsupportedOperationException | UnknownError | IOException ex) {
            // treated as no sample
        }

        if ( ret != null && ret.data != null ) {
            logDebug("getMediaSample: END: %s, seekTo %d, sample time %d, size %d, EOF %b", item.getAudioCut(), realSeekTimeUs, ret.info.presentationTimeUs, ret.info.size, ret.isEndOfStream());
        }
        else {
            logDebug("getMediaSample: END: %s, seekTo %d, sample null", item.getAudioCut(), realSeekTimeUs);
        }
        return ret;
    }

    public void createRenderer() {
        this.renderer = new AudioRenderer(new BufferProvider());
    }

    /**
     * Matches pipeline callbacks to processors in cutDataList; returns false for non-audio formats
     * and for cuts not in the list.
     */
    public class MixerSinkListener implements ResourceCacheManager.SegmentListener {
		@Override
		public boolean onFormatReady(Cut cut, SurfaceTextureHandler oesHandler, MediaFormat mediaFormat) {
            if (mediaFormat == null || !mediaFormat.getString (MediaFormat.KEY_MIME).contains("audio")) {
                return false;
            }

            // look for matched cut item
            AudioCutEffectProcessor target = null;
            for (AudioCutEffectProcessor e : cutDataList) {
                // Identity match against the current cut list.
                if (cut == e.getAudioCut()) {
                    target = e;
                    break;
                }
            }
            if (target == null) {
                logDebug("onOutputFormatChanged, no target found for %s", cut);
                return false;
            }

            logDebug("onOutputFormatChanged, %s", mediaFormat);
            int recvSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int recvChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int recvSampleSize = format.outputSampleSize;
            // bit-width is in bits, e.g. 16 gives 2 bytes; without it the output sample size is
            // assumed.
            if (mediaFormat.containsKey("bit-width")) {
                final int BYTE_SIZE = 8;
                recvSampleSize = mediaFormat.getInteger("bit-width") / BYTE_SIZE;
            }
            logDebug("onOutputFormatChanged, for cut %s, SampleRate %d, ChannelCount %d, SampleSize %d", cut, recvSampleRate, recvChannelCount, recvSampleSize);
            target.setInputFormat(recvSampleRate, recvChannelCount, recvSampleSize);

            // recreate output resampler
            target.updateOutputFormat(format);
            return true;
		}

			@Override
		public boolean onFrameReady(Cut cut, SurfaceTextureHandler oesHandler, Sample sample) {
            // look for matched cut item
            AudioCutEffectProcessor target = null;
            for (AudioCutEffectProcessor e : cutDataList) {
                if (cut == e.getAudioCut()) {
                    target = e;
                    break;
                }
            }

            if (target != null && sample instanceof Sample.AudioSample) {
                logDebug("onSampleRead %d, for %s", sample.info.presentationTimeUs, target.getAudioCut());
                // This is how samples reach readMediaSample.
                target.setAudioSample((Sample.AudioSample) sample);
                return true;
            }
            else {
                if (sample.info == null) {
                    logDebug("onSampleRead but sample.info was null");
                }
                else {
                    logDebug("onSampleRead %d, no target found for %s", sample.info.presentationTimeUs, cut);
                }
                return false;
            }
        }

        @Override
        public boolean onTextureReady(Cut cut, SurfaceTextureHandler oesHandler) {
            // ignore
            return false;
        }

	}

    /** Queue a dummy mixed buffer which contains no buffer data and the
     * end-of-stream flag. It is used to notify AudioRenderer to deliver EOS.
     */
    public final void prepareEOSBuffer(long renderTimeUs) {
        logMessage("prepareEOSDummyMixedBuffer");

        // Holds no data, only the timestamp and the end-of-stream flag.
        AudioBuffer eosMixedBuffer = new AudioBuffer();
        eosMixedBuffer.timestamp = renderTimeUs;
        eosMixedBuffer.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        addToMixedBuffer(eosMixedBuffer);

        logMessage("prepareEOSDummyMixedBuffer DONE: preparedBuf.prepareEOSDummyMixedBuffer: %d", eosMixedBuffer.timestamp);
    }

    /** Queue a buffer of silence for a time without audio cuts */
    public final void prepareNullMixedBuffer(long renderTimeUs) {
        logMessage("prepareNullMixedBuffer");

        AudioBuffer preparedBuf = new AudioBuffer(bufferSize);
        // The write index at the end marks all bufferSize bytes readable, so this stands for a
        // whole 30 ms unit; flags carry bufferFlags like mixed buffers.
        preparedBuf.setWriteIndex(bufferSize);
        preparedBuf.timestamp = renderTimeUs;
        preparedBuf.flags = bufferFlags;
        addToMixedBuffer(preparedBuf);

        logMessage("prepareNullMixedBuffer DONE: preparedBuf.mPresentationTimeUs: %d", preparedBuf.timestamp);
    }

    public final void prepareMixedBuffer(ArrayList<AudioCutEffectProcessor> currAudioCutDataList, long renderTimeUs, boolean mapChanged) {

        if( currAudioCutDataList.size()==0 ){
            logError("prepareMixedBuffer currAudioCutDataList==0");
            return;
        }
        int trackCount = currAudioCutDataList.size();

        logMessage("prepareMixedBuffer: Time %d, trackCount: %d", renderTimeUs, trackCount);

        // update volume keyframes
        for (int i=0; i<trackCount; i++) {
            AudioCutEffectProcessor item = currAudioCutDataList.get(i);
            // The mixer slot is the cut index set in initAudioCutData, not the list position.
            int index = item.getCutIndex();
            AudioEffect audioFx = item.getEffectConfig();
            Cut cut = item.getAudioCut();

            // set up mixer volume keyframe
            if ( audioFx != null && gainMap.containsKey(cut) ) {
                boolean keyFrameChanged = audioFx.isWeightUpdated();
                // Keyframes are rebuilt only when the gain map changed or the effect's weights
                // changed since the last rebuild.
                if ( mapChanged || keyFrameChanged ) {
                    final long timelineStart = cut.getTimelineStart();
                    final long timelineEnd = cut.getTimelineEnd();
                    final TimeWarp tw = cut.getKenBurns();
                    final double weight1 = gainMap.get(cut);

                    getOrCreateMixer().clearKeyframes(index);

                    int kfCount = audioFx.getKeyFrameCount();
                    if ( kfCount > 0 ) {
                        for ( int kf=0; kf<kfCount; kf++ ) {
                            final long kfTimeRel = tw.getRelativeTimelinePosition(audioFx.getKeyFrameTime(kf));
                            final long kfTime = kfTimeRel + timelineStart;
                            final double weight2 = audioFx.isMuted() ? 0.0 : audioFx.getKeyFrameWeight(kf);
                            final int timeUs = (int) (kfTime / 1000);
                            final int value = (int) (weight1 * weight2 * 100);
                            getOrCreateMixer().setKeyframe(index, timeUs, value);

                            logTrace("     update AudioMixer, track %d, add KF (%d, %d) [GW %f, KF %f]", index, timeUs, value, weight1, weight2);
                        }
                    }
                    else {
                        final double weight3 = audioFx.getEffectiveGain();
                        final int value = (int) (weight1 * weight3 * 100);
                        getOrCreateMixer().setKeyframe(index, 0, value);

                        logTrace("     update AudioMixer, track %d, volume %d, for time %d~%d [GW %f, CW %f]", index, value, timelineStart, timelineEnd, weight1, weight3);
                    }

                    audioFx.resetWeightUpdated();
                }
            }
        }

        // prepare a Mixed Buffer with full data filled.
        AudioBuffer preparedBuf = new AudioBuffer(bufferSize);

        // set up sound data for AudioMixer
        for (int i = 0; i < trackCount; i++) {
            AudioCutEffectProcessor item = currAudioCutDataList.get(i);
            int index = item.getCutIndex();
            logMessage("  AudioCutData for %s", item.getAudioCut());

            // input data (PCM)
            logMessage("     Sample time %d ~ %d, buffer data size %d", item.getAudioStartUs(), item.getAudioEndUs(), item.getAudioBuffer() == null ? -1 : item.getAudioBuffer().getReadableSize());

            AudioBuffer fixedBuf = item.getTempBuffer();
            if (fixedBuf != null) {
                // Every input gets exactly samplesPerBuffer samples, with the render time on the
                // same /1000 scale as the keyframes.
                getOrCreateMixer().input(index, fixedBuf.getByteBuffer(), samplesPerBuffer, (int) (renderTimeUs / 1000));
                logMessage("AudioMixer, input %d, sample count %d (buffer size %d)", index, samplesPerBuffer, fixedBuf.getCapacity());
                // Advances by a full unit, i.e. bufferSize bytes, so the next prepareFixedBuffer
                // refills the whole buffer.
                fixedBuf.increaseReadIndex(samplesPerBuffer * format.outputSampleSize * format.outputChannelCount); // increase read index
            }
        }

        // output data (PCM)
        int sampleCount = getOrCreateMixer().output(preparedBuf.getByteBuffer());
        logMessage("AudioMixer, output, sample count %d", sampleCount);
        // Only the samples the mixer actually produced become readable; fewer samples give a
        // shorter buffer.
        preparedBuf.increaseWriteIndex(sampleCount * format.outputSampleSize * format.outputChannelCount);
        preparedBuf.timestamp = renderTimeUs;
        preparedBuf.flags = bufferFlags;

        // Add the buffer to our queue
        addToMixedBuffer(preparedBuf);
        logMessage("prepareMixedBuffer DONE: preparedBuf.mPresentationTimeUs: %d", preparedBuf.timestamp);
    }

    /**
     * Source handed to AudioRenderer; gives out queued mixed buffers to the renderer.
     */
    public class BufferProvider implements BufferSource {
        @Override
        public AudioBuffer getNextBuffer() {
            logMessage("onGetBuffer");
            AudioBuffer buffer;

            // An empty queue makes the renderer wait for the water level again.
            if (getMixedBufferCount() == 0) {
                waterLevelReached = false;
            }

            synchronized (stateLock) {
                // Waits for the water level, not bufferReady; stop also ends the wait, and the
                // poll may then return null.
                while (!waterLevelReached && !stopped) {
                    try {
                        logMessage("onGetBuffer... waiting... mWaterLevel == false");
                        stateLock.wait();
                    } catch (InterruptedException e) {
                        logError("onGetBuffer(), Interrupted! (exception %s)", e.getMessage());
                        Thread.currentThread().interrupt();
                    }
                }
            }

            buffer = pollOneMixedBuffer();

            synchronized (stateLock) {
                // Make sure that the buffer is still good data (may be after a seek)
                if (bufferReady == false) {
                    // Stop the buffers from being used...
                    buffer = null;
                }
                stateLock.notifyAll();  // if there is empty space in the array, let mPlaybackThread add data to it.
            }

            logMessage("onGetBuffer DONE");
            return buffer;
        }

        @Override
        public void onEndOfStream() {
            logTrace("End Of Stream");
            // startPlayback then refuses to play until a seek or new segments clear the flag.
            endOfStream = true;
        }
    }
}
