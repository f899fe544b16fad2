/*
 * Half-turn variant with a longer maximum duration, a larger thumbnail time scale and an ease
 * combining BackEaseIn and ElasticEaseOut.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Rotation3_Elastic extends WhipTransition_Rotation3 {
	public WhipTransition_Rotation3_Elastic (Map<String, Object> effectConfig) {
		super(effectConfig);
	}
	
	@Override
	public void init() {
		// Runs first so the three assignments below override its values.
		super.init();

		m_ThumbTimeScale = 0.85f;
		
		m_lMaxTransitionDuration = 800000l;
		
		m_easeFunction = new EaseFunction.CombinedEaseFunction(new EaseFunction.BackEaseIn(2.5f), new EaseFunction.ElasticEaseOut(0.20f), 0.4f);	
	}
}
