package app.audio.query;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.api.common.PagedResponse;
import app.core.PurchaseManager;
import app.image.ThreadUtils;
import app.media.api.Media;
import app.recycler.SelectableListAdapter;
import app.shutterstock.audio.AudioSearchRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Track list of one stock-audio genre (the audio picker's genre tab). setQuery runs the search for
 * the genre set before it; each result row shows the track and hands it to the listener: the add
 * button confirms the whole track, and the lock, shown without a subscription, asks for a purchase.
 */
public class ShutterAdapter extends SelectableListAdapter<LocalMediaItem, ShutterAdapter.ShutterHolder, ShutterAdapter.ShutterListener<LocalMediaItem>> {

    public final Activity activity;

    /**
     * The stock media type listed (2 is audio, as in StorageDirs.getShutterstockPath).
     */
    public int sourceType;

    public String genre;

    public String query = "";

    public ShutterAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Replaces the list with the first page of tracks matching the query within the genre. A failed
     * request (null response) leaves an empty list.
     */
    public void setQuery(String query) {
        this.query = query;
        AudioSearchRequest request = new AudioSearchRequest().setGenre(this.genre);
        request.setQuery(query).setCallback(response -> this.onResult(response))
                .executeOnExecutor(ThreadUtils.cachedExecutor, new Void[0]);
    }

    public final void onResult(PagedResponse response) {
        List<LocalMediaItem> tracks = new ArrayList<>();
        if (response != null && response.data != null) {
            for (Media media : response.data) {
                tracks.add(new LocalMediaItem(media));
            }
        }
        setItems(tracks);
        notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onListChanged(tracks);
        }
    }

    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public ShutterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        super.onCreateViewHolder(parent, viewType);
        return new ShutterHolder(inflateView(parent, R.layout.list_sound_item));
    }

    @Override
    public void onBindViewHolder(ShutterHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
    }

    @Override
    public void onItemClicked(LocalMediaItem item, ShutterHolder holder) {
        if (this.listener != null) {
            this.listener.onTrackClicked(item);
        }
    }

    /**
     * One track row (list_sound_item): title, artist and duration, and one action button.
     */
    public class ShutterHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView artistText;
        public final TextView durationText;
        public final ViewGroup actionsArea;
        public final ImageView addButton;
        public final ImageView lockButton;
        public LocalMediaItem item;

        public ShutterHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.mediaItemTitle);
            artistText = view.findViewById(R.id.mediaItemArtist);
            durationText = view.findViewById(R.id.mediaItemDuration);
            actionsArea = view.findViewById(R.id.audioItemActions);
            addButton = view.findViewById(R.id.audioItemAdd);
            lockButton = view.findViewById(R.id.audioItemLock);
            addButton.setOnClickListener(v -> onAddClick());
            lockButton.setOnClickListener(v -> onLockClick());
        }

        public void bind(LocalMediaItem item) {
            this.item = item;
            titleText.setText(item.name());
            artistText.setText(item.getMimeType());
            // getDuration is in microseconds.
            long seconds = item.getDuration() / 1000000L;
            durationText.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            // Only one action shows: the lock until the user subscribes, then add.
            boolean locked = !PurchaseManager.hasSubscription();
            for (int i = 0; i < actionsArea.getChildCount(); i++) {
                actionsArea.getChildAt(i).setVisibility(View.GONE);
            }
            (locked ? lockButton : addButton).setVisibility(View.VISIBLE);
        }

        public final void onAddClick() {
            if (listener != null && item != null) {
                listener.onTrimConfirmed(item, 0L, item.getDuration());
            }
        }

        public final void onLockClick() {
            if (listener != null) {
                listener.onPreviewRequested();
            }
        }
    }

    /**
     * Callbacks from the track list. The option and list callbacks have empty default bodies in
     * TrackOps.
     */
    public interface ShutterListener<T extends LocalMediaItem> extends SelectableListAdapter.SelectListener<T, ShutterHolder> {

        void onPreviewRequested();

        void onTrimConfirmed(T track, long start, long end);

        void onListChanged(List list);

        void onOptionProgress(T track, ShutterHolder option, int value);

        void onTrackClicked(T track);

        void onOptionClicked(T track, ShutterHolder option, int value);

        void onOptionSelected(T track, ShutterHolder option);
    }
}
