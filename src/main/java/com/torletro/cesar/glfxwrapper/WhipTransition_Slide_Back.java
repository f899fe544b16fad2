/*
 * Builds on WhipTransition_Slide; after its init, it raises the duration limit and swaps in a
 * combined BackEaseIn then ElasticEaseOut curve.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Slide_Back extends WhipTransition_Slide {

    public WhipTransition_Slide_Back(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public void init() {
        super.init();
        m_lMaxTransitionDuration = 1000000;
        m_easeFunction = new EaseFunction.CombinedEaseFunction(
                new EaseFunction.BackEaseIn(2.5f), new EaseFunction.ElasticEaseOut(0.4f));
    }
}
