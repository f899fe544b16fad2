/*
 * Runs on the UI thread after a font download succeeds. It shows the new typeface on the row's
 * text and hides the placeholder image, download and cancel icons and progress bar. If the
 * selection callback is still waiting on this font, it either moves the spinner to the font or,
 * when the spinner is already there, reports the typeface change directly; it then clears the
 * pending download. The item's selected, downloader and download fields are reset in every case.
 */
package com.en.creative.video.editing.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

public class FontItemUpdater implements Runnable {

    public final FontDownloadCallback owner;

    public FontItemUpdater(FontDownloadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        View fontItem = owner.fontItem.view;
        TextView textView = fontItem.findViewById(R.id.material_text_item_text);
        ProgressBar progressBar = fontItem.findViewById(R.id.progress_bar_download);
        ImageView fontDownloadImage = fontItem.findViewById(R.id.font_download_image);
        ImageView fontCancelImage = fontItem.findViewById(R.id.font_cancel_image);
        ImageView fontImage = fontItem.findViewById(R.id.font_image);
        textView.setTypeface(owner.fontItem.typeface);
        textView.setVisibility(View.VISIBLE);
        fontImage.setVisibility(View.INVISIBLE);
        fontDownloadImage.setVisibility(View.INVISIBLE);
        fontCancelImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        // the downloaded font is the one waiting for selection: select it now
        if (owner.selectionCallback.getCurrentFont() == owner.fontItem) {
            // When the spinner already shows this position, the change goes straight to the style
            // callback, which is skipped if null.
            if (owner.spinner.getSelectedItemPosition() != owner.position)
                owner.spinner.setSelection(owner.position);
            else {
                if (owner.styleCallback != null)
                    owner.styleCallback.onTypefaceChanged(owner.fontItem.typeface, owner.fontItem.name, owner.fontItem.path);
            }
            owner.spinner.onDetachedFromWindow();
            // Clears the pending font so the selection callback no longer treats this item as
            // waiting.
            owner.selectionCallback.setDownloading(null);
        }
        owner.fontItem.selected = false;
        owner.fontItem.downloader = null;
        owner.fontItem.download = null;
    }
}
