/*
 * After the parent's init, keeps the zoom-in direction, raises the duration limit and eases with
 * QuinticEaseIn followed by ElasticEaseOut.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_ZoomIn_Back extends WhipTransition_ZoomIn {

    public WhipTransition_ZoomIn_Back(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public void init() {
        super.init();

        m_bZoomIn = true;
        m_lMaxTransitionDuration = 1200000;
        m_easeFunction = new EaseFunction.CombinedEaseFunction(
                new EaseFunction.QuinticEaseIn(), new EaseFunction.ElasticEaseOut(0.4f));
    }
}
