/*
 * Configures one grid-sliding transition variant by running the parent SeamlessSliding_Grid init
 * and then overwriting the central scale, the center point and the first 27 entries of the
 * inherited grid table with fixed values.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Vertical_Lag_3x1_RU_MU_LU extends SeamlessSliding_Grid {
    public Seamless_Split_Vertical_Lag_3x1_RU_MU_LU(Map<String, Object> objs) {
        super(objs);
    }

    @Override
    public void init(Map<String, Object> objs) {
        // Runs before the assignments below, so for these fields the values set here are the ones
        // left once init returns.
        super.init(objs);
        mCentralScaleX = 1.2f;
        mCentralScaleY = 1e-6f;
        mCenterX = 0.5f;
        mCenterY = 0.5f;
        // The 27 entries repeat one nine-value pattern (0, -1, 2, 0, -1, 1, 0, -1, 0) three times,
        // starting at indices 0, 9 and 18.
        mGridInfoTable[0] = 0.000000f;
        mGridInfoTable[1] = -1.000000f;
        mGridInfoTable[2] = 2.000000f;
        mGridInfoTable[3] = 0.000000f;
        mGridInfoTable[4] = -1.000000f;
        mGridInfoTable[5] = 1.000000f;
        mGridInfoTable[6] = 0.000000f;
        mGridInfoTable[7] = -1.000000f;
        mGridInfoTable[8] = 0.000000f;
        mGridInfoTable[9] = 0.000000f;
        mGridInfoTable[10] = -1.000000f;
        mGridInfoTable[11] = 2.000000f;
        mGridInfoTable[12] = 0.000000f;
        mGridInfoTable[13] = -1.000000f;
        mGridInfoTable[14] = 1.000000f;
        mGridInfoTable[15] = 0.000000f;
        mGridInfoTable[16] = -1.000000f;
        mGridInfoTable[17] = 0.000000f;
        mGridInfoTable[18] = 0.000000f;
        mGridInfoTable[19] = -1.000000f;
        mGridInfoTable[20] = 2.000000f;
        mGridInfoTable[21] = 0.000000f;
        mGridInfoTable[22] = -1.000000f;
        mGridInfoTable[23] = 1.000000f;
        mGridInfoTable[24] = 0.000000f;
        mGridInfoTable[25] = -1.000000f;
        mGridInfoTable[26] = 0.000000f;
    }
}
