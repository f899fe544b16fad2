package app.core.common;

import java.util.Locale;

/**
 * The language the app asks the servers to answer in: the device locale, such as "en_US". Cached
 * answers are dropped when it changes.
 */
public final class Language {

    private Language() {
    }

    public static String getCode() {
        return Locale.getDefault().toString();
    }
}
