/*
 * Supplies "05_Bad Signal_5.xml" as its script file name, inheriting everything else from
 * GlitchTransition_Script.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class GlitchTransition_Script_05 extends GlitchTransition_Script {

	public GlitchTransition_Script_05(Map<String, Object> pParameters) {
		super(pParameters);
	}

	@Override
	public String getScriptFileName() {
		return "05_Bad Signal_5.xml";
	}

}
