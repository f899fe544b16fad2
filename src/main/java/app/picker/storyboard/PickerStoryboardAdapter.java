/*
 * Shows storyboard items in a RecyclerView from a list shared by reference with the caller and
 * with the reorder helper. One extra trailing slot acts as an add-clip footer, which is hidden
 * when bound. Media items (type 1) get a Glide thumbnail, a mask shown when the file is missing,
 * and a delete button. All other item types are shown as color boards with a background color.
 * Swipes, drags and delete clicks go to empty hook methods that subclasses override to change the
 * list.
 */
package app.picker.storyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import com.bumptech.glide.RequestBuilder;

import app.dialog.ReorderHelper;
import app.music.MediaItemInfo;
import app.music.ItemInfo;

import java.util.List;

public class PickerStoryboardAdapter extends RecyclerView.Adapter<PickerStoryboardAdapter.PickerStoryboardViewHolder>
    implements ReorderHelper.TouchHelperProvider {

    public PickerStoryboardAdapter(List<PickerStoryboardItem> av) {
        this.items = av;
        // getItems gives the helper the same list the adapter binds from, so any reordering the
        // helper does changes what is shown.
        this.touchHelper = new ReorderHelper(this, 12, 3) {
            @Override
            public List getItems() {
                return items;
            }

            @Override
            public void onItemSwiped(int position, Object item) {
                if (!(item instanceof PickerStoryboardItem))
                    return;
                PickerStoryboardItem mediaItem = (PickerStoryboardItem)item;
                onItemThumbnailClick(position, mediaItem);
            }

            @Override
            public void onDragStarted(int fromPosition) {
                // A drag reaches the hooks as two calls: the start position goes to onItemDelete,
                // then the drop position goes to onItemAdd.
                onItemDelete(fromPosition);
            }

            @Override
            public void onDragEnded(int toPosition) {
                onItemAdd(toPosition);
            }
        };
    }

    /** +1 = end of list */
    @Override
    public int getItemCount() {
        // The final position is the footer and has no item behind it in the list.
        return items.size() + 1;
    }

    // View types: 0 = add-clip footer, 1 = media clip, 3 = color board.
    @Override
    public int getItemViewType(int position) {
        int itemCount = getItemCount();
        // The footer test has to come first, because items.get(itemCount - 1) would be out of
        // range. Any item type other than 1 is shown as a color board; for example, an item of
        // type 0 gets view type 3.
        if (position == itemCount - 1)
            return 0;
        PickerStoryboardItem item = items.get(position);
        int itemViewType = item.getType();
        if (itemViewType == 1)
            return 1;
        return 3;
    }

    /**
     * Items without media are skipped. The method returns false at the first item whose media has
     * the same path. filePath must be non-null whenever any item has media.
     */
    public final boolean isPathUnused(String filePath) {
        for (PickerStoryboardItem item : items) {
            MediaItemInfo mediaItem = item.mediaItem;
            if (mediaItem != null && filePath.equals(mediaItem.getFilePath()))
                return false;
        }
        return true;
    }

    @Override
    public void onBindViewHolder(PickerStoryboardViewHolder holder, int position) {
        int itemViewType = PickerStoryboardViewHolder.getViewType(holder);
        switch (itemViewType) {
            case 3: {
                PickerStoryboardItem item = items.get(position);
                PickerStoryboardViewHolder.getMask(holder).setBackgroundColor(item.getColor());
            }
            break;

            case 1: {
                PickerStoryboardItem item = items.get(position);

                // The placeholder drawable is shown while the thumbnail loads; centerInside fits
                // the whole frame into the view.
                RequestBuilder requestBuilder = (RequestBuilder) ((RequestBuilder) com.bumptech.glide.Glide.with(holder.itemView.getContext())
                        .load(ItemInfo.getFilePath(item.mediaItem))
                        .placeholder(R.drawable.thumbnail_video_default_n)).centerInside();
                // Keying the cache on the date added means a file replaced at the same path with a
                // new date gets a fresh thumbnail instead of a cached one.
                if (item.mediaItem != null) {
                    String dateAdded = String.valueOf(item.mediaItem.getDateAdded());
                    requestBuilder.signature(new com.bumptech.glide.signature.ObjectKey(dateAdded));
                }
                requestBuilder.into(PickerStoryboardViewHolder.getThumbnail(holder));

                // The mask is shown when the item has no media, an empty path, or a file that is
                // not on disk.
                if (item.hasValidFile())
                    PickerStoryboardViewHolder.getMask(holder).setVisibility(View.GONE);
                else
                    PickerStoryboardViewHolder.getMask(holder).setVisibility(View.VISIBLE);

                // The item is captured at bind time, but the position is read at click time so it
                // reflects any moves since then. It can be RecyclerView.NO_POSITION while the
                // holder is being removed.
                PickerStoryboardViewHolder.getDeleteButton(holder).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int pos = holder.getAdapterPosition();
                        onItemClick(pos, item);

                        MediaItemInfo mediaItem = item.mediaItem;
                        if (mediaItem != null) {
                            String filePath = mediaItem.getFilePath();
                            // Flags are only cleared if onItemClick has already removed this item
                            // from items. With the empty default hook, the clicked item still
                            // holds the path, so nothing is cleared.
                            if (isPathUnused(filePath)) {
                                Boolean tableFlag = Boolean.FALSE;
                                mediaItem.setFavorite(tableFlag);
                                if (mediaItem.getExtra() != null)
                                    mediaItem.getExtra().setFavorite(tableFlag);
                                if (mediaItem.getCropInfo() != null)
                                    mediaItem.getCropInfo().setEnabled(tableFlag);
                            }
                        }
                    }
                });
            }
            break;

            case 0:
                View container = holder.itemView;
                container.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public PickerStoryboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId;
        // View type 2 is rejected; 0 and any value not listed use the add-clip layout.
        switch (viewType) {
            case 1:
                resId = R.layout.list_picker_storyboard_item;
                break;

            case 2:
                throw new IllegalArgumentException("Invalid viewType: " + viewType);

            case 3:
                resId = R.layout.list_picker_storyboard_colorboard;
                break;

            default:
                resId = R.layout.list_picker_storyboard_add_clip;
                break;
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(resId, parent, false);
        return new PickerStoryboardViewHolder(v, viewType);
    }

    @Override
    public androidx.recyclerview.widget.ItemTouchHelper getTouchHelper() {
        return this.touchHelper.getTouchHelper();
    }

    public void onItemClick(int position, PickerStoryboardItem item) { }

    public void onItemAdd(int toPosition) { }

    public void onItemDelete(int fromPosition) { }

    public void onItemThumbnailClick(int position, PickerStoryboardItem item) { }

    public class PickerStoryboardViewHolder extends RecyclerView.ViewHolder {
        public final int viewType;
        public ImageView thumbnail;
        public View deleteButton;
        public View mask;

        public PickerStoryboardViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            // Only types 1 and 3 look up child views. The footer's fields stay null, and color
            // boards have no thumbnail.
            if (viewType == 1) {
                thumbnail = v.findViewById(R.id.pickerStoryboardItemThumbnail);
                mask = v.findViewById(R.id.pickerStoryboardItemMask);
                deleteButton = v.findViewById(R.id.pickerStoryboardItemDelete);
            }
            else if (viewType == 3) {
                mask = v.findViewById(R.id.pickerStoryboardItemMask);
                deleteButton = v.findViewById(R.id.pickerStoryboardItemDelete);
            }
        }

        public static int getViewType(PickerStoryboardViewHolder holder) {
            return holder.viewType;
        }

        public static ImageView getThumbnail(PickerStoryboardViewHolder holder) {
            return holder.thumbnail;
        }

        public static View getMask(PickerStoryboardViewHolder holder) {
            return holder.mask;
        }

        public static View getDeleteButton(PickerStoryboardViewHolder holder) {
            return holder.deleteButton;
        }
    }

    public ReorderHelper touchHelper;
    public List<PickerStoryboardItem> items;
}
