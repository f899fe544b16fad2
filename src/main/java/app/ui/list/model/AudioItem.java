/*
 * Describes an audio entry for picker lists by title, artist, album, URI, MIME type and duration;
 * by default it is not a favorite but is selectable.
 */
package app.ui.list.model;

/**
 * Contract representing an audio item presented in picker lists.
 */
public interface AudioItem {
  CharSequence getTitle();
  String getArtist();
  String getAlbum();
  String getUri();
  String getMimeType();
  long getDuration();
  default boolean isFavorite() {
    return AudioItemDefaults.defaultFlag(this);
  }
  default boolean isSelectable() {
    return AudioItemDefaults.defaultEnabled(this);
  }
  default String name() {
    return AudioItemDefaults.defaultText(this);
  }
}
