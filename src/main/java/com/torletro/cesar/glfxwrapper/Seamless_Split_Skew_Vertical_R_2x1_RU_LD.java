/*
 * Sets up a parallel split-slide effect with direction (0.5, 0.86) and region rows of 1, 2, -1, 2.
 * The weights are recomputed after superclass initialisation.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Skew_Vertical_R_2x1_RU_LD extends SeamlessSliding_Parallel {
    public Seamless_Split_Skew_Vertical_R_2x1_RU_LD(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This runs first so that the values below take effect after it.
        super.init(params);
        mSplitWeightBase = 4f;
        mDirectionX = 0.5f;
        mDirectionY = 0.86f;
        // The outer signs are swapped relative to Seamless_Split_Skew_Vertical_R_2x1_RD_LU, which
        // has the same direction and rows of -1, 2, 1, 2.
        mRegionInfoTable[ 0] = 1f; mRegionInfoTable[ 1] = 2f; mRegionInfoTable[ 2] = -1f; mRegionInfoTable[ 3] = 2f;
        mRegionInfoTable[ 4] = 1f; mRegionInfoTable[ 5] = 2f; mRegionInfoTable[ 6] = -1f; mRegionInfoTable[ 7] = 2f;
        mRegionInfoTable[ 8] = 1f; mRegionInfoTable[ 9] = 2f; mRegionInfoTable[10] = -1f; mRegionInfoTable[11] = 2f;
        mRegionInfoTable[12] = 1f; mRegionInfoTable[13] = 2f; mRegionInfoTable[14] = -1f; mRegionInfoTable[15] = 2f;
        // The weights are derived last, from the finished table.
        calculateWeight();
    }
}
