/*
 * Effect with its own native init; flags use the caller's ids, and the ratio goes as a double
 * under id 1.
 */
package com.torletro.audio;

public class TimeStretch extends AudEffect {
	@Override
	public native long init();
    public boolean setStretchFlag(int flag, boolean bEnable){
    	return setParam(flag, bEnable);
    }
    
    public boolean setStretchRatio(double fRatio){
    	return setParam(1, fRatio);
    }
}
