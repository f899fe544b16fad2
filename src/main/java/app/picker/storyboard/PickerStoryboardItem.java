/*
 * Pairs a picked media item with its timeline unit and a display type the adapter reads (1 for a
 * media clip, 3 for a user-added image-like clip). ofMedia and ofMediaScaled build a new timeline
 * unit from a media item. ofTimelineUnit goes the other way and rebuilds the media item from an
 * existing unit's clip. Color and file checks read the unit's clip and the media path.
 */
package app.picker.storyboard;

import android.text.TextUtils;

import app.music.MediaItemInfo;
import app.settings.AppSettings;
import app.timeline.Clip;
import app.timeline.ClipTypes;
import app.timeline.MediaClip;
import app.timeline.TimelineUnit;

import java.io.File;

public final class PickerStoryboardItem {

    public static PickerStoryboardItem ofMedia(MediaItemInfo mediaItem) {
        // The ratio is computed in float, so 1920 x 1080 gives about 1.778; a height of 0 produces
        // infinity or NaN.
        float scale = mediaItem.getWidth() * 1.0f / mediaItem.getHeight(); // Aspect ratio
        return ofMediaScaled(mediaItem, scale);
    }

    public static PickerStoryboardItem ofMediaScaled(MediaItemInfo mediaItem, float scale) {
        // A region of interest is created only for media type 0, and only when the Ken Burns
        // setting is on.
        boolean isMutableType = mediaItem.getMediaType() == 0;
        TimelineUnit unit = StoryboardUtils.createStoryboardClip(0L, mediaItem);
        AppSettings settings = new AppSettings();
        boolean kenBurns = settings.isKenBurnsEffect();
        MediaClip mediaClip = (MediaClip) unit.getClip();
        if (isMutableType && kenBurns)
            mediaClip.createRoi(scale);
        int type = 1;
        // An image-like clip marked as user-added becomes a color board (type 3); everything else
        // stays a media clip (type 1).
        if (ClipTypes.isImageLike(unit.getClip()) && mediaClip.isUserAdded())
            type = 3;
        return new PickerStoryboardItem(mediaItem, unit, type);
    }

    public static PickerStoryboardItem ofTimelineUnit(TimelineUnit unit) {
        PickerStoryboardItem item = null;
        Clip clip = unit.getClip();
        // If the clip is neither effect-or-transform nor a user-added image-like clip, null is
        // returned, and callers must handle that.
        if (ClipTypes.isEffectOrTransform(clip)) {
            MediaClip mediaClip = (MediaClip) clip;
            MediaItemInfo mediaItem = StoryboardUtils.createFromClip(mediaClip);
            int type = 1;
            item = new PickerStoryboardItem(mediaItem, unit, type);
        } else if (ClipTypes.isImageLike(clip)) {
            MediaClip mediaClip = (MediaClip) clip;
            if (mediaClip.isUserAdded()) {
                MediaItemInfo mediaItem = StoryboardUtils.createFromClip(mediaClip);
                int type = 3;
                item = new PickerStoryboardItem(mediaItem, unit, type);
            }
        }
        return item;
    }

    public MediaItemInfo mediaItem;
    public final TimelineUnit timelineUnit;
    public int mType;

    public PickerStoryboardItem(MediaItemInfo mediaItem, TimelineUnit timelineUnit, int type) {
        this.mediaItem = mediaItem;
        this.timelineUnit = timelineUnit;
        this.mType = type;
    }

    public boolean hasValidFile() {
        if (this.mediaItem == null)
            return false;
        String filePath = this.mediaItem.getFilePath();
        if (TextUtils.isEmpty(filePath))
            return false;
        File file = new File(filePath);
        return file.exists();
    }

    public int getColor() {
        Clip clip = this.timelineUnit.getClip();
        // Clips that are not image-like fall back to opaque black (ARGB 0xFF000000).
        if (ClipTypes.isImageLike(clip))
            return ((MediaClip)clip).getColorPattern().getColor();
        else
            return 0xFF000000;
    }

    public int getType() {
        return this.mType;
    }

    @Override
    public String toString() {
        return "PickerStoryboardItem{mediaItem=" + mediaItem + ", mType=" + mType + ", timelineUnit=" + timelineUnit + '}';
    }
}
