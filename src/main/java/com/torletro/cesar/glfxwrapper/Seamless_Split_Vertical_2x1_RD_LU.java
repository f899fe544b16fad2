/*
 * Sets up a parallel split-slide effect that moves purely along y, with region rows of -1, 2, 1,
 * 2. The weights are recomputed after superclass initialisation.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Vertical_2x1_RD_LU extends SeamlessSliding_Parallel {
    public Seamless_Split_Vertical_2x1_RD_LU(Map<String, Object> params) {
        super(params);
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, Object> params) {
        // This must precede the assignments below.
        super.init(params);
        mSplitWeightBase = 4f;
        // With x set to 0, the direction (0, 1.2) has length 1.2, a little longer than the
        // unit-length skew directions.
        mDirectionX = 0f;
        mDirectionY = 1.2f;
        mRegionInfoTable[ 0] = -1f; mRegionInfoTable[ 1] = 2f; mRegionInfoTable[ 2] = 1f; mRegionInfoTable[ 3] = 2f;
        mRegionInfoTable[ 4] = -1f; mRegionInfoTable[ 5] = 2f; mRegionInfoTable[ 6] = 1f; mRegionInfoTable[ 7] = 2f;
        mRegionInfoTable[ 8] = -1f; mRegionInfoTable[ 9] = 2f; mRegionInfoTable[10] = 1f; mRegionInfoTable[11] = 2f;
        mRegionInfoTable[12] = -1f; mRegionInfoTable[13] = 2f; mRegionInfoTable[14] = 1f; mRegionInfoTable[15] = 2f;
        // This is called after every table entry is set.
        calculateWeight();
    }
}
