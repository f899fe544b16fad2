/*
 * Wraps a handle to a native stabilizer that reads a stabilization data file and yields per-frame
 * motion offsets and a rotation angle. The constructor creates the native instance;
 * initializeProcess configures it once and reads the first frame into m_CurrentStabilizerResult;
 * nextFrame and setStartTime then replace that result; uninitializeProcess frees the handle so a
 * later initializeProcess creates a new one. getFrameAdjustmentInfo reads the crop margins and
 * shrinks the crop so it still fits when the frame is rotated by the max angle. Static
 * querySuitableDataFile asks the native side whether a data file matches a source clip's time
 * range.
 */
package com.torletro.stabilizer;

import android.media.MediaMetadataRetriever;

import app.audio.recorder.FileLogger;

import java.util.Locale;

/**
 * This class controls the process of finding stabilizer adjustment.
 */
public class StabilizerProcessor
{
    // Load the native stabilizer library.
    static {
        // Runs once when the class is first used; if the library cannot be loaded the class cannot
        // be used at all.
        System.loadLibrary("NativeStabilizer");
    }

    private static final boolean ENABLE_DEBUG_LOG = false;

    /**
     * Zero means no native instance exists, as after uninitializeProcess.
     */
    private long mStabilizerInstance = 0;   // native stabilizer instance handle
    private int  m_nCutLevel = DEFAULT_CUT_LEVEL;
    private float   m_fMaxAngle = DEFAULT_MAX_ANGLE;
    private String  m_DataFileName;
    private boolean m_bInitialized;

    /**
     * Defaults used by the initializeProcess overloads that take no cut level or angle.
     */
    private static int DEFAULT_CUT_LEVEL = 50;
    private static float DEFAULT_MAX_ANGLE = -1.0f;
    private static final String DEBUG_TAG = StabilizerProcessor.class.getSimpleName();

    public StabilizerProcessor()
    {
        mStabilizerInstance = nativeCreate();
        m_bInitialized = false;
        debugLog("StabilizerProcessor()");
    }

    /**
     * Filled by the native side in getDataFileInfo; the two private fields are read only for
     * logging there.
     */
    public class DataFileInfo
    {
        private boolean bComplete;
        private int nFrameCount;
        public int nFrameRate;
        public long lStartTime;
        public long lEndTime;
        public String szSourceFileName = new String();
    }

    /**
     * One frame's result as written by the native side: frame index, its start and end times, the
     * x/y motion offsets and the rotation angle.
     */
    public class StabilizationResult
    {
        public int    nFrameIndex;
        public long   lFrameStart;
        public long   lFrameEnd;
        public float  fOffset_mvx;
        public float  fOffset_mvy;
        public double dOffsetAngle;
    }

    /**
     * The native side fills the max angle, the cut margins and the original frame size; the two
     * adjusted cut fields are set afterwards in Java.
     */
    public class AdjustmentInfo
    {
        public float fMaxAngle;
        public int nCutX;
        public int nCutY;
        public int nOriginalWidth;
        public int nOriginalHeight;

        public int nAdjustedCutX;
        public int nAdjustedCutY;
    }

    /**
     * Null until a frame has been read, or when none was available at initialization or after a
     * seek; a failed nextFrame keeps the previous value.
     */
    public StabilizationResult m_CurrentStabilizerResult = null;
    public void debugLog(String strLog, Object... parameters) {
    }

    public void debugError(String strLog, Object... parameters) {
        FileLogger.error(DEBUG_TAG, String.format(Locale.US, "[" + hashCode() + "] " + strLog, parameters));
    }

    /**
     * Duration metadata is in milliseconds and is multiplied by 1000, so a 5000 ms clip is checked
     * over 0 to 5,000,000. A missing duration makes parseLong fail, and that error, like any
     * other, is rethrown as it stands.
     */
    public static boolean querySuitableDataFile(String srcFilePath, String stabilizerDataFilePath)
    {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long lSourceDuration;
            try {
                retriever.setDataSource(srcFilePath);
                lSourceDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                // Released in finally so the retriever is freed even when setting the source or
                // parsing fails.
                retriever.release();
            }

            return querySuitableDataFile(srcFilePath, stabilizerDataFilePath, 0, lSourceDuration * 1000);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static boolean querySuitableDataFile(String srcFilePath, String stabilizerDataFilePath, long lStartTime, long lEndTime)
    {
        boolean bRet = nativeCheckSuitableDataFile(stabilizerDataFilePath, srcFilePath, lStartTime, lEndTime);
        debugStatic("querySuitableDataFile(), source %s, data %s, time (%d~%d), result %b", srcFilePath,
                stabilizerDataFilePath, lStartTime, lEndTime, bRet);
        return bRet;
    }

    public static void debugStatic(String strLog, Object... parameters) {
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so the original throwable is thrown
        // unchanged while callers need no throws clause.
        throw (T) thrown;
    }


    public void initializeProcess(String stabilizerDataFilePath)
    {
        initializeProcess(DEFAULT_CUT_LEVEL, DEFAULT_MAX_ANGLE, stabilizerDataFilePath, 0);
    }

    public void initializeProcess(String stabilizerDataFilePath, long startTime)
    {
        initializeProcess(DEFAULT_CUT_LEVEL, DEFAULT_MAX_ANGLE, stabilizerDataFilePath, startTime);
    }

    public void initializeProcess(int nCutLevel, float fMaxAngle, String stabilizerDataFilePath)
    {
        initializeProcess(nCutLevel, fMaxAngle, stabilizerDataFilePath, 0);
    }

    /**
     * Synchronized so concurrent callers cannot configure the instance twice; the first call's
     * settings win, and a later call with, say, cut level 60 after 50 only logs the difference.
     */
    synchronized public void initializeProcess(int nCutLevel, float fMaxAngle, String stabilizerDataFilePath, long startTime)
    {
        if (!m_bInitialized) {
            debugLog("initializeProcess(), cut level %d, max angle %f, data file %s, start time %d", nCutLevel, fMaxAngle, stabilizerDataFilePath, startTime);
            m_nCutLevel = nCutLevel;
            m_fMaxAngle = fMaxAngle;
            m_DataFileName = stabilizerDataFilePath;

            // After uninitializeProcess the handle is zero, so a new native instance is created
            // before configuring.
            if (0 == mStabilizerInstance) {
                mStabilizerInstance = nativeCreate();
                debugLog("initializeProcess(), recreate StabilizerInstance");
            }

            nativeInitializeProcess(mStabilizerInstance, m_nCutLevel, m_fMaxAngle, m_DataFileName, startTime);

            // Reads the first frame now so getCurrentResult has a value before any nextFrame call.
            m_CurrentStabilizerResult = getAdjustedFrame();
            m_bInitialized = true;
        } else if (!(m_nCutLevel == nCutLevel && m_fMaxAngle == fMaxAngle && m_DataFileName.equalsIgnoreCase(stabilizerDataFilePath))) {
            debugLog("initializeProcess(), different settings to the current instance");
        } else {
            debugLog("initializeProcess(), reuse the current instance");
        }
    }

    /**
     * Uninitializes and then releases the native instance, only when initialized; the zeroed
     * handle lets a later initializeProcess start over.
     */
    synchronized public void uninitializeProcess()
    {
        if (m_bInitialized) {
            debugLog("uninitializeProcess(), release the instance");
            nativeUninitialize(mStabilizerInstance);
            nativeRelease(mStabilizerInstance);
            mStabilizerInstance = 0;
            m_bInitialized = false;
        }
    }

    public boolean nextFrame()
    {
        // A new result object per call, so a result returned earlier is not overwritten by the
        // native side.
        StabilizationResult frameData = new StabilizationResult();
        boolean bResult = nativeGetAdjustedFrame(mStabilizerInstance, frameData);

        if (bResult) {
            debugLog("nextFrame(), frame %d(time %d~%d), mv (%f, %f), angle %f",
                    frameData.nFrameIndex, frameData.lFrameStart, frameData.lFrameEnd,
                    frameData.fOffset_mvx, frameData.fOffset_mvy, frameData.dOffsetAngle);
            m_CurrentStabilizerResult = frameData;
        } else {
            debugLog("nextFrame(), no more frame");
        }

        return bResult;
    }

    public StabilizationResult getCurrentResult()
    {
        return m_CurrentStabilizerResult;
    }

    /**
     * Moves the native read position, then reads the frame there as the new current result, or
     * null if none.
     */
    public void setStartTime(long startTime)
    {
        debugLog("setStartTime(%d)", startTime);
        nativeSetStartTime(mStabilizerInstance, startTime);

        m_CurrentStabilizerResult = getAdjustedFrame();
    }

    private StabilizationResult getAdjustedFrame()
    {
        StabilizationResult frameData = new StabilizationResult();
        if (nativeGetAdjustedFrame(mStabilizerInstance, frameData))
            return frameData;

        return null;
    }

    /**
     * Native margins are replaced by rotation-adjusted ones in the adjusted fields; the original
     * cut fields stay as read.
     */
    public AdjustmentInfo getFrameAdjustmentInfo()
    {
        AdjustmentInfo info = new AdjustmentInfo();
        nativeGetFrameAdjustmentInfo(mStabilizerInstance, info);

        debugLog("getFrameAdjustmentInfo(), original size %dx%d, cutSize %d, %d",
                info.nOriginalWidth, info.nOriginalHeight, info.nCutX, info.nCutY);

        // renormalize cut size...
        adjustmentCutSizeForRotation(info);

        return info;
    }

    /**
     * Half the kept size (half the frame minus the margin) is rotated by plus and minus the max
     * angle in radians, and both halves are scaled by the smaller of two ratios so the rotated
     * crop still fits. E.g. 1920x1080, margins 96 and 54, angle 0.1: halves 864 and 486, fHeight
     * about 569.8, fWidthA about 908.2, ratios 0.853 and 0.951, new halves 736 and 414, adjusted
     * margins 224 and 126. At angle 0 the ratio is 1 and margins stay the same.
     */
    private void adjustmentCutSizeForRotation(AdjustmentInfo info)
    {
        int nHalfCutSizeX = info.nOriginalWidth / 2 - info.nCutX;
        int nHalfCutSizeY = info.nOriginalHeight / 2 - info.nCutY;

        float fRotatedX = nHalfCutSizeX;
        float fRotatedY = nHalfCutSizeY;

        float fAngle = info.fMaxAngle;

        float fWidth = fRotatedX * (float) Math.cos(fAngle) - fRotatedY * (float) Math.sin
                                                                                    (fAngle);
        float fHeight = fRotatedX * (float) Math.sin(fAngle) + fRotatedY * (float) Math.cos
                                                                                    (fAngle);
        float fWidthA = fRotatedX * (float) Math.cos(-fAngle) - fRotatedY * (float) Math.sin(-fAngle);
        float fHeightA = fRotatedX * (float) Math.sin(-fAngle) + fRotatedY * (float) Math.cos
                                                                                    (-fAngle);

        debugLog("adjustmentCutSizeForRotation(), adjusted size (%fx%f), (%fx%f)", fWidth, fHeight, fWidthA, fHeightA);

        // Only fHeight and fWidthA are used in the result; the other two rotated values are logged
        // only.
        float fAdjust = Math.min(fRotatedY / fHeight, fRotatedX / fWidthA);

        int nCutSizeX = (int) Math.floor ( fRotatedX * fAdjust);
        int nCutSizeY = (int) Math.floor ( fRotatedY * fAdjust);

        // These variables now hold the new margins, not half sizes.
        nHalfCutSizeX =  (info.nOriginalWidth / 2 - nCutSizeX);
        nHalfCutSizeY =  (info.nOriginalHeight / 2 - nCutSizeY);

        debugLog("adjustmentCutSizeForRotation(), adjusted cut size (%dx%d), by ratio %f",
                                                     nHalfCutSizeX, nHalfCutSizeY, fAdjust);
        info.nAdjustedCutX = nHalfCutSizeX;
        info.nAdjustedCutY = nHalfCutSizeY;
    }

    /**
     * Each instance method takes the handle from nativeCreate; the native side fills the passed
     * Java objects in place.
     */
    private native long nativeCreate();
    private native void nativeRelease(long objectAdd);
    private native boolean nativeGetDataFileInfo(String szFilePath, DataFileInfo info);
    private native void nativeInitializeProcess(long instance, int nCutLevel, float fMaxAngle, String strStablizerData, long startTime);
    private native void nativeUninitialize(long instance);
    private native void nativeGetFrameAdjustmentInfo(long instance, AdjustmentInfo info);
    private native boolean nativeGetAdjustedFrame(long instance, StabilizationResult frameData);
    private native void nativeSetStartTime(long instance, long startTime);
    /**
     * Takes the data file path before the source path, unlike the Java query methods.
     */
    private static native boolean nativeCheckSuitableDataFile(String stabilizerDataFilePath, String srcFilePath, long startTime, long endTime);

    public DataFileInfo getDataFileInfo(String stabilizerDataFilePath)
    {
        DataFileInfo info = new DataFileInfo();
        // The native boolean is not consulted, so fields not filled keep their default values.
        nativeGetDataFileInfo(stabilizerDataFilePath, info);

        debugLog("  DataFileInfo: complete %b", info.bComplete);
        debugLog("                frameCount %d", info.nFrameCount);
        debugLog("                frameRate %d", info.nFrameRate);
        debugLog("                time %d~%d", info.lStartTime, info.lEndTime);
        debugLog("                source file %s", info.szSourceFileName);

        return info;
    }

}
