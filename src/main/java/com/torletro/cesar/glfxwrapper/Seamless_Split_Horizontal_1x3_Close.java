/*
 * Configures an inherited sliding grid by running the parent init and then replacing the scale,
 * the center and a 27-entry grid table with constants. Unlike the parallel variants, it makes no
 * weight calculation call afterwards.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Horizontal_1x3_Close extends SeamlessSliding_Grid {
		
	public Seamless_Split_Horizontal_1x3_Close(final Map<String, Object> paramMap) {
		super(paramMap);
	}
	
	public void init(final Map<String, Object> paramMap) {
		// Runs before the assignments below, so any values the parent init leaves in these fields
		// are overwritten.
		super.init(paramMap);
				
		// The X scale is a tiny positive value rather than zero, and the center sits at (0.5,
		// 0.5).
		this.mCentralScaleX = 0.000001F;
		this.mCentralScaleY = 1.2F;
		this.mCenterX = 0.5F;
		this.mCenterY = 0.5F;
		
		// Nine triples form three blocks of identical triples: (0, 1, 1), then (1, 0, 1), then (0,
		// -1, 1). The Open table swaps the first and last blocks and negates the middle one.
		this.mGridInfoTable[0] = 0.0F;
		this.mGridInfoTable[1] = 1.0F;
		this.mGridInfoTable[2] = 1.0F;
		this.mGridInfoTable[3] = 0.0F;
		this.mGridInfoTable[4] = 1.0F;
		this.mGridInfoTable[5] = 1.0F;		
		this.mGridInfoTable[6] = 0.0F;
		this.mGridInfoTable[7] = 1.0F;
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
		this.mGridInfoTable[18] = 0.0F;
		this.mGridInfoTable[19] = -1.0F;
		this.mGridInfoTable[20] = 1.0F;
		this.mGridInfoTable[21] = 0.0F;
		this.mGridInfoTable[22] = -1.0F;
		this.mGridInfoTable[23] = 1.0F;
		this.mGridInfoTable[24] = 0.0F;
		this.mGridInfoTable[25] = -1.0F;
		this.mGridInfoTable[26] = 1.0F;
	}
	
}
