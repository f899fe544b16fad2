/*
 * Configures an inherited sliding grid by running the parent init and then replacing the scale,
 * the center and a 27-entry grid table with constants. No weight calculation call follows.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Horizontal_Lag_1x3_UR_MR_DR extends SeamlessSliding_Grid {
	
	public Seamless_Split_Horizontal_Lag_1x3_UR_MR_DR(final Map<String, Object> paramMap) {
		super(paramMap);
	}
	
	public void init(final Map<String, Object> paramMap) {
		// The parent init comes first so that the assignments below replace any values it left.
		super.init(paramMap);
				
		// The scale and center are identical to the UL_ML_DL variant.
		this.mCentralScaleX = 0.000001F;
		this.mCentralScaleY = 1.2F;
		this.mCenterX = 0.5F;
		this.mCenterY = 0.5F;
		
		// The blocks are (1, 0, 0), (1, 0, 1), (1, 0, 2): the UL_ML_DL table with the first value
		// negated, and the third value again stepping 0, 1, 2 across the blocks.
		this.mGridInfoTable[0] = 1.0F;
		this.mGridInfoTable[1] = 0.0F;
		this.mGridInfoTable[2] = 0.0F;
		this.mGridInfoTable[3] = 1.0F;
		this.mGridInfoTable[4] = 0.0F;
		this.mGridInfoTable[5] = 0.0F;
		this.mGridInfoTable[6] = 1.0F;
		this.mGridInfoTable[7] = 0.0F;
		this.mGridInfoTable[8] = 0.0F;
		this.mGridInfoTable[9] = 1.0F;
		this.mGridInfoTable[10] = 0.0F;
		this.mGridInfoTable[11] = 1.0F;
		this.mGridInfoTable[12] = 1.0F;
		this.mGridInfoTable[13] = 0.0F;
		this.mGridInfoTable[14] = 1.0F;
		this.mGridInfoTable[15] = 1.0F;
		this.mGridInfoTable[16] = 0.0F;
		this.mGridInfoTable[17] = 1.0F;
		this.mGridInfoTable[18] = 1.0F;
		this.mGridInfoTable[19] = 0.0F;
		this.mGridInfoTable[20] = 2.0F;
		this.mGridInfoTable[21] = 1.0F;
		this.mGridInfoTable[22] = 0.0F;
		this.mGridInfoTable[23] = 2.0F;
		this.mGridInfoTable[24] = 1.0F;
		this.mGridInfoTable[25] = 0.0F;
		this.mGridInfoTable[26] = 2.0F;
		
	}
	
}
