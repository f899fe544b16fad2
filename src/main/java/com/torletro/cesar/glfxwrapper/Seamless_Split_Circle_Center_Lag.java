package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Circle_Center_Lag extends SeamlessRotation_Ring {

    /**
     * <pre>
     * Constructor of Seamless_Split_Circle_Center_Lag
     * </pre>
     *
     */

    public Seamless_Split_Circle_Center_Lag (Map<String, Object> map) {
        super(map);
    }

    /**
     * <pre>
     * Override the parent's function. It is a hook function for the
     * implementers to initiate the GL rendering in subclass.
     * </pre>
     */
    @Override
    public void init(Map<String, Object> inputParams) {
        super.init(inputParams);

        // Assigned after super.init so that these values, not the parent's, stay in effect.
        mCenterX    =  0.5f;
        mCenterY    =  0.5f;
        mDirection  =  1.0f;

        // Same as Center_Lag_CW except that entries 2 and 6 are -1 instead of 1.
        mRingInfoTable[0]  = 1.0f;
        mRingInfoTable[1]  = 0.0f;
        mRingInfoTable[2]  = -1.0f;
        mRingInfoTable[3]  = 1.0f;

        mRingInfoTable[4]  = 1.0f;
        mRingInfoTable[5]  = 2.0f;
        mRingInfoTable[6]  = -1.0f;
        mRingInfoTable[7]  = 3.0f;
     }
}
