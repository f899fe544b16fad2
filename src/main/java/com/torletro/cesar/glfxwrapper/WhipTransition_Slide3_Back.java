/*
 * The same slide as its parent, except that after the parent's init it raises the duration limit
 * and eases with BackEaseIn followed by ElasticEaseOut.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Slide3_Back extends WhipTransition_Slide3 {

    public WhipTransition_Slide3_Back(Map<String, Object> parameters) {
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
