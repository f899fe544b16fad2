/*
 * A numbered roll-transition variant that only forwards its init map to
 * PreviewRollTrans_Ease_Base, which does all rendering.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class PreviewRollTrans_Ease_08 extends PreviewRollTrans_Ease_Base
{
    private static final String DEBUG_TAG = "PreviewRollTrans_Ease_08";

    public PreviewRollTrans_Ease_08(final Map<String, Object> initObjMap)
    {
        super(initObjMap);
    }

}
