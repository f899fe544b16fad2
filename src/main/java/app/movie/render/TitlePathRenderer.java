/*
 * Progress listener that publishes a title's outline path into the shared custom-data map. On
 * every update it passes progress to the title and sets "stillPreview" to true when the title has
 * no motion. It rebuilds the path only on the first update or after the title reports a new
 * bitmap. At other times it leaves the earlier map entries in place.
 */
package app.movie.render;

import android.graphics.Path;

import app.timeline2.MediaTitle;
import gl.render.GLRenderObj;

import java.util.Map;

public class TitlePathRenderer implements ProgressListener {


    public MediaTitle title;
    /**
     * Starts true so the first update always builds the path, and is cleared after each rebuild.
     */
    public boolean pathDirty;


    public TitlePathRenderer(MediaTitle title) {
        this.title = title;
        this.pathDirty = true;
    }


    @Override
    public void update(int width, int height, GLRenderObj glRenderObj, Map<String, Object> customData, float progress) {

        // dump log
        logProgress("setProgress(progress %f), View size %dx%d", progress, width, height);

        // set progress for check whether need to update flag.
        title.setProgress(progress);

        logProgress("setProgress(progress %f), isTitleMotionEnabled %b", progress, (title.getTitleData().getMotion() != null));

        if (!(title.getTitleData().getMotion() != null)) {
            customData.put("stillPreview", true);
        } else {
            customData.put("stillPreview", false);
        }

        // The title's bitmap-ready flag serves as a change signal; it is reset below once used, so
        // the next update does not rebuild again.
        boolean dirty = title.isBitmapReady();

        if (pathDirty || dirty) {
            Path path = title.createTitlePath();

            // When createTitlePath returns null, the earlier titlePath entries stay in the map,
            // yet pathDirty is still cleared, so no retry happens until the bitmap flag rises
            // again.
            if (path != null) {
                logProgress("setProgress(progress %f), update path with size %dx%d", progress, title.getRefWidth(), title.getRefHeight());
                customData.put("titlePath", path);
                customData.put("titlePathWidth", title.getRefWidth());
                customData.put("titlePathHeight", title.getRefHeight());
            }

            if (dirty) {
                title.resetBitmapReady();
            }

            pathDirty = false;
        } else {
            logProgress("setProgress(progress %f), no need to update path", progress);
            return;
        }

        logProgress("setProgress(progress %f), done", progress);
    }

    /**
     * The body is empty, so every call does nothing, but its arguments are still evaluated,
     * including the getMotion lookup.
     */
    public void logProgress(String format, Object... argv) {
        // logging is disabled
    }
}
