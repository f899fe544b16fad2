/*
 * Static helpers that read, create or clear named parameters on an Effect, returning null or a
 * default when the effect is null or the name is empty.
 */
package app.timeline;

import android.text.TextUtils;

import app.effect2.BoolParam;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.PositionParam;

public class ParameterHelper {
	
	/**
	 * TextUtils.isEmpty covers both a null and an empty name.
	 */
	public static boolean isMissing(Effect effect, String paramName) {
		if (effect == null || TextUtils.isEmpty(paramName))
			return true;
		return false;
	}

	public static FloatParam getOrCreateFloatParameter(Effect effect, String paramName) {
		if (isMissing(effect, paramName)) {
			return null;
		}
		// A parameter of another type under this name also leads to a new FloatParam being added.
		EffectParam param = effect.getParameter(paramName);
		if (param instanceof FloatParam) {
			return (FloatParam)param;
		} else {
			FloatParam fParam = new FloatParam();
			fParam.setUniformName(paramName);
			effect.addParameter(fParam);
			return fParam;
		}
	}

	public static BoolParam getOrCreateStringParameter(Effect effect, String paramName) {
		if (isMissing(effect, paramName)) {
			return null;
		}
		EffectParam param = effect.getParameter(paramName);
		if (param instanceof BoolParam) {
			return (BoolParam)param;
		} else {
			// New parameters start with the value true.
			BoolParam eParam = new BoolParam(true);
			eParam.setUniformName(paramName);
			effect.addParameter(eParam);
			return eParam;
		}
	}

	public static PositionParam getOrCreateIntParameter(Effect effect, String paramName) {
		if (isMissing(effect, paramName)) {
			return null;
		}
		EffectParam param = effect.getParameter(paramName);
		if (param instanceof PositionParam) {
			return (PositionParam)param;
		} else {
			PositionParam iParam = new PositionParam();
			iParam.setUniformName(paramName);
			effect.addParameter(iParam);
			return iParam;
		}
	}

	public static void clearParameters(Effect effect) {

		if (effect == null)
			return;

		for (String param : effect.getParameterList()) {
			effect.removeParameter(param);
		}
	}
	
	public static float getFloatParameter(Effect effect, String paramName) {
		return getFloatParameter(effect, paramName, 0.0f);
	}

	public static float getFloatParameter(Effect effect, String paramName, float defValue) {
		if (isMissing(effect, paramName))
			return defValue;

		// The cast throws ClassCastException if the name holds a non-float parameter; only a null
		// lookup falls back to defValue.
		FloatParam fParam = (FloatParam)effect.getParameter(paramName);
		if (fParam != null)
			return fParam.getValue();
		return defValue;
	}
	
	public static int getIntParameter(Effect effect, String paramName) {
		return getIntParameter(effect, paramName, 0);
	}

	public static int getIntParameter(Effect effect, String paramName, int defValue) {
		if (isMissing(effect, paramName))
			return defValue;

		// Same rule here: a parameter of another type under this name throws ClassCastException
		// rather than returning defValue.
		IntParam iParam = (IntParam)effect.getParameter(paramName);
		if (iParam != null)
			return iParam.getValue();
		return defValue;
	}
}
