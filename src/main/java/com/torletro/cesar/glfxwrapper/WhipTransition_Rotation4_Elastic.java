/*
 * Keeps its parent's quarter-turn rotation, but init swaps in an elastic ease-out and triples the
 * parent's 400000 duration limit.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Rotation4_Elastic extends WhipTransition_Rotation4 {

    public WhipTransition_Rotation4_Elastic(Map<String, Object> loadedTemplate) {
        super(loadedTemplate);
    }

    @Override
    public void init() {
        super.init();
        m_lMaxTransitionDuration = 1200000;
        m_easeFunction = new EaseFunction.ElasticEaseOut(0.3f);
    }
}
