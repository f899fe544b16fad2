/*
 * Sets up a parallel split-slide effect. The superclass initialises first, then this class sets a
 * split weight base, a direction and the region table, and finally recomputes the weights.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Skew_Horizontal_R_1x2_UR_DL extends SeamlessSliding_Parallel {
    public Seamless_Split_Skew_Horizontal_R_1x2_UR_DL(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This runs before the assignments below, so they take effect after anything the
        // superclass sets.
        super.init(params);
        mSplitWeightBase = 4f;
        // The direction (0.86, 0.5) is close to unit length: 0.86² + 0.5² = 0.7396 + 0.25 =
        // 0.9896.
        mDirectionX = 0.86f;
        mDirectionY = 0.5f;
        mRegionInfoTable[ 0] = -1f; mRegionInfoTable[ 1] = 2f; mRegionInfoTable[ 2] = 1f; mRegionInfoTable[ 3] = 2f;
        mRegionInfoTable[ 4] = -1f; mRegionInfoTable[ 5] = 2f; mRegionInfoTable[ 6] = 1f; mRegionInfoTable[ 7] = 2f;
        mRegionInfoTable[ 8] = -1f; mRegionInfoTable[ 9] = 2f; mRegionInfoTable[10] = 1f; mRegionInfoTable[11] = 2f;
        mRegionInfoTable[12] = -1f; mRegionInfoTable[13] = 2f; mRegionInfoTable[14] = 1f; mRegionInfoTable[15] = 2f;
        // This is called only after the first 16 table entries are filled, so the weights use
        // these values.
        calculateWeight();
    }
}
