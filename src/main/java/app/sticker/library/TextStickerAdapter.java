/*
 * Shows a list of strings, each in a text label, with the selected item highlighted.
 * SelectableListAdapter passes clicks to onItemClicked. The click forwards only the holder's
 * adapter position, which notifyTextSelected hands to viewProvider.moveToPosition when a provider
 * is set. Binding lets the base class bind first, then stores the string on the holder, fills its
 * label and sets the selected state.
 */
package app.sticker.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.recycler.SelectableListAdapter;

public class TextStickerAdapter extends SelectableListAdapter {
    public void onTextClicked(String text, TextViewHolder holder) {
        // The clicked text is not used; only the holder's adapter position is passed on.
        notifyTextSelected(holder.getAdapterPosition());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindText((TextViewHolder) holder, position);
    }

    @Override
    public void onItemClicked(Object item, RecyclerView.ViewHolder holder) {
        onTextClicked((String) item, (TextViewHolder) holder);
    }

    public void notifyTextSelected(int position) {
        // Without a viewProvider, a click moves nothing.
        if (viewProvider != null) viewProvider.moveToPosition(position);
    }

    public void bindText(TextViewHolder holder, int position) {
        // The base binding runs first, so the text and selected state set below are applied after
        // it.
        super.onBindViewHolder(holder, position);

        String text = (String) getItem(position);
        holder.setText(text);
        holder.labelView.setText(text);

        // Highlight selected item
        holder.itemView.setSelected(isSelected(position));
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The base holder is discarded and only the base call's side effects are kept; the
        // returned holder is always a TextViewHolder, which the casts in onBindViewHolder and
        // onItemClicked depend on.
        super.onCreateViewHolder(parent, viewType);

        View view = inflateView(parent, R.layout.view_text);
        return new TextViewHolder(view);
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;
        /** text label */
        public String text;

        public final void setText(String text) {
            this.text = text;
        }

        public TextViewHolder(View itemView) {
            super(itemView);

            labelView = itemView.findViewById(R.id.simpleText);
        }
    }
}
