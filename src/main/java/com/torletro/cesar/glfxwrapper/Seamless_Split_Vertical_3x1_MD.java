/*
 * Sets up a grid split-slide effect with central scales of 1.2 and 1e-6 and a centre at (0.5,
 * 0.5). The grid rows have a zero first value and a second value that alternates in sign.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Vertical_3x1_MD extends SeamlessSliding_Grid {
    public Seamless_Split_Vertical_3x1_MD(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This must come before the overrides below.
        super.init(params);
        mCentralScaleX = 1.2f;
        // The y scale is effectively zero (one millionth) but not exactly zero.
        mCentralScaleY = 1e-6f;
        mCenterX = 0.5f;
        mCenterY = 0.5f;
        // The block (0, -1, 1), (0, 1, 1), (0, -1, 1) repeats three times over 27 entries, and
        // every row ends in 1.
        mGridInfoTable[ 0] = 0f; mGridInfoTable[ 1] = -1f; mGridInfoTable[ 2] = 1f;
        mGridInfoTable[ 3] = 0f; mGridInfoTable[ 4] = 1f; mGridInfoTable[ 5] = 1f;
        mGridInfoTable[ 6] = 0f; mGridInfoTable[ 7] = -1f; mGridInfoTable[ 8] = 1f;
        mGridInfoTable[ 9] = 0f; mGridInfoTable[10] = -1f; mGridInfoTable[11] = 1f;
        mGridInfoTable[12] = 0f; mGridInfoTable[13] = 1f; mGridInfoTable[14] = 1f;
        mGridInfoTable[15] = 0f; mGridInfoTable[16] = -1f; mGridInfoTable[17] = 1f;
        mGridInfoTable[18] = 0f; mGridInfoTable[19] = -1f; mGridInfoTable[20] = 1f;
        mGridInfoTable[21] = 0f; mGridInfoTable[22] = 1f; mGridInfoTable[23] = 1f;
        mGridInfoTable[24] = 0f; mGridInfoTable[25] = -1f; mGridInfoTable[26] = 1f;
    }
}
