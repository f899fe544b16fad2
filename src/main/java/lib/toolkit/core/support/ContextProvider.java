package lib.toolkit.core.support;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Hands out the application context to code that has none of its own, with the screen metrics
 * that such code asks for. App installs the one instance in initLibraries; it reads App's
 * instance on every call. Sizes are those of the app's display metrics, in pixels unless named
 * dp.
 */
public interface ContextProvider {
    Context getContext();

    default Context getAppContext() {
        return getContext().getApplicationContext();
    }

    default DisplayMetrics getDisplayMetrics() {
        return getContext().getResources().getDisplayMetrics();
    }

    default int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    default int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    default Point getScreenSize() {
        return new Point(getScreenWidth(), getScreenHeight());
    }

    default Point getDisplaySize() {
        return getScreenSize();
    }

    /** "widthxheight" in pixels, as the servers are told the device's resolution. */
    default String getResolution() {
        return getScreenWidth() + "x" + getScreenHeight();
    }

    default String getAppId() {
        return getContext().getPackageName();
    }

    default float dpToPx(float dp) {
        return dp * getDisplayMetrics().density;
    }

    default double pxToDp(int px) {
        return px / (double) getDisplayMetrics().density;
    }

    default float getDpWidth(int px) {
        return px / getDisplayMetrics().density;
    }
}
