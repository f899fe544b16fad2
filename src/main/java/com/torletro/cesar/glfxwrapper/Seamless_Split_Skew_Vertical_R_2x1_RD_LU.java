/*
 * Sets up a parallel split-slide effect with direction (0.5, 0.86), which has a positive x and a
 * positive y. The region table is filled and the weights are recomputed once the superclass has
 * initialised.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Skew_Vertical_R_2x1_RD_LU extends SeamlessSliding_Parallel {
    public Seamless_Split_Skew_Vertical_R_2x1_RD_LU(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This must come before the assignments below so that they take effect.
        super.init(params);
        mSplitWeightBase = 4f;
        // This mirrors the x component of the (-0.5, 0.86) direction; the squared length is 0.9896
        // either way.
        mDirectionX = 0.5f;
        mDirectionY = 0.86f;
        mRegionInfoTable[ 0] = -1f; mRegionInfoTable[ 1] = 2f; mRegionInfoTable[ 2] = 1f; mRegionInfoTable[ 3] = 2f;
        mRegionInfoTable[ 4] = -1f; mRegionInfoTable[ 5] = 2f; mRegionInfoTable[ 6] = 1f; mRegionInfoTable[ 7] = 2f;
        mRegionInfoTable[ 8] = -1f; mRegionInfoTable[ 9] = 2f; mRegionInfoTable[10] = 1f; mRegionInfoTable[11] = 2f;
        mRegionInfoTable[12] = -1f; mRegionInfoTable[13] = 2f; mRegionInfoTable[14] = 1f; mRegionInfoTable[15] = 2f;
        // The weights are recomputed only once every table entry is set.
        calculateWeight();
    }
}
