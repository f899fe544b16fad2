package app.audio.recorder;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.en.creative.video.editing.App;

/**
 * Short messages for the user: toasts for a Context, snackbars for a View. Every method may be
 * called from any thread; the message is shown on the main thread. A null view or context shows
 * nothing, since the screen it belonged to is gone.
 */
public final class Toaster {

    /**
     * A screen that shows a toast on behalf of the panels it hosts.
     */
    public interface Callback {
        void showToast(String message);
    }

    private Toaster() {
    }

    /** Toast of a text; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    public static void show(Context context, String text, int duration) {
        if (context == null || text == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        App.runOnUiThread(() -> Toast.makeText(appContext, text, duration).show());
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId) {
        if (context != null) {
            show(context, context.getString(resId));
        }
    }

    /** Toast of a string resource with format arguments. */
    public static void show(Context context, int resId, Object... args) {
        if (context != null) {
            show(context, context.getString(resId, args));
        }
    }

    public static void showFormatted(Context context, int resId, Object... args) {
        show(context, resId, args);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showToastRes(Context context, int resId) {
        show(context, resId);
    }

    public static void showToastText(Context context, String text) {
        show(context, text);
    }

    public static void showText(Context context, String text) {
        show(context, text);
    }

    public static void showMessage(Context context, String text) {
        show(context, text);
    }

    public static void showMessageResource(Context context, int resId) {
        show(context, resId);
    }

    /** Snackbar under the given view (App.showSnackbar). */
    public static void show(View view, String text) {
        App.showSnackbar(view, text);
    }

    public static void showSnackbar(View view, int resId) {
        if (view != null) {
            App.showSnackbar(view, view.getContext().getString(resId));
        }
    }

    public static void showSnackbarText(View view, String text) {
        App.showSnackbar(view, text);
    }

    public static void showText(View view, String text) {
        App.showSnackbar(view, text);
    }

    public static void showTextRes(View view, int resId) {
        showSnackbar(view, resId);
    }

    public static void showMessage(View view, String text) {
        App.showSnackbar(view, text);
    }

    /** Toast in the view's context: for views that may sit in a dialog, where a snackbar hides. */
    public static void showToast(View view, String text) {
        if (view != null) {
            show(view.getContext(), text);
        }
    }

    public static void showToast(View view, int resId) {
        if (view != null) {
            show(view.getContext(), resId);
        }
    }
}
