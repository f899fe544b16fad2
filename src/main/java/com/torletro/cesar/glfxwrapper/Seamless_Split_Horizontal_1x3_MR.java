/*
 * Configures an inherited sliding grid by running the parent init and then replacing the scale,
 * the center and a 27-entry grid table with constants. No weight calculation call follows.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Horizontal_1x3_MR extends SeamlessSliding_Grid {
		
	public Seamless_Split_Horizontal_1x3_MR(final Map<String, Object> paramMap) {
		super(paramMap);
	}
	
	public void init(final Map<String, Object> paramMap) {
		// The parent init runs first so that the constants assigned below take precedence over
		// anything it set.
		super.init(paramMap);
				
		// Same scale and center as the other 1x3 grids; only the table differs.
		this.mCentralScaleX = 0.000001F;
		this.mCentralScaleY = 1.2F;
		this.mCenterX = 0.5F;
		this.mCenterY = 0.5F;
		
		// The blocks are (-1, 0, 1), (1, 0, 1), (-1, 0, 1), which is the ML table with the first
		// value of each triple negated. The second value is 0 throughout and the third is 1
		// throughout.
		this.mGridInfoTable[0] = -1.0F;
		this.mGridInfoTable[1] = 0.0F;
		this.mGridInfoTable[2] = 1.0F;
		this.mGridInfoTable[3] = -1.0F;
		this.mGridInfoTable[4] = 0.0F;
		this.mGridInfoTable[5] = 1.0F;		
		this.mGridInfoTable[6] = -1.0F;
		this.mGridInfoTable[7] = 0.0F;
		this.mGridInfoTable[8] = 1.0F;
		this.mGridInfoTable[9] = 1.0F;
		this.mGridInfoTable[10] = 0.0F;
		this.mGridInfoTable[11] = 1.0F;
		this.mGridInfoTable[12] = 1.0F;
		this.mGridInfoTable[13] = 0.0F;
		this.mGridInfoTable[14] = 1.0F;
		this.mGridInfoTable[15] = 1.0F;
		this.mGridInfoTable[16] = 0.0F;
		this.mGridInfoTable[17] = 1.0F;
		this.mGridInfoTable[18] = -1.0F;
		this.mGridInfoTable[19] = 0.0F;
		this.mGridInfoTable[20] = 1.0F;
		this.mGridInfoTable[21] = -1.0F;
		this.mGridInfoTable[22] = 0.0F;
		this.mGridInfoTable[23] = 1.0F;
		this.mGridInfoTable[24] = -1.0F;
		this.mGridInfoTable[25] = 0.0F;
		this.mGridInfoTable[26] = 1.0F;
		
	}
	
}
