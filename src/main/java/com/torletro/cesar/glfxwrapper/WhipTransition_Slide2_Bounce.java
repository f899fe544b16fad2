/*
 * Same vertical slide as its parent, but with a bounce-out ease, thumbnail scale 0.85 and an
 * 800,000 cap.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Slide2_Bounce extends WhipTransition_Slide2 {
    public WhipTransition_Slide2_Bounce(Map<String, Object> paramsMapP) {
        super(paramsMapP);
    }

    @Override
    public void init() {
        // Runs the parent's init first so these values replace its settings.
        super.init();
        m_ThumbTimeScale = 0.85F;
        m_lMaxTransitionDuration = 800000;
        m_easeFunction = new EaseFunction.BounceEaseOut();
    }

}
