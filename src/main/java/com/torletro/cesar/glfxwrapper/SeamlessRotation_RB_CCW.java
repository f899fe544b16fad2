/*
 * The same seamless rotation as its base class, but init moves the centre to (1, 1) and flips the
 * direction to -1.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class SeamlessRotation_RB_CCW extends SeamlessRotation_CB_CW
{
    public SeamlessRotation_RB_CCW(Map<String, Object> fxArgs)
    {
        super(fxArgs);
    }

    @Override
    public void init(Map<String, Object> initArgs)
    {
        super.init(initArgs);

        mCenterX = 1.0f;
        mCenterY = 1.0f;
        mDirection = -1.0f;
    }
}
