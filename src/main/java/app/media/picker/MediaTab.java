/*
 * Describes the three media picker tabs (video, photo and audio), each pairing a media type int
 * from MediaType with the string resource shown when the tab has nothing to list. fromType maps a
 * type int back to the shared tab constants. defaultSortOption reads that tab's saved sort option
 * through one SortPreferences instance shared by all tabs. Both throw IllegalArgumentException for
 * any type other than the three constants.
 */
package app.media.picker;

import com.en.creative.video.editing.R;

import mediapicker.sort.SortPreferences;

public final class MediaTab {

  public static final int VIDEO_TYPE = MediaType.VIMAG_FOLDER.value;
  public static final int IMAGE_TYPE = MediaType.IMAGE_FOLDER.value;
  public static final int AUDIO_TYPE = MediaType.AUDIO_FOLDER.value;
  public static final SortPreferences sortPreferences = new SortPreferences();

  public static final MediaTab VIDEO_TAB = new MediaTab(VIDEO_TYPE, R.string.media_picker_video_empty_hint_msg);
  public static final MediaTab PHOTO_TAB = new MediaTab(IMAGE_TYPE, R.string.media_picker_photo_empty_hint_msg);
  public static final MediaTab AUDIO_TAB = new MediaTab(AUDIO_TYPE, R.string.media_picker_music_empty_hint_msg);

  public final int type;

  public final int emptyHintResId;

  public MediaTab(int type, int emptyHintResId) {
    this.type = type;
    this.emptyHintResId = emptyHintResId;
  }

  /**
   * Video reads the key ending in .pure, not the plain video sort key.
   */
  public String defaultSortOption() {
    if (type == VIDEO_TYPE) {
      return sortPreferences.getVideoPureSortOption();
    } else if (type == IMAGE_TYPE) {
      return sortPreferences.getPhotoSortOption();
    } else if (type == AUDIO_TYPE) {
      return sortPreferences.getAudioSortOption();
    }
    throw new IllegalArgumentException("Unexpected media tab: " + type);
  }


  public static MediaTab fromType(int type) {
    if (type == VIDEO_TYPE) {
      return VIDEO_TAB;
    } else if (type == IMAGE_TYPE) {
      return PHOTO_TAB;
    } else if (type == AUDIO_TYPE){
      return AUDIO_TAB;
    }
    throw new IllegalArgumentException("Unexpected media type: " + type);
  }
}
