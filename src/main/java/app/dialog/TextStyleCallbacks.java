package app.dialog;

import com.en.creative.video.editing.widget.TextStyleDialogFragment;

/**
 * Default answers of {@link TextStyleDialogFragment.TextStyleInfo} for an item that carries no
 * text style of its own (EditorProject): no gravity bits, no colours, no alpha and every style
 * flag off, so the style dialog shows the item plain.
 */
public final class TextStyleCallbacks {

    private TextStyleCallbacks() {
    }

    public static int getDefaultGravity(TextStyleDialogFragment.TextStyleInfo info) {
        return 0;
    }

    public static int getDefaultSize(TextStyleDialogFragment.TextStyleInfo info) {
        return 0;
    }

    public static boolean isUnderlineDefault(TextStyleDialogFragment.TextStyleInfo info) {
        return false;
    }

    public static boolean isShadowDefault(TextStyleDialogFragment.TextStyleInfo info) {
        return false;
    }

    public static boolean isBoldDefault(TextStyleDialogFragment.TextStyleInfo info) {
        return false;
    }

    public static boolean isItalicDefault(TextStyleDialogFragment.TextStyleInfo info) {
        return false;
    }

    public static boolean isStrikeDefault(TextStyleDialogFragment.TextStyleInfo info) {
        return false;
    }

    public static int getDefaultColor(TextStyleDialogFragment.TextStyleInfo info) {
        return 0;
    }

    public static int getDefaultAlpha(TextStyleDialogFragment.TextStyleInfo info) {
        return 0;
    }
}
