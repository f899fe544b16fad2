/*
 * Turns the parent's zoom into a zoom out by clearing m_bZoomIn after its init, and keeps quintic
 * in-out easing.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_ZoomOut extends WhipTransition_ZoomIn {

    public WhipTransition_ZoomOut(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public void init() {
        super.init();

        m_bZoomIn = false;
        m_lMaxTransitionDuration = 1000000;
        m_easeFunction = new EaseFunction.QuinticEaseInOut();
    }
}
