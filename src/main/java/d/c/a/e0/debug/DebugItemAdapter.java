/*
 * Binds DebugItem rows to views holding a key text and a value text, using the selectable list
 * adapter for the items and view inflation.
 */
package d.c.a.e0.debug;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.SelectableListAdapter;

import com.en.creative.video.editing.R;

public class DebugItemAdapter extends SelectableListAdapter<DebugItem, RecyclerView.ViewHolder, SelectableListAdapter.SelectListener<DebugItem, RecyclerView.ViewHolder>> {
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders come from onCreateViewHolder below, so the cast to ViewHolder holds.
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads from the adapter's items, which DebugInfoPanel shares and refreshes.
        DebugItem d = getItem(position);
        holder.keyView.setText(d.getKey());
        holder.valueView.setText(d.getValue());

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from the debug item layout.
        return new ViewHolder(inflateView(parent, R.layout.debug_rd_info_item));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView keyView;
        public TextView valueView;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looks the two text views up once so binding only sets text.
            keyView = itemView.findViewById(R.id.key);
            valueView = itemView.findViewById(R.id.value);
        }

    }
}
