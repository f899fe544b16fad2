/*
 * Sets up a grid split-slide effect. After superclass initialisation, it sets central scale
 * factors, a centre at the midpoint (0.5, 0.5) and the first 27 grid table entries. No weight
 * recalculation follows.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Vertical_3x1_Close extends SeamlessSliding_Grid {
    public Seamless_Split_Vertical_3x1_Close(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This runs first so that the fields set below take effect after it.
        super.init(params);
        mCentralScaleX = 1.2f;
        // The y scale is one millionth, a tiny positive number rather than zero, while the x scale
        // is 1.2.
        mCentralScaleY = 1e-6f;
        mCenterX = 0.5f;
        mCenterY = 0.5f;
        // The table holds nine rows of three. The block (1, 0, 1), (0, 1, 1), (-1, 0, 1) appears
        // three times, and every row ends in 1.
        mGridInfoTable[ 0] = 1f; mGridInfoTable[ 1] = 0f; mGridInfoTable[ 2] = 1f;
        mGridInfoTable[ 3] = 0f; mGridInfoTable[ 4] = 1f; mGridInfoTable[ 5] = 1f;
        mGridInfoTable[ 6] = -1f; mGridInfoTable[ 7] = 0f; mGridInfoTable[ 8] = 1f;
        mGridInfoTable[ 9] = 1f; mGridInfoTable[10] = 0f; mGridInfoTable[11] = 1f;
        mGridInfoTable[12] = 0f; mGridInfoTable[13] = 1f; mGridInfoTable[14] = 1f;
        mGridInfoTable[15] = -1f; mGridInfoTable[16] = 0f; mGridInfoTable[17] = 1f;
        mGridInfoTable[18] = 1f; mGridInfoTable[19] = 0f; mGridInfoTable[20] = 1f;
        mGridInfoTable[21] = 0f; mGridInfoTable[22] = 1f; mGridInfoTable[23] = 1f;
        mGridInfoTable[24] = -1f; mGridInfoTable[25] = 0f; mGridInfoTable[26] = 1f;
    }
}
