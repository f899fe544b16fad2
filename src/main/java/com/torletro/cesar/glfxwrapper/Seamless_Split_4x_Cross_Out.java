package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class Seamless_Split_4x_Cross_Out extends SeamlessSliding_XCross {

    /**
     * <pre>
     * Constructor of Seamless_Split_4x_Cross_Out
     * </pre>
     *
     */

    public Seamless_Split_4x_Cross_Out (Map<String, Object> map) {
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

        // Set after super.init so these twelve values override anything it put there.
        // Seamless_Split_4x_Cross_In uses the same table with entries 1, 3, 6 and 10 negated.
        mRegionInfoTable[0]  = 0.0f;
        mRegionInfoTable[1]  = -1.0f;
        mRegionInfoTable[2]  = 2.0f;
        mRegionInfoTable[3]  = 1.0f ;

        mRegionInfoTable[4]  = 0.0f;
        mRegionInfoTable[5]  = 2.0f;
        mRegionInfoTable[6]  = -1.0f;
        mRegionInfoTable[7]  = 0.0f ;

        mRegionInfoTable[8]  = 2.0f;
        mRegionInfoTable[9]  = 0.0f;
        mRegionInfoTable[10] = 1.0f;
        mRegionInfoTable[11] = 2.0f ;

     }

}
