/*
 * Extends the zoom transition directly. It clears m_bZoomIn to zoom out, raises the duration limit
 * and eases with QuinticEaseIn followed by ElasticEaseOut.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_ZoomOut_Back extends WhipTransition_ZoomIn {

    public WhipTransition_ZoomOut_Back(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public void init() {
        super.init();

        m_bZoomIn = false;
        m_lMaxTransitionDuration = 1200000;
        m_easeFunction = new EaseFunction.CombinedEaseFunction(
                new EaseFunction.QuinticEaseIn(), new EaseFunction.ElasticEaseOut(0.4f));
    }
}
