/*
 * Maps effects to display names, keyed by the effect's category and name joined with an
 * underscore. register stores a string resource id. lookupName checks the direct string map first,
 * then the resource map, resolving the id through App, and returns null when neither has the key.
 * Both maps are static, so every instance shares them, and the singleton from getDefault only
 * gives access to them.
 */
package app.effect.model;

import com.en.creative.video.editing.App;

import app.effect2.Effect;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EffectRegistry {
	public static final SingletonHolder holder = new SingletonHolder();

	public static EffectRegistry instance;

	public static final Map<String, String> stringValues = new LinkedHashMap();
	public static final Map<String, Integer> intValues = new LinkedHashMap();

	public static final class SingletonHolder {
		public SingletonHolder() {
		}

		/**
		 * Creates the registry lazily, reading instance again under the holder's lock before
		 * constructing one.
		 */
		public final EffectRegistry getInstance() {
			EffectRegistry effectRegistry = instance;
			if (effectRegistry == null) {
				synchronized (this) {
					effectRegistry = instance;
					if (effectRegistry == null) {
						effectRegistry = new EffectRegistry();
						EffectRegistry.instance = effectRegistry;
					}
				}
			}
			return effectRegistry;
		}
	}

	public static final EffectRegistry getDefault() {
		return holder.getInstance();
	}

	public final String lookupName(Effect effect) {
		String text = null;
		if (effect == null) {
			return null;
		}
		String category = effect.getCategory();
		// A null category or name becomes an empty string, so an effect with neither uses the key
		// "_".
		if (category == null) {
			category = "";
		}
		String name = effect.getName();
		if (name == null) {
			name = "";
		}
		if (stringValues.containsKey(category + "_" + name)) {
			return stringValues.get(category + "_" + name);
		}
		if (intValues.containsKey(category + "_" + name)) {
			Integer resId = intValues.get(category + "_" + name);
			if (resId != null) {
				text = App.getStringRes(resId.intValue());
			}
			return text;
		}
		return null;
	}

	public final void register(Effect effect, int resId) {
		if (effect == null) {
			return;
		}
		String category = effect.getCategory();
		if (category == null) {
			category = "";
		}
		String name = effect.getName();
		if (name == null) {
			name = "";
		}
		// Registering the same key again replaces its resource id.
		intValues.put(category + "_" + name, Integer.valueOf(resId));
	}
}
