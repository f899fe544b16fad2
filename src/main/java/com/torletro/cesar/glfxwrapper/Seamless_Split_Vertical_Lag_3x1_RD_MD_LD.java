/*
 * Sets up a grid split-slide effect with an x scale of 1.2, a y scale of one millionth and a
 * centre at (0.5, 0.5). Each grid row has a first value of 0 and a second value of 1.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Vertical_Lag_3x1_RD_MD_LD extends SeamlessSliding_Grid {
    public Seamless_Split_Vertical_Lag_3x1_RD_MD_LD(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This runs first so that the fields below take effect after it.
        super.init(params);
        mCentralScaleX = 1.2f;
        // The y scale is near zero but nonzero.
        mCentralScaleY = 1e-6f;
        mCenterX = 0.5f;
        mCenterY = 0.5f;
        // Within each three-row block, the third value steps down 2, 1, 0. The block repeats three
        // times, unlike the 3x1 tables whose rows all end in 1.
        mGridInfoTable[ 0] = 0f; mGridInfoTable[ 1] = 1f; mGridInfoTable[ 2] = 2f;
        mGridInfoTable[ 3] = 0f; mGridInfoTable[ 4] = 1f; mGridInfoTable[ 5] = 1f;
        mGridInfoTable[ 6] = 0f; mGridInfoTable[ 7] = 1f; mGridInfoTable[ 8] = 0f;
        mGridInfoTable[ 9] = 0f; mGridInfoTable[10] = 1f; mGridInfoTable[11] = 2f;
        mGridInfoTable[12] = 0f; mGridInfoTable[13] = 1f; mGridInfoTable[14] = 1f;
        mGridInfoTable[15] = 0f; mGridInfoTable[16] = 1f; mGridInfoTable[17] = 0f;
        mGridInfoTable[18] = 0f; mGridInfoTable[19] = 1f; mGridInfoTable[20] = 2f;
        mGridInfoTable[21] = 0f; mGridInfoTable[22] = 1f; mGridInfoTable[23] = 1f;
        mGridInfoTable[24] = 0f; mGridInfoTable[25] = 1f; mGridInfoTable[26] = 0f;
    }
}
