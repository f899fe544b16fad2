/*
 * Uses the single-direction slide unchanged except for the direction, which is set to (-1, 1)
 * after the base init.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class SeamlessSliding_LB extends SeamlessSliding_CT {

    public SeamlessSliding_LB(Map<String, Object> map) {
        super(map);
    }

    @Override
    public void init(Map<String, Object> map) {
        super.init(map);

        mDirectionX = -1.0f;
        mDirectionY =  1.0f;
    }
}
