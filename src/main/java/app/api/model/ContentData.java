/*
 * Exposes a content item's type, id, file name and title.
 */
package app.api.model;

public interface ContentData {
    int getType();

    String getId();

    String getFileName();

    String getTitle();
}
