/*
 * Final class of static helpers for the audio picker, taking a playback listener, an audio item
 * and start and end values.
 */
package app.media.picker;

import com.en.creative.video.editing.page.mediapicker.AudioPickerFragment;

import app.ui.list.model.AudioItem;

/**
 * Helper methods for the audio picker.
 */
public final class AudioPickerUtils {

  public static void applyRange(AudioPickerFragment.PlaybackListener playbackListener, AudioItem item, long start, long end) {
  }
}
