/*
 * Plays an animated GIF as a session of indexed frames. A background thread loads and scales the
 * file, builds a table of cumulative frame start times and marks the decoder ready. requestFrame
 * maps a presentation time to a frame index through getIndex, which blocks on mLock until loading
 * is done. It hands the frame's bitmap to the sink only when the index changes. mLock guards the
 * decoder state shared by the loader thread, release and stop, while the session monitor
 * serializes setSink, requestFrame and release.
 */
package app.media.playback;

import android.graphics.Bitmap;
import android.util.Log;

import com.torletro.cesar.media.animationGIF.GifDecoder;

import java.util.Locale;

import media.slot.BitmapSink;

public class GifPlaybackSession implements PlaybackSession {

    public static final String TAG = "a";

    public String mPath = null;

    public GifDecoder mDecoder = null;

    public int mFrameCount;

    public long mDuration;

    /**
     * Holds mFrameCount + 1 entries: entry i is frame i's start time and the last entry is the
     * total duration, so frame i covers [mFrameTimes[i], mFrameTimes[i + 1]).
     */
    public long[] mFrameTimes;

    public int mLoopCount;

    public boolean mDecoderReady = false;

    /**
     * Index last sent to the sink; -1 means nothing has been sent, so the first request always
     * delivers.
     */
    public int mLastIndex = -1;

    public final int mMaxSize;
    public BitmapSink mSink = null;

    public final Object mLock = new Object();

    public boolean mClosed = false;

    public boolean mReleased = false;

    public boolean mStopped = false;

    // The decoder is set up on a background thread.
    public GifPlaybackSession(String path, int maxSize) {
        mPath = path;
        mMaxSize = maxSize;

        // setupDecoder holds mLock for the whole load, so an early getIndex call waits instead of
        // reading a half-built frame table.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setupDecoder();
            }
        }).start();

        logDebug("AnimationGifPlaybackSession %s, max size %d", mPath, maxSize);
    }

    @Override
    public synchronized void setSink(BitmapSink sink) {
        logDebug("addSink");

        mSink = sink;

        logDebug("addSink END");
    }

    @Override
    public synchronized boolean requestFrame(long presentationTimeUs) {
        boolean continuePlaying = false;

        int index = getIndex(presentationTimeUs);
        logVerbose("requestFrame: presentationTimeUs %d, index %d", presentationTimeUs, index);

        // An unchanged index sends nothing and returns false, even if later frames remain.
        if (index == mLastIndex) {
            // re-use the previous sample.
            logVerbose("requestFrame: presentationTimeUs %d, using old sample", presentationTimeUs);
            continuePlaying = false;

        } else {
            mLastIndex = index;
            Bitmap bitmap = mDecoder != null ? mDecoder.getFrame(index) : null;
            if (mSink != null && bitmap != null) {
                mSink.onFrame(bitmap, mDecoder.getWidth(), mDecoder.getHeight());
            }

            // True for every frame but the last; for a 3-frame GIF, index 2 returns false.
            continuePlaying = index + 1 < mFrameCount;
        }

        logVerbose("requestFrame: presentationTimeUs %d, End", presentationTimeUs);

        return continuePlaying;
    }


    @Override
    public synchronized void release() {
        logDebug("release");
        // Setting mReleased under mLock makes a loader that has not started skip loading. If the
        // loader is mid-load, this call blocks until the load ends and then discards the result.
        synchronized (mLock) {
            mReleased = true;
            releaseDecoder();
        }
        logDebug("release END");
    }

    @Override
    public void stop() {
        logDebug("stop");
        synchronized (mLock) {
            mStopped = true;
            mLock.notifyAll();
        }
    }

    public final void releaseDecoder() {
        logDebug("releaseDecoder");

        if (mDecoder != null) {
            mDecoder.close();
        }
        mDecoder = null;

        mFrameCount = 0;
        mDuration = 0;
        mFrameTimes = null;
    }

    public final void setupDecoder() {
        synchronized (mLock) {
            logDebug("setupDecoder");

            // Released before loading began: still mark the decoder ready so getIndex waiters are
            // freed. mFrameCount stays 0, so they return index 0.
            if (mReleased) {
                mDecoderReady = true;
                mLock.notifyAll();
                return;
            }

            mDecoder = new GifDecoder();
            try {
                if (mDecoder.loadScaled(mPath, mMaxSize)) {
                    // Read frame metadata
                    mFrameCount = mDecoder.getFrameCount();
                    mFrameTimes = new long[mFrameCount + 1];//The additional last item is duration.
                    long timeUs = 0;
                    // Example with delays 100000, 200000 and 100000: start times are 0, 100000 and
                    // 300000, and the duration is 400000.
                    for (int i = 0; i < mFrameCount; i++) {
                        long usPerFrame = mDecoder.getFrameDelay(i);
                        mFrameTimes[i] = timeUs;
                        timeUs += usPerFrame;
                    }
                    mDuration = timeUs;
                    mFrameTimes[mFrameCount] = mDuration;
                    mLoopCount = mDecoder.getLoopCount();
                    logDebug("  File %s is loaded, total %d frames, duration %d, loop count %d", mPath, mFrameCount, mDuration, mLoopCount);

                } else {
                    logError("Error to read GIF file");
                    releaseDecoder();
                }

            } catch (Exception ex) {
                logError("  Fail to setup decoder: %s", ex.getMessage());
                releaseDecoder();
            }

            // Set on failure too, so waiters are released. releaseDecoder has zeroed mFrameCount
            // by then, so getIndex returns 0.
            mDecoderReady = true;

            mLock.notifyAll();
        }
    }

    /**
     * Get frame index matching with presentation time
     */
    public final int getIndex(long presentationTimeUs) {
        synchronized (mLock) {
            try {
                while (!mDecoderReady) {
                    logDebug("getIndex, waiting for DecoderReady");
                    // The timeout is in milliseconds, and a timed-out wait without a stop loops
                    // again, so only readiness or a stop ends the wait.
                    mLock.wait(2000000);

                    if (mStopped) {
                        logError("getIndex, break decoding");
                        break;
                    }
                }

            } catch (InterruptedException e) {
                logError("getIndex(), Interrupted! (exception %s)", e.getMessage());
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }

            if (mFrameCount == 0 || 0 == mDuration) {
                return 0;
            }

            // With the table above and mLoopCount 0, 450000 gives cycle 1 and time 50000, so index
            // 0. With mLoopCount 1 the same time is past the last loop and is clamped to 399999,
            // which holds the last frame, index 2.
            int cycle = (int)(presentationTimeUs / mDuration);
            long timeUs = 0;

            if (mLoopCount != 0 && (cycle >= mLoopCount || cycle < 0)) {
                timeUs = mDuration - 1;

            } else {
                // Make it positive.
                if (presentationTimeUs < 0) {
                    // Division truncates toward zero, so -100000 gives cycle 0; adding one
                    // duration gives 300000, which is index 2.
                    presentationTimeUs -= (cycle - 1) * mDuration;
                }
                timeUs = presentationTimeUs % mDuration;
            }

            int index = 0;
            // timeUs is always below mDuration, the table's last entry, so the loop breaks at an
            // index below mFrameCount.
            for (; index < mFrameCount; ++index) {
                if (timeUs < mFrameTimes[index + 1]) {
                    break;
                }
            }

            logDebug("getIndex(), presentation time %d -> index %d", timeUs, index);
            return index;
        }
    }

    public final String logPrefix() {
        return "[" + hashCode() + "] ";
    }

    public final void logDebug(String format, Object... args) {
    }

    public final void logVerbose(String format, Object... args) {
    }

    public final void logError(String format, Object... args) {
        Log.e(TAG, logPrefix() + String.format(Locale.US, format, args));
    }
}
