/*
 * Reuses the +90 rotation but lengthens its maximum duration and swaps in an ease combining
 * BackEaseIn and ElasticEaseOut.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Rotation2R_Elastic extends WhipTransition_Rotation2R {
	public WhipTransition_Rotation2R_Elastic (Map<String, Object> effectConfig) {
		super(effectConfig);
	}
	
	@Override
	public void init() {
		// Must run first; the two assignments below replace the parent's values.
		super.init();

		m_lMaxTransitionDuration = 1200000l;

		m_easeFunction = new EaseFunction.CombinedEaseFunction(new EaseFunction.BackEaseIn(2.5f), new EaseFunction.ElasticEaseOut(0.20f), 0.4f);	
	}
}
