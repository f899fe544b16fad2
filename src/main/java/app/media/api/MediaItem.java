/*
 * Common read-only view of a media entry, implemented by Media.
 */
package app.media.api;

public interface MediaItem {
    int getType();
    String getTitle();
    String getId();
    String getPreviewUrl();

    boolean isSelected();
}
