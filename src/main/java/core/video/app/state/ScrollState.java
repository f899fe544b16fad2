package core.video.app.state;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list's scroll position (first visible item and its offset), kept while the list's popup is
 * closed and put back when it reopens.
 */
public class ScrollState {
    public static final Companion Companion = new Companion();

    public final int position;
    public final int offset;

    public ScrollState(int position, int offset) {
        this.position = position;
        this.offset = offset;
    }

    public void restore(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
        }
    }

    public static final class Companion {
        /**
         * Returns null for a list without a linear layout manager.
         */
        public ScrollState capture(RecyclerView recyclerView) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (!(layoutManager instanceof LinearLayoutManager)) {
                return null;
            }
            int position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            View first = layoutManager.findViewByPosition(position);
            return new ScrollState(position, first == null ? 0 : first.getTop());
        }
    }
}
