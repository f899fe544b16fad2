package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_Circle_LB_Lag_CCW extends SeamlessRotation_Ring {

    /**
     * <pre>
     * Constructor of Seamless_Split_Circle_LB_Lag_CCW
     * </pre>
     *
     */

    public Seamless_Split_Circle_LB_Lag_CCW (Map<String, Object> map) {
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

        // Assigned after super.init so they override it. The ring table matches the other Lag_CW
        // and Lag_CCW variants; only the centre, (0, 1), and mDirection differ.
        mCenterX    =  0.0f;
        mCenterY    =  1.0f;
        mDirection  =  -1.0f;

        mRingInfoTable[0]  = 1.0f;
        mRingInfoTable[1]  = 0.0f;
        mRingInfoTable[2]  = 1.0f;
        mRingInfoTable[3]  = 1.0f;

        mRingInfoTable[4]  = 1.0f;
        mRingInfoTable[5]  = 2.0f;
        mRingInfoTable[6]  = 1.0f;
        mRingInfoTable[7]  = 3.0f;
     }
}
