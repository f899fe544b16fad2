/*
 * Sets up an inherited parallel slide: the parent init runs, the split base, direction and sixteen
 * region entries are overwritten with constants, and calculateWeight is called after all of them
 * are assigned.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Horizontal_Lag_1x2_UR_DR extends SeamlessSliding_Parallel {

	public Seamless_Split_Horizontal_Lag_1x2_UR_DR(final Map<String, Object> paramMap) {
		super(paramMap);
	}
	
	public void init(final Map<String, Object> paramMap) {
		// The parent init must precede the assignments so that its values, if any, are replaced.
		super.init(paramMap);		
		this.mSplitWeightBase = 4.0F;
		this.mDirectionX = 1.2F;
		this.mDirectionY = 0.0F;
		// The quadruple 1, 2, 1, 1 repeats four times; it is the positive-sign counterpart of the
		// UL_DL table, with the same 2-then-1 pattern.
		this.mRegionInfoTable[0] = 1.0F;
		this.mRegionInfoTable[1] = 2.0F;
		this.mRegionInfoTable[2] = 1.0F;
		this.mRegionInfoTable[3] = 1.0F;
		this.mRegionInfoTable[4] = 1.0F;
		this.mRegionInfoTable[5] = 2.0F;
		this.mRegionInfoTable[6] = 1.0F;
		this.mRegionInfoTable[7] = 1.0F;
		this.mRegionInfoTable[8] = 1.0F;
		this.mRegionInfoTable[9] = 2.0F;
		this.mRegionInfoTable[10] = 1.0F;
		this.mRegionInfoTable[11] = 1.0F;
		this.mRegionInfoTable[12] = 1.0F;
		this.mRegionInfoTable[13] = 2.0F;
		this.mRegionInfoTable[14] = 1.0F;
		this.mRegionInfoTable[15] = 1.0F;		
		this.calculateWeight();
	}
	
}
