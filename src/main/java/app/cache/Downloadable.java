/*
 * Contract for items that report availability, a name, an int index and a title.
 */
package app.cache;

public interface Downloadable {
    boolean isAvailable();
    String name();
    int getIndex();
    String getTitle();
}
