/*
 * Lists the picker's media categories. Each has a numeric value matched by the adapter, a kind
 * grouping it as video, image or audio, a label, and an empty-list hint string. fromValue returns
 * the first constant with a matching value and falls back to ALL_PAGES; because IMAGE_ALL also has
 * value 32 and comes first, fromValue(32) returns IMAGE_ALL.
 */
package app.media.picker;

import com.en.creative.video.editing.R;

public enum MediaType {
    VIMAG_FOLDER(1, 1, "Vimag", R.string.media_picker_video_empty_hint_msg),
    IMAGE_FOLDER(2, 2, "Photo", R.string.media_picker_video_empty_hint_msg),
    AUDIO_FOLDER(4, 3, "Music", R.string.media_picker_video_empty_hint_msg),
    VIDEO_FOLDER(8, 1, "Video", R.string.media_picker_video_empty_hint_msg),
    VIDEO_ALL(16, 1, "Video-All", R.string.media_picker_video_empty_hint_msg),
    IMAGE_ALL(32, 2, "Photo-All", R.string.media_picker_video_empty_hint_msg),
    ALL_PAGES(32, 0, "All", R.string.media_not_found);

    public final int value;
    public final String label;
    public final int emptyHintRes;
    /**
     * 1 is video, 2 image, 3 audio; ALL_PAGES uses 0, which matches none of the kind checks.
     */
    private final int kind;


    MediaType(int value, int kind, String label, int emptyHintRes) {
        this.value = value;
        this.kind = kind;
        this.label = label;
        this.emptyHintRes = emptyHintRes;
    }

    public boolean isImage() {
        return this.kind == 2;
    }

    public boolean isVideo() {
        return this.kind == 1;
    }

    /** Photos and videos: the types that have a picture to show. */
    public boolean isVisual() {
        return isImage() || isVideo();
    }

    public boolean isAudio() {
        return this.kind == 3;
    }

    public static MediaType fromValue(int value) {
        MediaType[] values = values();

        for (int i = 0; i < values.length; ++i) {
            if (value == values[i].value) {
                return values[i];
            }
        }

        return ALL_PAGES;
    }
}
