/*
 * Captures and restores the scroll state of a RecyclerView that uses a LinearLayoutManager, as the
 * first visible adapter position paired with that item's pixel offset along the scroll axis.
 * Companion.fromRecyclerView builds one and returns null when there is nothing to capture.
 * applyTo, or restore, feeds the pair back through scrollToPositionWithOffset. A null view or any
 * other layout manager yields null on capture and is ignored on restore.
 */
package app.core;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollPosition {
    public static final Companion Companion = new Companion();
    /**
     * The first visible item view's x or y in the RecyclerView's coordinates; negative when that
     * item is partly scrolled off the start edge.
     */
    public final int offset;
    public final int position;

    public static final class Companion {
        public Companion() {
        }

        public final ScrollPosition fromRecyclerView(RecyclerView recyclerView) {
            LinearLayoutManager linearLayoutManager;
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                linearLayoutManager = (LinearLayoutManager) (layoutManager instanceof LinearLayoutManager ? layoutManager : null);
            } else {
                linearLayoutManager = null;
            }
            if (linearLayoutManager == null) {
                return null;
            }
            int position = linearLayoutManager.findFirstVisibleItemPosition();
            // findFirstVisibleItemPosition returns NO_POSITION (-1) when nothing is visible, for
            // example with an empty adapter.
            if (position < 0) {
                return null;
            }
            View view = linearLayoutManager.findViewByPosition(position);
            if (view == null) {
                return null;
            }
            // Offset is taken along the layout's orientation: x when getOrientation() is HORIZONTAL, y otherwise
            return new ScrollPosition(position, (int) (linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL ? view.getX() : view.getY()));
        }
    }

    /**
     * Takes position before offset, the reverse of the field declaration order.
     */
    public ScrollPosition(int position, int offset) {
        this.position = position;
        this.offset = offset;
    }

    public final int getOffset() {
        return this.offset;
    }

    /** The offset, read as the x a horizontal scroll view was at. */
    public final int getScrollX() {
        return this.offset;
    }

    /** Same as applyTo. */
    public final void restore(RecyclerView recyclerView) {
        applyTo(recyclerView);
    }

    /**
     * Example: a capture of position 5 with its view at y = -30 restores by placing item 5 with
     * its top 30 pixels above the start edge, which recreates the same partial scroll.
     */
    public final void applyTo(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = null;
        LinearLayoutManager linearLayoutManager;
        if (recyclerView != null) {
            layoutManager = recyclerView.getLayoutManager();
        }
        if (layoutManager instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) layoutManager;
        } else {
            linearLayoutManager = null;
        }
        if (linearLayoutManager != null) {
            linearLayoutManager.scrollToPositionWithOffset(this.position, this.offset);
        }
    }

    @Override
    public String toString() {
        // Prints as "[position, offset]", for example "[5, -30]".
        return "[" + this.position + ", " + this.offset + "]";
    }
}
