/*
 * Copies each dragged right-handle value into the adapter's shared trimEnd before the base
 * listener refreshes the trim region and time labels.
 */
package app.media.picker;

public class RightTrimListener extends MediaAdapter.AudioViewHolder.AudioTrimListener {
    public final MediaAdapter.AudioViewHolder holder;

    public RightTrimListener(final MediaAdapter.AudioViewHolder holder) {
        holder.super();
        this.holder = holder;
    }

    @Override
    public void onValueChanging(final long trimEnd) {
        this.holder.getAdapter().trimEnd = trimEnd;
        super.onValueChanging(trimEnd);
    }
}
