/*
 * Stand-in (stubs/device, on the test class path only, not in the app) for a phone's asset folder
 * listing, set for every test and the start in robolectric.properties. On a phone
 * AssetManager.list names a folder's own entries, one level deep (a sub-folder once, by its name);
 * Robolectric's AssetManager names every file below the folder by its path. The app copies its
 * bundled motion-graphics folders (MotionGraphicsAssets) by that one-level listing.
 */
package app.sticker.library;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowAssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/** Robolectric's AssetManager with a phone's one-level folder listing. */
@Implements(value = AssetManager.class, shadowPicker = ShadowAssetDirList.Picker.class)
public class ShadowAssetDirList extends ShadowArscAssetManager14 {

    /** Picks this listing over Robolectric's own AssetManager shadow. */
    public static class Picker implements ShadowPicker<ShadowAssetManager> {
        @Override
        public Class<? extends ShadowAssetManager> pickShadowClass() {
            return ShadowAssetDirList.class;
        }
    }

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
        if (all == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String name : all) {
            names.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        }
        return names.toArray(new String[0]);
    }
}
