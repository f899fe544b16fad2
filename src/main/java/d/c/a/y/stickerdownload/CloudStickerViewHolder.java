package d.c.a.y.stickerdownload;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;
import app.cache.StickerTitleUnit;

/**
 * Row view for one cloud sticker. Its clicks and icon state go through AdapterCallback.
 */
public class CloudStickerViewHolder extends RecyclerView.ViewHolder {

    public final ImageView thumbnailView;
    public final TextView titleView;
    public final ImageView actionView;
    public final View maskView;
    public final ProgressBar progressBar;
    public final CloudStickerViewHolder.AdapterCallback listener;

    public interface AdapterCallback {
        void onItemClick(int position, boolean isSelected);
        boolean isDownloading(String key); // para saber si pintar cancel
        int getSelectedIndex();
    }

    public CloudStickerViewHolder(@NonNull View itemView, AdapterCallback listener) {
        super(itemView);
        this.listener = listener;
        thumbnailView = itemView.findViewById(R.id.cloudStickerItemThumbnail);
        titleView = itemView.findViewById(R.id.cloudStickerItemTitle);
        actionView = itemView.findViewById(R.id.cloudStickerMaskAction);
        maskView = itemView.findViewById(R.id.cloudStickerItemMask);
        progressBar = itemView.findViewById(R.id.progress_bar_download);
        // listener completo: clic en todo el ítem (thumbnail, textos, etc.)
        setClickListener();

    }

    /**
     * True when the adapter's selectedIndex equals getAdapterPosition(). The click handler passes this to
     * onItemClick to choose between acting on the sticker and moving the selection.
     */
    public final boolean isSelectedPosition() {
        // posicion del holder actual, en relacion de la  posicion previa guardada en adapter
        return listener.getSelectedIndex() == getAdapterPosition();

    }
    /**
     * Every icon change also recomputes mask visibility from the current selection. The null
     * checks cover layouts that lack these views.
     */
    public final void setActionIcon(int drawableRes) {
        if (actionView != null) {
            actionView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(actionView.getContext(), drawableRes));
        }
        if (maskView != null) {
            maskView.setVisibility(isSelectedPosition()? View.VISIBLE : View.GONE);
        }
    }

    public final void setClickListener() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(getAdapterPosition(), isSelectedPosition());
            }
        });
    }

    public void showIdle() {
        setActionIcon(R.drawable.btn_download);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
    }
    public void showProgress(int progress) {
        setActionIcon(R.drawable.btn_download_cancel);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
    }
    public void showPlay() {
        setActionIcon(R.drawable.btn_download_play);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * INVISIBLE keeps the mask's space, while setActionIcon uses GONE for unselected rows.
     */
    public void hideMask() {
        maskView.setVisibility(View.INVISIBLE);
    }

    public void bind(StickerTitleUnit unit){

        titleView.setText(unit.getText());

         Glide.with(itemView.getContext())
                 .load(unit.getThumbnailUrl())
                 .placeholder(R.drawable.thumbnail_video_default_n)
                 .centerInside()
                 .into(thumbnailView);

        // A downloaded sticker takes priority over a download in progress. The progress bar is
        // hidden first and only the downloading branch shows it again.
        int icon;
        progressBar.setVisibility(View.INVISIBLE);
        if (unit.isDownloaded()) {
            icon = R.drawable.btn_download_play;
        } else if (listener.isDownloading(unit.getGuid())) {
            icon = R.drawable.btn_download_cancel;
            progressBar.setVisibility(View.VISIBLE);
        } else {
            icon = R.drawable.btn_download;
        }
        setActionIcon(icon);


    }

}
