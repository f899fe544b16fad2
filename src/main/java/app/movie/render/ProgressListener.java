/*
 * Callback that receives the view size, a render object, a shared custom-data map and a progress
 * value.
 */
package app.movie.render;

import gl.render.GLRenderObj;

import java.util.Map;

public interface ProgressListener {

    void update(int width, int height, GLRenderObj glRenderObj, Map<String, Object> customData, float progress);

}
