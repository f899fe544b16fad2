/*
 * Writes each dragged left-handle value into the adapter's shared trimStart, then lets the base
 * listener redraw the trim region, labels and playhead from it.
 */
package app.media.picker;

public class LeftTrimListener extends MediaAdapter.AudioViewHolder.AudioTrimListener {
    public final MediaAdapter.AudioViewHolder holder;

    public LeftTrimListener(final MediaAdapter.AudioViewHolder holder) {
        holder.super();
        this.holder = holder;
    }

    @Override
    public void onValueChanging(final long updateTrimToMicroseconds) {
        this.holder.getAdapter().trimStart = updateTrimToMicroseconds;
        super.onValueChanging(updateTrimToMicroseconds);
    }
}
