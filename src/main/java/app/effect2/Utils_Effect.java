package app.effect2;

import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an effect's shader files from the assets of the package that holds the effect.
 */
public final class Utils_Effect {

    private static final String TAG = "Utils_Effect";

    private Utils_Effect() {
    }

    /** The text of the asset at path, or null when there are no resources or no such file. */
    public static String loadShaderCode(Resources resources, String path) {
        if (resources == null || path == null) {
            return null;
        }
        try (InputStream in = resources.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "loadShaderCode " + path + ": " + e.getMessage());
            return null;
        }
    }
}
