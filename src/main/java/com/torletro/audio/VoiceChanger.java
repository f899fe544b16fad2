/*
 * Effect with its own native init. setFormat and processData are synchronized on the instance, so
 * a format change cannot run while another thread processes data. Mode, pitch and speed map to
 * fixed parameter ids.
 */
package com.torletro.audio;

import java.nio.ByteBuffer;

public class VoiceChanger extends AudEffect {
	@Override
	public native long init();
	@Override
	public synchronized native boolean setFormat(int channels, int samplerate, int bit_depth);
	public boolean setChangerFlag(int flag, boolean bEnable){
		return setParam(flag, bEnable);
	}
	public boolean setVoiceMode(int mode){
		return setParam(VoiceChangerFlag.ParamId_Mode, mode);
	}
	public boolean setPitch(float fPitch){
		return setParam(VoiceChangerFlag.ParamId_Pitch, fPitch);
	}
	public boolean setSpeed(float fSpeed){
		return setParam(VoiceChangerFlag.ParamId_Speed, fSpeed);
	}
	@Override
	public synchronized native int processData(ByteBuffer input, int input_size, ByteBuffer output, int output_size);
	/**
	 * Parameter ids: mode is sent as an int, and pitch and speed as floats.
	 */
	private static class VoiceChangerFlag
	{
		final static int ParamId_Mode = 5;
		final static int ParamId_Pitch = 3;
		final static int ParamId_Speed = 4;
	}
}
