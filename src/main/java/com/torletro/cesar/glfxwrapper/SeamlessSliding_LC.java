/*
 * Uses the single-direction slide unchanged except for the direction, which is set to (-1.2, 0)
 * after the base init.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class SeamlessSliding_LC extends SeamlessSliding_CT {

    public SeamlessSliding_LC(Map<String, Object> map) {
        super(map);
    }

    @Override
    public void init(Map<String, Object> map) {
        super.init(map);

        mDirectionX = -1.2f;
        mDirectionY = 0.0f;
    }
}
