/*
 * Reuses the -90 rotation with a longer maximum duration and an elastic ease.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class WhipTransition_Rotation2_Elastic extends WhipTransition_Rotation2 {
	public WhipTransition_Rotation2_Elastic (Map<String, Object> effectConfig) {
		super(effectConfig);
	}
	
	@Override
	public void init() {
		// Parent init runs first so these assignments replace its values.
		super.init();

		m_lMaxTransitionDuration = 1200000l;

		m_easeFunction = new EaseFunction.ElasticEaseOut(0.30f);	
	}
}
