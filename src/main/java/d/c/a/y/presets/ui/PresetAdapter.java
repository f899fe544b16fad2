/*
 * Shows presets in a RecyclerView grid. Each bind fills the row through PresetViewHolder and asks
 * the listener for a state label. The new badge shows only when there is no label and no marker
 * file for the preset, and a click creates that marker before notifying the listener.
 */
package d.c.a.y.presets.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.image.FileUtils;
import d.c.a.y.presets.model.Preset;
import app.res.drawable.StorageDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PresetAdapter extends RecyclerView.Adapter<PresetViewHolder> {

    public interface ItemListener {

        void onItemClick(View view, PresetViewHolder holder);

        String getLabel(PresetViewHolder holder);
    }


    /**
     * Never null after construction, because setItems replaces null with an empty list.
     */
    public List<Preset> items;
    public ItemListener listener;

    public PresetAdapter(List<Preset> items, ItemListener listener) {
        this.listener = listener;
        setItems(items);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    // Marker file; once it exists the preset is no longer shown as new.
    public final File getCacheFile(Preset preset) {
        return new File(StorageDirs.getColorPresetDir(), ".n-" + preset.id);
    }

    /**
     * Rebinds the row of the first preset with this id; the list is left unchanged, and an unknown
     * id does nothing.
     */
    public void removeById(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public void onBindViewHolder(PresetViewHolder holder, int position) {
        holder.bind(items.get(position));
        String label = listener != null ? listener.getLabel(holder) : null;
        holder.setState(label);
        File cacheFile = getCacheFile(holder.getPreset());
        // For preset id 42 the marker is .n-42 in the color preset folder. A click does not hide
        // the badge; the next bind of this row sees the marker and hides it.
        holder.setNewVisible(TextUtils.isEmpty(label) && !cacheFile.exists());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileUtils.ensureFile(cacheFile);
                if (listener != null) {
                    listener.onItemClick(view, holder);
                }
            }
        });
    }

    @Override
    public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_cloud_colorpreset_item, parent, false);
        return new PresetViewHolder(v);
    }

    public void setItems(List<Preset> items) {
        // The caller's list is kept by reference, not copied.
        this.items = items != null ? items : new ArrayList<Preset>();
        notifyDataSetChanged();
    }

}
