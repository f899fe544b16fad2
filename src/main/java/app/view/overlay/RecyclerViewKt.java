/*
 * Returns the RecyclerView's midpoint as {x, y}, ignoring the callback; a 1080 by 600 view gives
 * {540, 300}.
 */
package app.view.overlay;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerViewKt {

    public static float[] getCenter(ScrollAutoHideListener.ScrollCenterCallback callback, RecyclerView recyclerView) {
        float x = 0.5f * recyclerView.getWidth();
        float y = 0.5f * recyclerView.getHeight();
        return new float[]{x, y};

    }
}
