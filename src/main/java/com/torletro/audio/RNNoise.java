/*
 * Effect with its own native init; flags use the caller's parameter ids, and the level uses id 1.
 */
package com.torletro.audio;

public class RNNoise extends AudEffect {
	@Override
	public native long init();
    public boolean setSuppressionFlag(int flag, boolean bEnable){
    	return setParam(flag, bEnable);
    }
    public boolean setSuppressionLevel(int Level){
    	return setParam(1, Level);
    }
}
