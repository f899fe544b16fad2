/*
 * Static fallbacks for AudioItem defaults; every method ignores its item argument and returns a
 * constant, with enabled true and flag false.
 */
package app.ui.list.model;

/**
 * Default helpers for audio item contracts.
 */
public final class AudioItemDefaults {

  public static String defaultText(AudioItem item) {
    return "";
  }

  public static boolean defaultFlag(AudioItem item) {
    return false;
  }

  public static boolean defaultEnabled(AudioItem item) {
    return true;
  }

  public static CharSequence defaultTitle(AudioItem item) {
    return "";
  }
}
