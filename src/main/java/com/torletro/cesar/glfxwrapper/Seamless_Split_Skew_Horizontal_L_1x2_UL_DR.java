/*
 * Sets up an inherited parallel slide: the parent init runs, the split base, direction and sixteen
 * region entries are overwritten with constants, and calculateWeight is called after all of them
 * are assigned.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Skew_Horizontal_L_1x2_UL_DR extends SeamlessSliding_Parallel {

	public Seamless_Split_Skew_Horizontal_L_1x2_UL_DR(final Map<String, Object> paramMap) {
		super(paramMap);
	}
	
	public void init(final Map<String, Object> paramMap) {
		super.init(paramMap);		
		this.mSplitWeightBase = 4.0F;
		// The direction (-0.86, 0.5) has length sqrt(0.7396 + 0.25), which is about 0.995, close
		// to 1, whereas the horizontal variants use length 1.2.
		this.mDirectionX = -0.86F;
		this.mDirectionY = 0.5F;
		// Same table as the horizontal 1x2 UL_DR variant (1, 2, -1, 2 four times); only the
		// direction differs.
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
