package app.ui.list.model;

import androidx.annotation.DrawableRes;

/**
 * Music item used to populate grid UI elements.
 */
public interface MusicItem {
  /**
   * Primary title text.
   */
  String getTitle();

  /**
   * Artwork source passed to the image loader.
   */
  String getImageUrl();

  /**
   * Resource id for placeholder artwork used while loading.
   */
  @DrawableRes
  int getPlaceholderRes();

  /**
   * Optional subtitle/description.
   */
  default String getSubtitle() {
    // Returns an empty string for every item; override this to show a subtitle.
    return MusicItemDefaults.defaultSubtitle(this);
  }

  /**
   * Show "new" badge.
   */
  boolean isNew();

  /**
   * Count displayed next to the item; a negative value shows no count.
   */
  int getCount();
}
