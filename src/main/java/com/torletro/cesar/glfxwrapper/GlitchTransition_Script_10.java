/*
 * Supplies "10_Wave Displacement_1.xml" as its script file name, inheriting everything else from
 * GlitchTransition_Script.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class GlitchTransition_Script_10 extends GlitchTransition_Script {

	public GlitchTransition_Script_10(Map<String, Object> pParameters) {
		super(pParameters);
	}

	@Override
	public String getScriptFileName() {
		return "10_Wave Displacement_1.xml";
	}

}
