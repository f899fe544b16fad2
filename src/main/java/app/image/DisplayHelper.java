package app.image;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for a view that keeps only the context it was attached with (resolveContext).
 */
public interface DisplayHelper {

    Context resolveContext();

    default DisplayMetrics getDisplayMetrics() {
        return resolveContext().getResources().getDisplayMetrics();
    }

    default int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    default int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }
}
