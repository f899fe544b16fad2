package app.cache;

import com.en.creative.video.editing.App;

/**
 * Gives a built-in title its display name in the device language, through the string resources
 * {@link TitleCatalog} maps the title keys to.
 */
public final class TitleNameProvider {

    private static final TitleNameProvider instance = new TitleNameProvider();

    private TitleNameProvider() {
    }

    public static TitleNameProvider obtain() {
        return instance;
    }

    /** The display name for key, such as "Retro Title 01", or null when no built-in title has it. */
    public String findTitleByKey(String key) {
        Integer resId = TitleCatalog.getTitleResources().get(key);
        return resId == null ? null : App.getAppResources().getString(resId);
    }
}
