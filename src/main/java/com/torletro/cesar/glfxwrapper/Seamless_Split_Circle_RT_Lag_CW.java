/*
 * Configures an inherited ring rotation by running the parent init and then overwriting the
 * center, direction and eight-entry ring table with fixed values.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Circle_RT_Lag_CW extends SeamlessRotation_Ring {

	public Seamless_Split_Circle_RT_Lag_CW(Map<String, Object> paramMap) {
		super(paramMap);
	}
	
	public void init(Map<String, Object> paramMap) {
		super.init(paramMap);
		this.mCenterX = 1.0F;
		this.mCenterY = 0.0F;
		this.mDirection = 1.0F;
		// The table holds four pairs whose first value is always 1 and whose second counts 0, 1,
		// 2, 3.
		this.mRingInfoTable[0] = 1.0F;
		this.mRingInfoTable[1] = 0.0F;
		this.mRingInfoTable[2] = 1.0F;
		this.mRingInfoTable[3] = 1.0F;
		this.mRingInfoTable[4] = 1.0F;
		this.mRingInfoTable[5] = 2.0F;
		this.mRingInfoTable[6] = 1.0F;
		this.mRingInfoTable[7] = 3.0F;
	}
	
}
