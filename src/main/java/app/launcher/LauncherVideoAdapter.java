/*
 * Lists up to four video files that still exist on disk, with an optional native ad tile at row 1.
 * Row counting and binding both skip missing files, so position n maps to the n-th existing file
 * after the ad shift. Binding builds a MediaItemInfo for the file, probing it when rotation is
 * unknown, then fills the ratio icon, duration and a Glide thumbnail. Tapping a row passes that
 * item to the listener. setAdLayout, setVideos and clear change state without notifying the
 * adapter, so callers must refresh it themselves.
 */
package app.launcher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.LauncherNativeAdLayout;

import com.bumptech.glide.Glide;

import app.capability.MediaProbe;
import app.music.MediaItemInfo;
import app.music.ItemInfo;
import app.picker.storyboard.StoryboardUtils;
import app.movie.controller.DeviceRatioDetector;
import app.audio.recorder.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LauncherVideoAdapter extends RecyclerView.Adapter<LauncherVideoAdapter.VideoViewHolder> {
    private final static int TYPE_AD = 2;
    private final static int TYPE_VIDEO = 3;
    /**
     * Caps the total number of rows, including the ad row.
     */
    private final static int MAX_SHOW_COUNT = 4;

    public interface VideoClickListener {
        void onVideoClick(MediaItemInfo mediaItemInfo);
    }
    private List<File> videos;
    private VideoClickListener listener;
    private boolean adEnabled = false;
    private LauncherNativeAdLayout adLayout;

    public LauncherVideoAdapter(List<File> videos, VideoClickListener listener) {
        // A null list is replaced with an empty one, so the loops over videos never see null.
        this.videos = videos != null
                ? videos
                : new ArrayList<>(0);
            this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Counting stops at four existing files. The ad adds one row only when there is at least
        // one video, and the final min keeps the cap. Six existing files with the ad give 4, then
        // 5, then 4, which means the ad plus three videos. The list [exists, missing, exists] with
        // the ad gives 3.
        int count = 0;
        for (File file : videos) {
            if (file.exists()) {
                count ++;
            }
            if (count == MAX_SHOW_COUNT) {
                break;
            }
        }
        if (adEnabled && adLayout != null && count > 0) {
            count++;
        }
        return Math.min(count, MAX_SHOW_COUNT);
    }

    @Override
    public int getItemViewType(int position) {
        // Only row 1 can be the ad, and only when ads are enabled, a layout is set and the list is
        // non-empty.
        if (adEnabled && adLayout != null && videos.size() > 0) {
            if (position == 1) {
                return TYPE_AD;
            }
        }

        return TYPE_VIDEO;
    }

    public boolean isAdPosition() {
        return getItemViewType(1) == TYPE_AD;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // Row 1 is the ad holder, so its layout is adjusted and nothing else is bound. Later rows
        // shift down, so position 2 shows existing file 1.
        if (adEnabled && adLayout != null) {
            if (position == 1) {
                adLayout.hideInstallPlaceholderAlignBottom();
                return;
            }
            if (position > 1) {
                position--;
            }
        }
        int type = holder.getItemViewType();
        if (type == TYPE_VIDEO) {
            File file = existingFileAt(position);
            MediaItemInfo mediaItemInfo = StoryboardUtils.createItem(file.getAbsolutePath(), 0);
            // When createItem returns null, a minimal item is built with just the path and the
            // same type value that the check below treats as needing a probe.
            if (mediaItemInfo == null) {
                mediaItemInfo = new MediaItemInfo();
                mediaItemInfo.setMediaType(1L);
                mediaItemInfo.setFilePath(file.getAbsolutePath());
            }
            // A negative rotation is treated as unknown, so the file is probed as video and the
            // results are applied before the ratio and duration are read.
            if (mediaItemInfo.getMediaType() == 1L
            && mediaItemInfo.getRotation() < 0) {
                ItemInfo.applyEditParams(mediaItemInfo,
                        MediaProbe.probe(mediaItemInfo.getFilePath(), MediaProbe.MediaType.VIDEO));
            }
            holder.bindItem(file, mediaItemInfo);
        }
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The ad holder wraps the single shared layout and has null views, so its bind helpers
        // return early. Without a layout, an ad type falls back to a normal video row.
        if (viewType == TYPE_AD && adLayout != null) {
            return new VideoViewHolder(adLayout);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.grid_launcher_video_list,
                parent,
                false);
        return new VideoViewHolder(view, listener);
    }

    /**
     * Maps an index to the n-th existing file. With [a missing, b, c], index 1 skips a and passes
     * b, then returns c. The method throws if fewer files exist than the index needs, for example
     * when a file is deleted between counting and binding.
     */
    private File existingFileAt(int index) {
        int remaining = index;
        for (File file : videos) {
            if (file.exists()) {
                if (remaining == 0) {
                    return file;
                }
                remaining--;
            }
        }
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    /**
     * Neither the flag nor the layout triggers a redraw; both take effect on the next count and
     * bind.
     */
    public void setAdLayout(boolean isAdEnabled, LauncherNativeAdLayout adLayout) {
        this.adEnabled = isAdEnabled;
        this.adLayout = adLayout;
    }

    public void setVideos(List<File> videos) {
        this.videos = videos != null
                ? videos
                : new ArrayList<>(0);
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final ImageView aspectRatioView;
        private final TextView durationView;
        private File file;
        private MediaItemInfo meta;

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb = null;
            aspectRatioView = null;
            durationView = null;
        }

        /**
         * meta stays null until bindItem runs, so a tap before binding sends null to the listener.
         */
        VideoViewHolder(@NonNull View itemView, @Nullable final VideoClickListener clickListener) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onVideoClick(meta);
                    }
                }
            });

            thumb = itemView.findViewById(R.id.thumb);
            aspectRatioView = itemView.findViewById(R.id.aspectRatio);
            durationView = itemView.findViewById(R.id.duration);
        }

        private void bindAspectRatio(MediaItemInfo mediaItemInfo) {
            if (aspectRatioView == null) {
                return;
            }
            int width = mediaItemInfo.getWidth();
            int height = mediaItemInfo.getHeight();
            // For portrait items the sides are swapped before the ratio is taken.
            if (mediaItemInfo.isPortrait()) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            float ratio = width * 1.0f / height;

            DeviceRatioDetector ratioDetector = new DeviceRatioDetector();
            double dist916 = ratioDetector.ratioDistance(9f / 16, ratio);
            double dist169 = ratioDetector.ratioDistance(16.0 / 9, ratio);
            double dist45 = ratioDetector.ratioDistance(4.0 / 5, ratio);

            double min = Math.min(dist916, dist169);
            min = Math.min(dist45, min);

            // Equal sides always give 1:1. Otherwise the nearest of 16:9, 9:16 and 4:5 wins, and
            // ties go to 16:9, then 9:16. For example, 1920x1080 gives 1.78, which selects 16:9.
            if (width == height) {
                aspectRatioView.setImageResource(R.drawable.icon_ratio_1_1);
            } else if (min == dist169) {
                aspectRatioView.setImageResource(R.drawable.icon_ratio_16_9);
            } else if (min == dist916) {
                aspectRatioView.setImageResource(R.drawable.icon_ratio_9_16);
            } else {
                aspectRatioView.setImageResource(R.drawable.icon_ratio_4_5);
            }
        }

        private void bindItem(File localFile, MediaItemInfo mediaItemInfo) {
            file = localFile;
            meta = mediaItemInfo;
            bindAspectRatio(meta);
            bindDuration(meta);
            loadThumbnail();
        }

        private void bindDuration(MediaItemInfo mediaItemInfo) {
            if (durationView == null) {
                return;
            }
            // The probed duration is in microseconds; dividing truncates, so 65400000 becomes 65.
            long duration = mediaItemInfo.getDuration() / 1000000;
            durationView.setText(StringUtils.formatDuration(duration));
        }

        private void loadThumbnail() {
            // Glide shows the default thumbnail until the frame from the file loads, and
            // centerInside scales it to fit within the view without cropping.
            Glide.with(itemView.getContext())
                    .load(file)
                    .placeholder(R.drawable.thumbnail_video_default_n)
                    .centerInside()
                    .into(thumb);
        }
    }

    /**
     * Swaps in a fresh empty list without notifying, so rows already on screen remain until the
     * adapter is refreshed.
     */
    public void clear() {
        this.videos = new ArrayList<>(0);
    }
}
