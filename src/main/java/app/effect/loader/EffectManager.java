/*
 * Keeps process-wide effect and folder catalogs in static maps and fills them once on a background
 * thread. initializeAsync submits a task that clears both maps, loads effects and then folders
 * through EffectLoader, and then marks the manager initialized and clears loadTask. isPending
 * stays true until that happens. Lookups read the maps directly by category and key.
 */
package app.effect.loader;

import android.content.Context;
import android.util.Log;

import app.effect2.Effect;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class EffectManager {

	public static final String TAG = "c";
	public static final Map<String, HashMap<String, Effect>> effects = new HashMap<String, HashMap<String, Effect>>();
	public static final Map<String, HashMap<String, MaterialFolder>> effectFolders = new HashMap<String, HashMap<String, MaterialFolder>>();
	public static volatile boolean initialized = false;
	public static volatile Future<Boolean> loadTask = null;

	/**
	 * Returns fx.copy() for a listed effect. An unlisted private_/TitleGLFX request gets a newly
	 * built Effect, but only when a private_ category map exists; otherwise null is returned
	 * first.
	 */
	public static Effect getEffect(String category, String effectName) {
		if (category == null)
			return null;
		if (effectName == null)
			return null;
		if (loadTask != null)
			return null;
		HashMap<String, Effect> efxList = effects.get(category);
		if (efxList == null)
			return null;
		Effect fx = efxList.get(effectName);
		if(fx == null){
			// the title effect is not listed but is always available
			if(category.equals("private_") && effectName.equals("TitleGLFX"))
				return new Effect("TitleGLFX", "0", "private_", null, null, null, null, null, null, null, null, false);
			else
				return null;
		} else
			return fx.copy();
	}
	
	public static Map getEffects() {
		return effects;
	}

	public static MaterialFolder getEffectFolder(String category, String folderId) {
		if (category == null)
			return null;
		if (folderId == null)
			return null;
		if (loadTask != null)
			return null;
		HashMap<String, MaterialFolder> folderList = effectFolders.get(category);
		if (folderList == null)
			return null;
		MaterialFolder folder = folderList.get(folderId);
		if (folder == null)
			return null;
		return folder;
	}
	
	public static Map getEffectFolders() {
		return effectFolders;
	}

	public static boolean readEffects(Context context) {
		return EffectLoader.loadEffects(context, effects);
	}

	public static boolean readEffectFolders(Context context, String blurEffectFolder) {
		return EffectLoader.loadEffectFolders(context, effectFolders, blurEffectFolder);
	}

	public static void initialize(Context context) {
		initializeAsync(context, null);
	}

	/**
	 * Returns early if already initialized or a load is running. packageName is passed on as
	 * blurEffectFolder, the thumbnail root. The loaders' boolean results are ignored, so
	 * initialized becomes true even if a list file failed to load.
	 */
	public static void initializeAsync(final Context context, final String packageName) {
		if (initialized) {
			Log.e(TAG, "GLFXManager has been initialized success before");
			return;
		}
		if (loadTask != null) {
			Log.d(TAG, "GLFXManager is initializing");
			return;
		}
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				getEffects().clear();
				getEffectFolders().clear();
				readEffects(context);
				readEffectFolders(context, packageName);
				setInitialized(true);
				setLoadTask(null);
				return Boolean.TRUE;
			}
		});
		loadTask = task;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(task);
		executor.shutdown();
	}

	/**
	 * True before initialization and while a load task is still set.
	 */
	public static boolean isPending() {
		return !initialized || loadTask != null;
	}

	public static boolean setInitialized(boolean init) {
		initialized = init;
		return initialized;
	}

	public static Future setLoadTask(Future task) {
		loadTask = task;
		return loadTask;
	}
}
