/*
 * The same seamless rotation as its base class, but init moves the centre to (0.5, 0.5) and keeps
 * the direction at 1.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class SeamlessRotation_CC_CW extends SeamlessRotation_CB_CW
{
    public SeamlessRotation_CC_CW(Map<String, Object> fxArgs)
    {
        super(fxArgs);
    }

    @Override
    public void init(Map<String, Object> initArgs)
    {
        super.init(initArgs);

        mCenterX = 0.5f;
        mCenterY = 0.5f;
        mDirection = 1.0f;
    }
}
