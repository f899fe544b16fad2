package app.ui.list.model;

/**
 * Default helpers for music item models.
 */
public final class MusicItemDefaults {

  /**
   * Every helper here ignores its argument: the subtitle is empty and the selected state is false.
   */
  public static String defaultSubtitle(MusicItem item) {
    return "";
  }

  public static boolean defaultSelected(MusicItem item) {
    return false;
  }
}
