package app.effect2;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Shader snippets shared by many effects (common code files in the assets), read once and kept.
 */
public final class AssetCodeCache {

    private static final Map<String, String> sCache = new HashMap<>();

    private AssetCodeCache() {
    }

    /** The text of the asset at path; null (not cached) when it cannot be read. */
    public static synchronized String loadAssetText(Resources resources, String path) {
        String text = sCache.get(path);
        if (text == null) {
            text = Utils_Effect.loadShaderCode(resources, path);
            if (text != null) {
                sCache.put(path, text);
            }
        }
        return text;
    }
}
