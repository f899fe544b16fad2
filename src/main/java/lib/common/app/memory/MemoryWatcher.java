package lib.common.app.memory;

import com.bumptech.glide.Glide;
import com.en.creative.video.editing.App;

/**
 * Gives memory back when the system runs short: App forwards onLowMemory and onTrimMemory here,
 * and the image cache (Glide), the app's largest in-memory cache, is cleared or trimmed.
 */
public final class MemoryWatcher {

    private MemoryWatcher() {
    }

    public static void onLowMemory() {
        Glide.get(App.getAppContext()).clearMemory();
    }

    public static void onTrimMemory(int level) {
        Glide.get(App.getAppContext()).trimMemory(level);
    }
}
