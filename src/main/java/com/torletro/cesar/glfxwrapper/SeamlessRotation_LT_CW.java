/*
 * The same seamless rotation as its base class, but init moves the centre to (0, 0) and keeps the
 * direction at 1.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class SeamlessRotation_LT_CW extends SeamlessRotation_CB_CW
{
    public SeamlessRotation_LT_CW(Map<String, Object> fxArgs)
    {
        super(fxArgs);
    }

    @Override
    public void init(Map<String, Object> initArgs)
    {
        super.init(initArgs);

        mCenterX = 0.0f;
        mCenterY = 0.0f;
        mDirection = 1.0f;
    }
}
