/*
 * Grid adapter for tutorial entries. onCreateViewHolder inflates the grid item with the adapter's
 * context and passes the shared click listener to the holder. onBindViewHolder stores the entry in
 * the holder, sets its name and loads its thumbnail with Glide. A tap reports the bound entry's
 * videoId to the listener.
 */
package app.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;

import com.en.creative.video.editing.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.TutorialViewHolder> {

    public Context context;
    public List<TutorialItem> items;
    public OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, String videoId);
    }

    public TutorialAdapter(Context context, List<TutorialItem> items, OnItemClickListener listener) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount() returns 0 instead of throwing.
        this.items = items == null ? new ArrayList<>() : items;
        this.listener = listener;
    }

    @Override
    public TutorialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.grid_tutorial_item, parent, false);
        return new TutorialViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(TutorialViewHolder holder, int position) {
        holder.bind(items.get(position));
        // Must follow bind, because loadThumbnail reads the item that bind just stored.
        holder.loadThumbnail();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Keeps the default, so all rows share one view type and layout.
        return super.getItemViewType(position);
    }

    public class TutorialViewHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnailView;
        public final TextView nameView;
        public TutorialItem item;

        /**
         * Leaves both views null and sets no click handler; onCreateViewHolder uses the
         * two-argument constructor instead.
         */
        public TutorialViewHolder(View itemView) {
            super(itemView);
            thumbnailView = null;
            nameView = null;
        }

        public TutorialViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.tutorialItemThumbnail);
            nameView = itemView.findViewById(R.id.tutorialItemName);

            // The item is read when the tap happens, so the listener gets the entry most recently
            // bound to this recycled holder.
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(view, item.videoId);
                }
            });
        }

        public void bind(TutorialItem item) {
            this.item = item;
            nameView.setText(item.nameResId);
        }

        public void loadThumbnail() {
            // Glide gets the application context, so the load is tied to the application rather
            // than to one screen; the default thumbnail shows until the drawable loads.
            Glide.with(context.getApplicationContext())
                    .load(item.thumbResId)
                    .placeholder(R.drawable.thumbnail_video_default_n)
                    .centerInside()
                    .into(thumbnailView);
        }
    }
}
