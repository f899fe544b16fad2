/*
 * Sets up a parallel split-slide effect along (0, 1.2), with region rows of 1, 2, -1, 2. The
 * weights are recomputed once superclass initialisation has run.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Vertical_2x1_RU_LD extends SeamlessSliding_Parallel {
    public Seamless_Split_Vertical_2x1_RU_LD(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This runs before the overrides below, so they take effect after it.
        super.init(params);
        mSplitWeightBase = 4f;
        mDirectionX = 0f;
        mDirectionY = 1.2f;
        // The first and third values have the opposite signs to those in
        // Seamless_Split_Vertical_2x1_RD_LU.
        mRegionInfoTable[ 0] = 1f; mRegionInfoTable[ 1] = 2f; mRegionInfoTable[ 2] = -1f; mRegionInfoTable[ 3] = 2f;
        mRegionInfoTable[ 4] = 1f; mRegionInfoTable[ 5] = 2f; mRegionInfoTable[ 6] = -1f; mRegionInfoTable[ 7] = 2f;
        mRegionInfoTable[ 8] = 1f; mRegionInfoTable[ 9] = 2f; mRegionInfoTable[10] = -1f; mRegionInfoTable[11] = 2f;
        mRegionInfoTable[12] = 1f; mRegionInfoTable[13] = 2f; mRegionInfoTable[14] = -1f; mRegionInfoTable[15] = 2f;
        // The weights are recomputed last so that they use this table.
        calculateWeight();
    }
}
