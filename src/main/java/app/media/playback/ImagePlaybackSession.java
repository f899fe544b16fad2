/*
 * Plays a list of still images as a timed slideshow, one image per mFrameIntervalUs, wrapping
 * after the last. requestFrame maps the time to an index and waits for the background decode
 * thread. It starts a decode if the wanted image is not already decoded, passes the result to the
 * sink, then prefetches the next image. The flags mDecoding, mDecodingIndex and mDecodedIndex,
 * together with mDecodedBitmap, form a handshake guarded by mLock; the notifyAll at the end of
 * decodeImage wakes requestFrame and release. One BitmapFactory.Options object is reused for every
 * decode, and its mCancel flag lets requestFrame and stop cut a decode short.
 */
package app.media.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.audio.recorder.StringUtils;
import app.editor.MovieEditor;
import app.movie.render.ErrorHandler;

import media.slot.BitmapSink;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ImagePlaybackSession implements PlaybackSession {

    public static final String TAG = "c";

    /**
     * A copy made unmodifiable, so later changes to the caller's list do not affect indexing. It
     * must be non-empty, because indexForTime takes a modulo by its size.
     */
    public final List<String> mPaths;

    public final long mFrameIntervalUs;

    public final boolean mProductionMode;

    public final int mMaxSize;

    /**
     * Index whose bitmap the sink last received; -1 until the first delivery.
     */
    public int mCurrentIndex = -1;

    public Bitmap mCurrentBitmap = null;

    public BitmapSink mSink = null;

    /**
     * Result of the latest decode, waiting to be shown; it is paired with mDecodedIndex, which is
     * -1 when there is none.
     */
    public Bitmap mDecodedBitmap = null;

    public int mDecodedIndex = -1;

    public Thread mDecodeThread = null;

    public final Object mLock = new Object();

    public int mDecodingIndex = -1;

    public boolean mDecoding = false;

    public boolean mReleased = false;

    /**
     * Volatile because stop writes it without holding the session monitor or mLock.
     */
    public volatile boolean mStopped;

    // Raises the sample-size thresholds on devices with more memory.
    public final float mScalingFactor;

    /**
     * Shared by every decode; fields set for one image, such as inSampleSize, carry over until
     * they are overwritten.
     */
    public final BitmapFactory.Options mDecodeOptions = new BitmapFactory.Options();
    public ImagePlaybackSession(List<String> paths, int maxSize, long frameIntervalUs, boolean productionMode) {
        mPaths = Collections.unmodifiableList(new ArrayList<>(paths));
        mMaxSize = maxSize;
        mFrameIntervalUs = frameIntervalUs;

        long totalMem = MovieEditor.getTotalMemory();
        // The L suffix keeps the product in long arithmetic; 5000 * 1024 * 1024 as an int would
        // overflow.
        mScalingFactor = (totalMem > (5000L * 1024 * 1024)) ? 1.5f : 1.f;

        mProductionMode = productionMode;

        logDebug("ImagePlaybackSession, count %d, max size %d, frame interval %d, productionMode %b, scalingFactor %f (TotalMemory %d)",
                mPaths.size(), maxSize, frameIntervalUs, productionMode, mScalingFactor, totalMem);
    }

    @Override
    public synchronized void setSink(BitmapSink sink) {
        logDebug("addSink");

        mSink = sink;

        logDebug("addSink END");
    }

    @Override
    public synchronized boolean requestFrame(long presentationTimeUs) {
        long startMs = System.currentTimeMillis();
        boolean continuePlaying = false;

        int index = indexForTime(presentationTimeUs);
        logVerbose("requestFrame: presentationTimeUs %d, index %d", presentationTimeUs, index);


        // Same index as last delivered: nothing is sent and false is returned.
        if (index == mCurrentIndex) {
            // re-use the previous sample
            logVerbose("requestFrame: presentationTimeUs %d, using old sample", presentationTimeUs);
            continuePlaying = false;

        } else {
            // A decode running for a different index is of no use here; setting mCancel makes
            // decodeImage skip its remaining steps so the wait below ends sooner.
            if (-1 != mDecodingIndex && mDecodingIndex != index) {
                logVerbose("requestFrame, cancel the DecodingThread (target %d, decoding %d)", index, mDecodingIndex);
                mDecodeOptions.mCancel = true;
            }

            synchronized (mLock) {
                // The wait releases mLock so the decode thread can finish. Its timeout is in
                // milliseconds, and a decode still running after one wait ends the loop.
                while (mDecodeThread != null && mDecoding) {
                    logVerbose("requestFrame, waiting for DecodingThread");
                    try {
                        mLock.wait(2000000);

                        if (mDecoding) {
                            logError("requestFrame, waiting for DecodingThread time out");
                            break;
                        }

                    } catch (InterruptedException e) {
                        logError("requestFrame(), Interrupted at waiting for DecodingThread! (exception %s)", e.getMessage());
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            }

            // If the prefetched image is the wanted one, mDecodedIndex already matches and no new
            // decode starts.
            if ((index != mDecodedIndex) && !mStopped) {
                startDecodeThread(index);
            }

            synchronized (mLock) {
                // Waits at most once: the body breaks on a stop or on success, and otherwise logs
                // a timeout and breaks. stop does not notify mLock, so a stopped wait ends when
                // the cancelled decode finishes.
                while (index != mDecodedIndex && mDecoding) {
                    try {
                        mLock.wait(2000000);

                        if (mStopped) {
                            logError("requestFrame, break decoding");
                            break;

                        } else if (index == mDecodedIndex) {
                            break;
                        }

                        logError("requestFrame, time out");
                        break;

                    } catch (InterruptedException e) {
                        logError("requestFrame(), Interrupted at waiting for breaking decoding! (exception %s)", e.getMessage());
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            }

            // A failed decode leaves mDecodedIndex at -1, so nothing is sent, mCurrentIndex is
            // unchanged and false is returned; the next request for this index retries.
            if (index == mDecodedIndex && !mStopped) {
                if (mSink != null && mDecodedBitmap != null) {
                    mSink.onFrame(mDecodedBitmap, mDecodedBitmap.getWidth(), mDecodedBitmap.getHeight());
                }

                mCurrentIndex = mDecodedIndex;
                mCurrentBitmap = mDecodedBitmap;
                // Clearing the decoded slot moves the bitmap to mCurrentBitmap, so decodeImage
                // will not recycle it as an unshown result.
                mDecodedBitmap = null;
                mDecodedIndex = -1;

                // Process the next one
                if (index + 1 < mPaths.size()) {
                    logVerbose("requestFrame: presentationTimeUs %d, process next image %d", presentationTimeUs, index + 1);
                    startDecodeThread(index + 1);
                    continuePlaying = true;
                }
            }
        }

        logVerbose("requestFrame: presentationTimeUs %d, %dms End", presentationTimeUs, System.currentTimeMillis() - startMs);

        return continuePlaying;
    }

    @Override
    public synchronized void release() {
        logDebug("release");
        // Set before waiting, so a decode that has not yet reached getImageFile finds no file and
        // ends without decoding.
        mReleased = true;

        synchronized (mLock) {
            while (mDecodeThread != null && mDecoding) {
                logDebug("release, wait for thread");
                try {
                    mLock.wait(2000000);

                    if (mDecoding) {
                        logError("release, waiting for DecodingThread time out");
                        break;
                    }

                } catch (InterruptedException e) {
                    logError("release(), Interrupted at waiting for thread! (exception %s)", e.getMessage());
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        }

        logDebug("release, thread is done");

        // Runs after the wait, so the decode thread is no longer writing these fields; the
        // isRecycled check avoids recycling a bitmap twice.
        if (mCurrentBitmap != null) {
            if (!mCurrentBitmap.isRecycled()) {
                mCurrentBitmap.recycle();
            }
            mCurrentBitmap = null;
        }

        if (mDecodedBitmap != null) {
            if (!mDecodedBitmap.isRecycled()) {
                mDecodedBitmap.recycle();
            }
            mDecodedBitmap = null;
        }

        logDebug("release END");
    }

    @Override
    public void stop(){
        logDebug("stop");
        // Does not wait for the decode; decodeImage reads mCancel between its steps.
        mStopped = true;
        mDecodeOptions.mCancel = true;
    }

    public final void startDecodeThread(final int index) {
        logDebug("createDecodeImageThread for index %d", index);

        // Clears any earlier stop or cancel so this decode runs; a stop() issued before this call
        // no longer applies.
        mStopped = false;
        mDecodeOptions.mCancel = false;
        // Set under mLock before the thread starts, so a waiter that checks right after this call
        // already sees a decode in progress.
        synchronized (mLock) {
            mDecoding = true;
        }

        mDecodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    decodeImage(index);
                } catch (IOException ex) {
                    // The IOException is rethrown on the worker thread, not to the caller of
                    // requestFrame.
                    throw new RuntimeException(ex);
                }
            }
        });
        mDecodeThread.start();
    }

    public final void decodeImage(int index) throws IOException {
        // Holds mLock for the whole decode, so only one decode runs at a time, and waiters wake
        // only through the notifyAll at the end.
        synchronized (mLock) {
            // These flags are the handshake that requestFrame and release wait on. They change
            // only under mLock.
            mDecoding = true;
            mDecodingIndex = index;

            logDebug("decodeImage (%d)", index);

            // null for a released session, an index past the end, an empty path or a missing file;
            // the decode is then skipped and only the flags are cleared.
            File file = getImageFile(index);

            if (file != null) {
                // Check how large the decoded bitmap at least then decide the inSampleSize according to the parameter mMaxSize.
                mDecodeOptions.inJustDecodeBounds = true;
                String path = file.getAbsolutePath();
                BitmapFactory.decodeFile(path, mDecodeOptions);

                if (mDecodeOptions.mCancel) {
                    logDebug("decodeImage (%d), cancel the decoding", index);

                } else {
                    int srcW = mDecodeOptions.outWidth;
                    int srcH = mDecodeOptions.outHeight;
                    int maxSrc = Math.max(srcW, srcH);

                    // Preview example with mMaxSize 1000: a 4000x3000 image gives ratio 4.0, which
                    // is above 2 but not above 4, so inSampleSize is 4 and the result is about
                    // 1000x750. A 2500-pixel image gives ratio 2.5, which yields inSampleSize 4
                    // with factor 1 but 2 with factor 1.5, since 2.5 is only above 1.5.
                    float scaleRatio = (float)maxSrc / mMaxSize;
                    if (!mProductionMode) {
                        // Use inSampleSize to save memory.
                        mDecodeOptions.inScaled = true;
                        if (scaleRatio > mScalingFactor * 4) {
                            mDecodeOptions.inSampleSize = 8;
                        } else if (scaleRatio > mScalingFactor * 2) {
                            mDecodeOptions.inSampleSize = 4;
                        } else if (scaleRatio > mScalingFactor * 1) {
                            mDecodeOptions.inSampleSize = 2;
                        } else {
                            mDecodeOptions.inSampleSize = 1;
                        }

                    } else {
                        // Decode without sampling and scale down by density only when larger than mMaxSize.
                        mDecodeOptions.inSampleSize = 1;

                        // BitmapFactory scales by inTargetDensity / inDensity, so 4000x3000 with
                        // mMaxSize 1000 decodes to about 1000x750, with the longest side exactly
                        // at the limit.
                        if (maxSrc > mMaxSize) {
                            mDecodeOptions.inDensity = maxSrc;
                            mDecodeOptions.inTargetDensity = mMaxSize;
                            mDecodeOptions.inScaled = true;

                        } else {
                            mDecodeOptions.inScaled = false;
                        }
                    }

                    logDebug("decodeImage (%d), path %s, orig size %dx%d, maxSize %d, inSample %d (%f)", index, path, srcW, srcH, mMaxSize, mDecodeOptions.inSampleSize, scaleRatio);
                    mDecodeOptions.inJustDecodeBounds = false;
                    mDecodeOptions.inDither = true;
                    mDecodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // This bitmap was decoded but never shown. Shown bitmaps were already detached
                    // in requestFrame.
                    if (mDecodedBitmap != null && !mDecodedBitmap.isRecycled()) {
                        mDecodedBitmap.recycle();
                        mDecodedBitmap = null;
                        mDecodedIndex = -1;
                    }

                    // Checked again because requestFrame may have set mCancel during the bounds
                    // pass.
                    if (mDecodeOptions.mCancel) {
                        logDebug("decodeImage (%d), cancel the decoding", index);
                    } else {
                        try {
                            mDecodedBitmap = BitmapFactory.decodeFile(path, mDecodeOptions);
                        } catch (OutOfMemoryError oom) {
                            // Rethrown with memory info, source size, limit, sample size and path
                            // in the message, to show which allocation failed.
                            throw new OutOfMemoryError(StringUtils.getMemoryInfo() + " Size:" + srcW + "x" + srcH + " Max:" + mMaxSize + " SampleSize:" + mDecodeOptions.inSampleSize + " Path:" + path);
                        }
                        if (mDecodedBitmap != null) {
                            mDecodedIndex = index;

                            // A bitmap decoded in another config is reported and replaced by a black placeholder.
                            Bitmap.Config config = mDecodedBitmap.getConfig();
                            if (Bitmap.Config.ARGB_8888 != mDecodedBitmap.getConfig()) {
                                logError("decodeImage (%d), path %s, decoded config (%s) is not ARGB_8888", index, path, config);
                                ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_UNSUPPORTED, ErrorHandler.ErrorExtra.EXTRA_IMAGE, String.format("Invalid config %s for image %s", config, path), path, null));

                                // mDecodedIndex keeps this index, so the 16x16 opaque black
                                // placeholder is delivered as the frame.
                                mDecodedBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
                                mDecodedBitmap.eraseColor(0xFF000000);
                            } else {
                                logDebug("decodeImage (%d), path %s, done with size %dx%d, config %s, hasAlpha %b", index, path, mDecodedBitmap.getWidth(), mDecodedBitmap.getHeight(), config, mDecodedBitmap.hasAlpha());
                            }

                        } else {
                            logDebug("decodeImage (%d), path %s, failed. mDecodedBitmap == null", index, path);
                        }
                    }
                }
            }

            // Cleared on every path that reaches here, including cancelled and failed decodes,
            // before notifyAll wakes the waiters in requestFrame and release.
            mDecodingIndex = -1;
            mDecoding = false;

            mLock.notifyAll();
        }
    }

    public final File getImageFile(int index) {
        if (mReleased) {
            logDebug("getImageFile, but session was released");
            return null;
        }

        if (index >= mPaths.size()) {
            logDebug("getImageFile, index %d is out of count %d", index, mPaths.size());
            return null;
        }

        String path = mPaths.get(index);

        if (StringUtils.isEmpty(path)) {
            logDebug("getImageFile, path is empty at index %d", index);
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            logDebug("getImageFile, path %s is not found", path);
            return null;
        }

        logDebug("getImageFile, index %d, path %s", index, path);

        return file;
    }

    public final int indexForTime(long presentationTimeUs) {
        int count = mPaths.size();
        // Requires a non-empty list and a nonzero interval, since both are divisors. Example with
        // 3 images at 2000000 us: 7000000 gives 3 % 3 = 0, and -3000000 gives -1 % 3 = -1, which
        // is shifted to 2. Times between -2000000 and 0 truncate to index 0.
        int index = ((int)(presentationTimeUs / mFrameIntervalUs)) % count;
        if (index < 0) {
            index += count;
        }
        return index;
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
