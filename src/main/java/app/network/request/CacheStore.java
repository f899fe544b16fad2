/*
 * Contract through which HttpRequester checks, locates and parses its cached response file.
 */
package app.network.request;

import java.io.File;

public interface CacheStore<T> {
    boolean canWrite();

    T read(File file, boolean fromETag);

    File getFile();
}
