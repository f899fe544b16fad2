/*
 * Sets up a parallel split-slide effect along (0, 1.2) with region rows of -1, 1, -1, 2. The
 * weights are recomputed once the superclass has initialised.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Vertical_Lag_2x1_LU_RU extends SeamlessSliding_Parallel {
    public Seamless_Split_Vertical_Lag_2x1_LU_RU(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This must come before the assignments below.
        super.init(params);
        mSplitWeightBase = 4f;
        mDirectionX = 0f;
        mDirectionY = 1.2f;
        // These rows negate the first and third values of the 1, 1, 1, 2 rows in
        // Seamless_Split_Vertical_Lag_2x1_LD_RD, while the second and fourth values are unchanged.
        mRegionInfoTable[ 0] = -1f; mRegionInfoTable[ 1] = 1f; mRegionInfoTable[ 2] = -1f; mRegionInfoTable[ 3] = 2f;
        mRegionInfoTable[ 4] = -1f; mRegionInfoTable[ 5] = 1f; mRegionInfoTable[ 6] = -1f; mRegionInfoTable[ 7] = 2f;
        mRegionInfoTable[ 8] = -1f; mRegionInfoTable[ 9] = 1f; mRegionInfoTable[10] = -1f; mRegionInfoTable[11] = 2f;
        mRegionInfoTable[12] = -1f; mRegionInfoTable[13] = 1f; mRegionInfoTable[14] = -1f; mRegionInfoTable[15] = 2f;
        // This is called only after all 16 entries are set.
        calculateWeight();
    }
}
