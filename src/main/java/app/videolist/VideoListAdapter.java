/*
 * RecyclerView adapter over a list of video files. Each bind wraps the file in a new VideoItem and
 * loads its thumbnail with Glide. Holders forward select, play, delete and share taps to
 * VideoListListener as copies of the item. ViewHolderSelector tracks selection, stable ids come
 * from file paths, and removeAt edits the list and notifies the view.
 */
package app.videolist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;

import app.view.overlay.HasView;
import app.view.overlay.ViewHolderSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder>{

    /** The videos. */
    public List<File> videos;

    /** Handler of onClick events. */
    public VideoListListener listener;

    /** Selection state of the view holders. */
    public ViewHolderSelector<VideoViewHolder> selectionState = new ViewHolderSelector<>();

    /**
     * Constructor.
     */
    public VideoListAdapter(List<File> videos, VideoListListener listener) {
        // A null list becomes an empty one, so getItemCount() returns 0.
        this.videos = videos == null ? new ArrayList<>(0) : videos;
        this.listener = listener;
        // Stable ids make RecyclerView use getItemId, which is derived from each file's absolute
        // path.
        setHasStableIds(true);
    }

    /** The number of videos listed (getItemCount). */
    public int getVideoCount() {
        return getItemCount();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        File file = videos.get(position);
        // Each bind creates a new VideoItem, so the holder never keeps an item from an earlier
        // position.
        holder.bind(new VideoItem(file));
        Glide.with(holder.itemView.getContext())
                .load(file)
                .placeholder(R.drawable.thumbnail_video_default_n)
                .centerInside()
                .into(holder.thumbnailView);

    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_video_lister_item, parent, false);
        return new VideoViewHolder(v, listener);
    }

    /**
     * Remove the specified video.
     */
    public void removeAt(int filePosition) {
        selectionState.updateSelected(false);
        videos.remove(filePosition);
        // Removing position 0 redraws the whole list; any other position notifies only that row,
        // e.g. removeAt(3) calls notifyItemRemoved(3). An index outside the list makes List.remove
        // throw IndexOutOfBoundsException.
        if (filePosition == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(filePosition);
        }
    }

    @Override
    public long getItemId(int position) {
        // String.hashCode of the path, widened from int to long.
        return videos.get(position).getAbsolutePath().hashCode();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder implements HasView {
        /** The video thumbnail. */
        public final ImageView thumbnailView;

        /** The mask view. */
        public final ViewGroup maskView;

        /** The video. */
        public VideoItem item;

        /**
         * Constructor.
         */
        public VideoViewHolder(View v, VideoListListener listener) {
            super(v);
            thumbnailView = v.findViewById(R.id.videoListerItemThumbnail);

            v.setOnClickListener(view -> {
                // Selection toggles before the listener check, so it changes even when no listener
                // is set.
                selectionState.toggle(this);
                if (listener != null) {
                    // Listeners receive copies, never the holder's own item.
                    listener.onSelect(view, item.copy());
                }
            });

            maskView = v.findViewById(R.id.videoListItemMask);
            v.findViewById(R.id.videoListPlay).setOnClickListener(view -> {
                if(listener != null){
                    listener.onPlay(item.copy());
                }
            });
            v.findViewById(R.id.videoListDelete).setOnClickListener(view -> {
                if (listener != null) {
                    // The position is read at tap time; it is RecyclerView.NO_POSITION (-1) if the
                    // holder is no longer bound to an adapter position.
                    listener.onDelete(item.copy(), getAdapterPosition());
                }

            });
            v.findViewById(R.id.videoListShare).setOnClickListener(view -> {
                if (listener != null) {
                    listener.onShare(item.copy());
                }
            });
        }

        /**
         * Bind to a new video.
         */
        public void bind(VideoItem data) {
            item = data;
            // Reapplies the selector's stored state to this holder, since a recycled holder may
            // show a state left from another row.
            selectionState.setHolderSelected(this, selectionState.isSelected(this));
        }

        @Override
        public View getView() {
            // HasView users get the mask view, not the whole item view.
            return this.maskView;
        }
    }

    /**
     * Callbacks for the item taps; onSelect is deprecated, yet the item click handler still calls
     * it.
     */
    public interface VideoListListener {
        /** Select the video item. */
        @Deprecated
        void onSelect(View view, VideoItem item);

        /** Play the video. */
        void onPlay(VideoItem item);

        /** Delete the video. */
        void onDelete(VideoItem item, int position);

        /** Share the video. */
        void onShare(VideoItem item);
    }

}
