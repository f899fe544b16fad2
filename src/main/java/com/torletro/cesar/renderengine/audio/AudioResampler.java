/*
 * Holds one native resampler instance, created in the constructor and kept in mInstance, and
 * forwards each setter, init, run and size estimate to it by that handle. The setters describe
 * input and output frequency, channel count and bytes per sample, and init passes the same
 * instance to nativeInit. release frees the instance and zeroes the handle.
 */
package com.torletro.cesar.renderengine.audio;

import jni.annotation.AccessedByNative;

public class AudioResampler {
    /**
     * Marked as accessed from native code; it holds 0 once released.
     */
    @AccessedByNative
    private long mInstance;

    public final native void nativeInit(long instance);
    public final native long nativeCreate();
    public final native void nativeRelease(long instance);
    public final native int nativeRun(long instance, byte[] in, int inSize, byte[] out);
    public final native int nativeEstimateOutputSize(long instance,int inSize);
    public final native void nativeSetInFreq(long instance, int inFreq);
    public final native void nativeSetInCh(long instance, int inCh);
    public final native void nativeSetInByPS(long instance, int inByPS);
    public final native void nativeSetOutFreq(long instance, int outFreq);
    public final native void nativeSetOutCh(long instance, int outCh);
    public final native void nativeSetOutByPS(long instance, int outByPS);

    static {
        System.loadLibrary("AudioResampler");
    }

    public AudioResampler() {
        mInstance = nativeCreate();
    }

    public void setInFrequency(int inFreq) {
        nativeSetInFreq(mInstance, inFreq);
    }

    public void setInChannels(int inCh) {
        nativeSetInCh(mInstance, inCh);
    }

    public void setInBytesPerSample(int inByPS) {
        nativeSetInByPS(mInstance, inByPS);
    }

    public void setOutFrequency(int outFreq) {
        nativeSetOutFreq(mInstance, outFreq);
    }

    public void setOutChannels(int outCh) {
        nativeSetOutCh(mInstance, outCh);
    }

    public void setOutBytesPerSample(int outByPS) {
        nativeSetOutByPS(mInstance, outByPS);
    }

    public void init() {
        nativeInit(mInstance);
    }

    public void release() {
        // Zeroing the handle after freeing makes a second release do nothing.
        if (mInstance != 0)
            nativeRelease(mInstance);
        mInstance = 0;
    }

    public int run(byte[] in, int inSize, byte[] out) {
        return nativeRun(mInstance, in, inSize, out);
    }

    public int estimateOutputSize(int inSize) {
        return nativeEstimateOutputSize(mInstance, inSize);
    }
}
