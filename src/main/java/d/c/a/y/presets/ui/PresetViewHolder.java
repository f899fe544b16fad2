/*
 * Holds the views of one preset grid cell, looked up once from the inflated item layout. bind
 * stores the preset, sets its title and loads its thumbnail URL with Glide. setState and
 * setNewVisible show or hide the label and badge, using GONE so hidden views take no space.
 */
package d.c.a.y.presets.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import d.c.a.y.presets.model.Preset;
import com.bumptech.glide.Glide;

public class PresetViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public TextView stateView;
    public ImageView thumbnailView;
    /**
     * Null until the first bind; PresetAdapter reads it back to find the preset's marker file.
     */
    public Preset preset;
    public View newBadge;

    public PresetViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.itemTitle);
        stateView = itemView.findViewById(R.id.itemState);
        thumbnailView = itemView.findViewById(R.id.itemThumbnail);
        newBadge = itemView.findViewById(R.id.itemNew);
    }

    public Preset getPreset() {
        return preset;
    }

    public void bind(Preset p) {
        this.preset = p;
        titleView.setText(p.title);
        Glide.with(thumbnailView.getContext())
                .load(this.preset.thumbnailUrl).into(thumbnailView);
    }

    public void setNewVisible(boolean visible) {
        newBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setState(String text) {
        stateView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        stateView.setText(text);
    }



}
