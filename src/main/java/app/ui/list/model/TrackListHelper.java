/*
 * Static helpers for SoundPickerAdapter.SoundPickerListener; createList returns a new empty
 * ArrayList on each call.
 */
package app.ui.list.model;

import app.audio.clip.SoundClip;

import java.util.ArrayList;
import java.util.List;

/**
 * Default helpers for {@link SoundPickerAdapter.SoundPickerListener}.
 */
public final class TrackListHelper {

  public static List createList(SoundPickerAdapter.SoundPickerListener listener) {
    return new ArrayList();
  }

  public static void attach(SoundPickerAdapter.SoundPickerListener listener, SoundClip clip) {
  }
}
