/*
 * Keeps one cached HTTP response in a directory as three files: the body, its ETag and a
 * "millis,language" record of the last query. setDirectory must run first; until then directory is
 * null and the write helpers return false or null. The readers and writers create the ETag and
 * last-query files on demand, while the body file is created only through getCacheFileForWrite.
 * All writes replace the whole file content.
 */
package app.network.request;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public final class ResponseCache {
    /**
     * Static holder exposing the cache file name.
     */
    public static final ResponseCache.Companion companion = new ResponseCache.Companion((DefaultConstructorMarker) null);
    /**
     * The three names are assigned in the static block at the end of the class.
     */
    public static final String CACHE_FILE_NAME;
    public static final String ETAG_NAME;
    public static final String LAST_QUERY_NAME;
    /**
     * Null until setDirectory succeeds with a non-null argument.
     */
    public File directory;

    public static final String cacheFileName() {
        return CACHE_FILE_NAME;
    }

    /**
     * Builds the path only; the file may not exist.
     */
    public final File getCacheFile() {
        return new File(this.directory, CACHE_FILE_NAME);
    }

    // The last query file holds "<millis>,<language>".
    public final String getLanguage() {
        // getLastQueryFile creates an empty file if needed; empty text splits to one element, so
        // index 1 is missing and null is returned. Example: "5000,en" gives "en".
        File lastQueryFile = this.getLastQueryFile();
        if (lastQueryFile != null) {
            String lastQuery = FilesKt.readText(lastQueryFile, Charsets.UTF_8);
            if (lastQuery != null) {
                return (String) CollectionsKt.getOrNull(StringsKt.split(lastQuery, new String[]{","}, false, 0), 1);
            }
        }

        return null;
    }

    public final Long getLastQueryTime() {
        Long lastQueryTime = null;
        File lastQueryFile = this.getLastQueryFile();
        if (lastQueryFile != null) {
            String lastQuery = FilesKt.readText(lastQueryFile, Charsets.UTF_8);
            if (lastQuery != null) {
                // The part before the first comma is parsed; an empty file or a non-numeric value
                // gives null.
                String millis = (String) CollectionsKt.getOrNull(StringsKt.split(lastQuery, new String[]{","}, false, 0), 0);
                if (millis != null) {
                    lastQueryTime = StringsKt.toLongOrNull(millis);
                }
            }
        }
        return lastQueryTime;
    }

    /**
     * Returns null if the path is a directory, cannot be created, or is not both readable and
     * writable. Creating an empty file here means a fresh directory reads as an empty ETag.
     */
    public final File getETagFile() {
        File eTagFile = new File(directory, ETAG_NAME);
        if (eTagFile.exists() && eTagFile.isDirectory()) {
            return null;
        }
        try {
            if (!eTagFile.exists()) {
                eTagFile.createNewFile();
            }
        } catch (Exception ignored) {
            return null;
        }
        try {
            if (eTagFile.canRead() && eTagFile.canWrite()) {
                return eTagFile;
            } else {
                return null;
            }
        } catch (SecurityException ignored) {
            return null;
        }
    }

    public final String readETag() {
        File eTagFile = this.getETagFile();
        // Null only when the ETag file is unusable; a new file yields an empty string.
        return eTagFile != null ? FilesKt.readText(eTagFile, Charsets.UTF_8) : null;
    }

    public final File getLastQueryFile() {
        File lastQueryFile = new File(directory, LAST_QUERY_NAME);
        if (lastQueryFile.exists() && lastQueryFile.isDirectory()) {
            return null;
        }
        try {
            if (!lastQueryFile.exists()) {
                lastQueryFile.createNewFile();
            }
        } catch (Exception ignored) {
            return null;
        }
        try {
            if (lastQueryFile.canRead() && lastQueryFile.canWrite()) {
                return lastQueryFile;
            } else {
                return null;
            }
        } catch (SecurityException ignored) {
            return null;
        }
    }

    /**
     * Returns null when no directory is set, it is missing or not a directory, or createNewFile
     * reports false; an IOException from createNewFile propagates to the caller.
     */
    public final File getCacheFileForWrite() throws IOException {
        File directory = this.directory;
        File file = null;
        if (directory == null) {
            return null;
        }
        Intrinsics.checkNotNull(directory);
        if (directory.exists() && directory.isDirectory()) {
            File cacheFile = new File(directory, CACHE_FILE_NAME);
            // An existing file is reused and later overwritten by the caller.
            if (!cacheFile.exists() ? cacheFile.createNewFile() : true) {
                file = cacheFile;
            }
        }
        return file;
    }

    /**
     * The directory is assigned even when mkdirs fails; the return value only reports whether it
     * exists or was created.
     */
    public final boolean setDirectory(File theDirectory) {
        if (theDirectory == null) {
            return false;
        } else {
            boolean rv = true;
            if (!theDirectory.exists()) {
                rv = theDirectory.mkdirs();
            }

            this.directory = theDirectory;
            return rv;
        }
    }

    /**
     * Null is ignored and keeps the previous ETag; an empty string clears it.
     */
    public final boolean writeETag(String rawETag) {
        if (rawETag == null) {
            return false;
        } else {
            File eTagFile = this.getETagFile();
            if (eTagFile != null) {
                FilesKt.writeText(eTagFile, rawETag, Charsets.UTF_8);
                return true;
            } else {
                return false;
            }
        }
    }

    public final boolean writeLastQueryTime(long millis, String language) {
        Intrinsics.checkNotNullParameter(language, "language");
        File file = this.getLastQueryFile();
        if (file != null) {
            // Example: millis 5000 and language "en" write "5000,en". A language containing a
            // comma would come back from getLanguage cut at that comma.
            FilesKt.writeText(file, millis + "," + language, Charsets.UTF_8);
            return true;
        } else {
            return false;
        }
    }

    public final boolean writeCacheText(String rawCacheText) throws IOException {
        // Null text writes nothing, so the previous body remains.
        if (rawCacheText == null) {
            return false;
        } else {
            File cacheFile = this.getCacheFileForWrite();
            if (cacheFile != null) {
                FilesKt.writeText(cacheFile, rawCacheText, Charsets.UTF_8);
                return true;
            } else {
                return false;
            }
        }
    }

    public final boolean writeCacheStream(ResponseBody http) throws IOException {
        if (http == null) {
            return false;
        }
        File cacheFile = this.getCacheFileForWrite();
        if (cacheFile != null) {
            InputStream inputStream = http.byteStream();
            FileOutputStream outputStream = new FileOutputStream(cacheFile);
            try {
                Intrinsics.checkNotNullExpressionValue(inputStream, "inputStream");
                // Copies in 8192-byte chunks straight from the response stream to the file.
                ByteStreamsKt.copyTo(inputStream, outputStream, 8192);
            } catch (Throwable error) {
                // Runs closeFinally on the stream with the error before the error propagates.
                try {
                    // Rethrown so the caller sees the copy failure after the output stream is
                    // closed.
                    throw error;
                } finally {
                    CloseableKt.closeFinally(outputStream, error);
                }
            }
            // Closes the output stream on the success path.
            CloseableKt.closeFinally(outputStream, null);
            return true;
        }
        return false;
    }

    static {
        // File names inside the cache directory.
        CACHE_FILE_NAME = "httpCacheFile";
        ETAG_NAME = "eTag";
        LAST_QUERY_NAME = "lastQueryTime";
    }

    public static final class Companion {
        public final String getCacheFileName() {
            return ResponseCache.cacheFileName();
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
