/*
 * Maps a library item to its file; getFile returns null for every item.
 */
package app.sticker.library;

import java.io.File;

public final class FileLocator {
    public static File getFile(TitleLibraryAdapter.LibraryItem libraryItem) {
        return null;
    }
}
