/*
 * Supplies "06_Block Displacement_1.xml" as its script file name, inheriting everything else from
 * GlitchTransition_Script.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class GlitchTransition_Script_06 extends GlitchTransition_Script {

	public GlitchTransition_Script_06(Map<String, Object> pParameters) {
		super(pParameters);
	}

	@Override
	public String getScriptFileName() {
		return "06_Block Displacement_1.xml";
	}

}
