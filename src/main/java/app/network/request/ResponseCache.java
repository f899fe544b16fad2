package app.network.request;

import i.r.c.DefaultConstructorMarker;
import i.r.c.Intrinsics;
import i.w.m_2;
import i.w.o;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import l.j0;

/**
 * Stores one response body, its ETag and the last query time as files in one directory.
 */
public final class ResponseCache {
    public static final ResponseCache.Companion companion = new ResponseCache.Companion((DefaultConstructorMarker) null);
    public static final String CACHE_FILE_NAME;
    public static final String ETAG_NAME;
    public static final String LAST_QUERY_NAME;
    public File directory;

    public static final String cacheFileName() {
        return CACHE_FILE_NAME;
    }

    /**
     * The directory is not checked here. Before setDirectory succeeds, this is a relative path.
     */
    public final File getCacheFile() {
        return new File(this.directory, CACHE_FILE_NAME);
    }

    // The last query file holds "<millis>,<language>".
    public final String getLanguage() {
        // Reading the language creates an empty last-query file if none exists.
        File lastQueryFile = this.getLastQueryFile();
        if (lastQueryFile != null) {
            String lastQuery = i.q.g_2.g(lastQueryFile, null, 1, null);
            if (lastQuery != null) {
                return (String) i.m.o.o(o.O(lastQuery, new String[]{","}, false, 0, 6, null), 1);
            }
        }

        return null;
    }

    public final Long getLastQueryTime() {
        Long num = null;
        File lastQueryFile = this.getLastQueryFile();
        if (lastQueryFile != null) {
            String lastQuery = i.q.g_2.g(lastQueryFile, null, 1, null);
            if (lastQuery != null) {
                // An empty or non-numeric first field leaves the time null, so isWithinInterval
                // returns false.
                String millis = (String) i.m.o.o(o.O(lastQuery, new String[]{","}, false, 0, 6, null), 0);
                if (millis != null) {
                    num = m_2.d(millis);
                }
            }
        }
        return num;
    }

    /**
     * Creates the file if missing. Returns null when the path is a directory, creation fails, or
     * the file is not both readable and writable.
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
        return eTagFile != null ? i.q.g_2.g(eTagFile, null, 1, null) : null;
    }

    /**
     * Same rules as getETagFile, for the last-query file.
     */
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
     * Returns null when no directory is set or it is not an existing directory. Otherwise creates
     * the cache file if needed.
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
            if (!cacheFile.exists() ? cacheFile.createNewFile() : true) {
                file = cacheFile;
            }
        }
        return file;
    }

    /**
     * The directory is kept even when mkdirs fails. Only the return value reports the failure.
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
     * null leaves the stored tag as it was. An empty string blanks it.
     */
    public final boolean writeETag(String rawETag) {
        if (rawETag == null) {
            return false;
        } else {
            File eTagFile = this.getETagFile();
            if (eTagFile != null) {
                i.q.g_2.j(eTagFile, rawETag, null, 2, null);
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
            // Written as "<millis>,<language>", e.g. "1000,en". getLastQueryTime and getLanguage
            // read fields 0 and 1.
            i.q.g_2.j(file, millis + "," + language, null, 2, null);
            return true;
        } else {
            return false;
        }
    }

    public final boolean writeCacheText(String rawCacheText) throws IOException {
        if (rawCacheText == null) {
            return false;
        } else {
            File cacheFile = this.getCacheFileForWrite();
            if (cacheFile != null) {
                i.q.g_2.j(cacheFile, rawCacheText, null, 2, null);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A null body writes nothing and returns false, keeping the earlier cache file.
     */
    public final boolean writeCacheStream(j0 http) throws IOException {
        if (http == null) {
            return false;
        }
        File cacheFile = this.getCacheFileForWrite();
        if (cacheFile != null) {
            InputStream inputStream = http.e();
            FileOutputStream outputStream = new FileOutputStream(cacheFile);
            try {
                Intrinsics.checkNotNullExpressionValue(inputStream, "inputStream");
                i.q.a.b(inputStream, outputStream, 0, 2, null);
            } catch (Throwable error) {
                // Runs i.q.b_2.a on the stream with the error before the error propagates.
                try {
                    throw error;
                } finally {
                    i.q.b_2.a(outputStream, error);
                }
            }
            i.q.b_2.a(outputStream, null);
            return true;
        }
        return false;
    }

    static {
        // File names inside the cache directory. Changing them orphans files already written.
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
