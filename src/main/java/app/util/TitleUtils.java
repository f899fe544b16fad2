package app.util;

import app.timeline.TextStyle;

/**
 * Questions about title clips that do not belong to one screen.
 */
public final class TitleUtils {

    private TitleUtils() {
    }

    /**
     * A template title is one picked from the title library: its text is drawn by the title's
     * effect (the renderer reports an effect name), not by the plain text renderer.
     */
    public static boolean isTemplateTitle(TextStyle title) {
        return title.getRendererFontPath() != null;
    }
}
