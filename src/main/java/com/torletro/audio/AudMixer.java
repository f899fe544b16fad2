/*
 * Native mixer for several indexed inputs. It takes an input count, a format and per-input gain
 * keyframes, then accepts buffers by index and writes mixed data to an output buffer. The library
 * loads on class initialization.
 */
package com.torletro.audio;

import java.nio.ByteBuffer;

public class AudMixer {
	public native void setInputCount(int iNumber);
	
	public native boolean setFormat(int iChannels, int iSamplerate, int iBit);
	
	public native void setKeyframe(int idx, int iMillisec, int iGain);
	
	public native void clearKeyframes(int idx);
	
	public native void input(int idx, ByteBuffer jbyteBuf, int iOffset, int iSize);
	
	public native int output(ByteBuffer jbyteBuf);

    static {
        System.loadLibrary("claudmixer");
    }
}
