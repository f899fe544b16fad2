/*
 * Keeps its parent's opposite-direction quarter-turn rotation, but init swaps in an ease combining
 * a back ease-in with an elastic ease-out, and triples the duration limit.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Rotation4R_Elastic extends WhipTransition_Rotation4R {

    public WhipTransition_Rotation4R_Elastic(Map<String, Object> loadedTemplate) {
        super(loadedTemplate);
    }

    @Override
    public void init() {
        super.init();
        m_lMaxTransitionDuration = 1200000;
        m_easeFunction = new EaseFunction.CombinedEaseFunction(new EaseFunction.BackEaseIn(2.5f), new EaseFunction.ElasticEaseOut(0.2f), 0.4f);
    }
}
