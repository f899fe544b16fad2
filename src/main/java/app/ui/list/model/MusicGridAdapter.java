/*
 * Binds MusicItem entries to grid cells with a title, a count, artwork loaded through Glide and a
 * "new" badge; selection handling comes from the base adapter.
 */
package app.ui.list.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.recycler.SelectableListAdapter;

/**
 * Adapter backing the music grid panel.
 */
public class MusicGridAdapter<T extends MusicItem> extends SelectableListAdapter<T, MusicGridAdapter<T>.MusicGridViewHolder, SelectableListAdapter.SelectListener<T, MusicGridAdapter<T>.MusicGridViewHolder>> {

  @Override
  @SuppressLint("SetTextI18n")
  public void onBindViewHolder(MusicGridViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);

    final T item = (T) getItem(position);

    holder.titleView.setText(item.getTitle());
    int count = item.getCount();
    // A negative count shows two spaces instead of a number, so -1 gives blank text and 12 gives
    // "12".
    String text = count < 0 ? "  " : ("" + count);
    holder.countView.setText(text);

    // The item's placeholder shows until the artwork loads, and fitCenter scales the image to fit
    // inside the view.
    RequestBuilder imageRequest = (RequestBuilder) Glide.with(holder.avatarView.getContext()).load(item.getImageUrl()).placeholder(item.getPlaceholderRes());
    imageRequest = (RequestBuilder) imageRequest.fitCenter();
    imageRequest.into(holder.avatarView);

    // GONE rather than INVISIBLE, so a hidden badge takes no space.
    holder.newBadge.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
  }

  @Override
  public MusicGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View ret = inflateView(parent, R.layout.grid_music_item);
    return new MusicGridViewHolder(ret);
  }

  public class MusicGridViewHolder extends RecyclerView.ViewHolder {
    private TextView countView;
    private TextView titleView;
    private ImageView avatarView;
    private ImageView newBadge;

    MusicGridViewHolder(View v) {
      super(v);
      countView = (TextView) v.findViewById(R.id.itemCount);
      titleView = (TextView) v.findViewById(R.id.itemTitle);
      avatarView = (ImageView) v.findViewById(R.id.itemAvatar);
      newBadge = (ImageView) v.findViewById(R.id.itemNew);
    }
  }
}
