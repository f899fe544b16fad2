/*
 * Sets up a parallel split-slide effect with direction (-0.5, 0.86). Each region row is 1, 2, -1,
 * 2, and the weights are recomputed after superclass initialisation.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Skew_Vertical_L_2x1_RU_LD extends SeamlessSliding_Parallel {
    public Seamless_Split_Skew_Vertical_L_2x1_RU_LD(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This runs first so that the fields set below are not overwritten by it.
        super.init(params);
        mSplitWeightBase = 4f;
        mDirectionX = -0.5f;
        mDirectionY = 0.86f;
        // The rows start with 1 and have -1 third, which swaps those signs relative to
        // Seamless_Split_Skew_Vertical_L_2x1_RD_LU, whose direction is the same.
        mRegionInfoTable[ 0] = 1f; mRegionInfoTable[ 1] = 2f; mRegionInfoTable[ 2] = -1f; mRegionInfoTable[ 3] = 2f;
        mRegionInfoTable[ 4] = 1f; mRegionInfoTable[ 5] = 2f; mRegionInfoTable[ 6] = -1f; mRegionInfoTable[ 7] = 2f;
        mRegionInfoTable[ 8] = 1f; mRegionInfoTable[ 9] = 2f; mRegionInfoTable[10] = -1f; mRegionInfoTable[11] = 2f;
        mRegionInfoTable[12] = 1f; mRegionInfoTable[13] = 2f; mRegionInfoTable[14] = -1f; mRegionInfoTable[15] = 2f;
        // This is called after the table is complete.
        calculateWeight();
    }
}
