/*
 * Sets up an inherited parallel slide: the parent init runs first, then the split base, direction
 * and sixteen region entries are overwritten with constants, and calculateWeight is called last so
 * it runs after every value here is assigned.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Horizontal_1x2_UL_DR extends SeamlessSliding_Parallel {

	public Seamless_Split_Horizontal_1x2_UL_DR(final Map<String, Object> paramMap) {
		super(paramMap);
	}
	
	public void init(final Map<String, Object> paramMap) {
		super.init(paramMap);		
		this.mSplitWeightBase = 4.0F;
		// The direction vector (1.2, 0) lies purely along x with length 1.2.
		this.mDirectionX = 1.2F;
		this.mDirectionY = 0.0F;
		// The quadruple 1, 2, -1, 2 repeats four times, with opposite signs in its first and third
		// places.
		this.mRegionInfoTable[0] = 1.0F;
		this.mRegionInfoTable[1] = 2.0F;
		this.mRegionInfoTable[2] = -1.0F;
		this.mRegionInfoTable[3] = 2.0F;
		this.mRegionInfoTable[4] = 1.0F;
		this.mRegionInfoTable[5] = 2.0F;
		this.mRegionInfoTable[6] = -1.0F;
		this.mRegionInfoTable[7] = 2.0F;
		this.mRegionInfoTable[8] = 1.0F;
		this.mRegionInfoTable[9] = 2.0F;
		this.mRegionInfoTable[10] = -1.0F;
		this.mRegionInfoTable[11] = 2.0F;
		this.mRegionInfoTable[12] = 1.0F;
		this.mRegionInfoTable[13] = 2.0F;
		this.mRegionInfoTable[14] = -1.0F;
		this.mRegionInfoTable[15] = 2.0F;			
		this.calculateWeight();
	}
	
}
