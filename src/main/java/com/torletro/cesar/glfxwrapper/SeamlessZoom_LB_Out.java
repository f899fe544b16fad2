package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class SeamlessZoom_LB_Out extends SeamlessZoom_CC_Out {

    /**
     * <pre>
     * Constructor of SeamlessZoom_LB_Out
     * </pre>
     *
     */

    public SeamlessZoom_LB_Out(Map<String, Object> map) {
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

        // Must follow super.init, which resets these to 0.5, 0.5 and 1. LB_In differs only in
        // mInverse.
        mCenterX    = 0.0f;
        mCenterY    = 1.0f;
        mInverse    = 1.0f;
   }
}
