/*
 * Fetches the audio genre list and search results through remote requests, caching each response
 * as a file under one shared directory. Each call checks its cache first: a hit goes straight to
 * the callback, and a miss starts a request on ThreadUtils.cachedExecutor whose result is stored
 * and then passed on. The same directory also holds empty ".read" marker files that record
 * per-genre read state. The remaining methods forward logging calls to Logs with this object.
 */
package app.audio.query;

import android.text.TextUtils;

import app.image.ThreadUtils;
import d.e.a.function.Callback;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.cache2.FileCache;
import app.api.common.DataWrapper;
import app.api.common.PagedResponse;
import app.shutterstock.audio.AudioGenresRequest;
import app.shutterstock.audio.AudioSearchRequest;

import com.en.creative.video.editing.App;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AudioRepository implements Logger2 {
    public FileCache<DataWrapper> audioCache = new FileCache<DataWrapper>(App.getAppContext(), "shutter/query/audio") {
        @Override
        public Class getValueType() {
            return DataWrapper.class;
        }
    };
    /**
     * Stores paged search responses under toCacheKey(query) plus "_1"; those keys always begin
     * with "_", so they never equal the "genre" key audioCache uses in the same directory.
     */
    public FileCache<PagedResponse> genreCache = new FileCache<PagedResponse>(App.getAppContext(), "shutter/query/audio") {
        @Override
        public Class getValueType() {
            return PagedResponse.class;
        }
    };
    /**
     * Marker files from markerFile are created here, beside the cached responses.
     */
    public File cacheDir = audioCache.getCacheDir();

    /**
     * Static accessors let the anonymous callbacks below reach the enclosing instance's flags and
     * caches.
     */
    public static boolean audioCacheEnabled(AudioRepository repository) {
        return repository.isAudioCacheEnabled();
    }

    public static FileCache getAudioCache(AudioRepository repository) {
        return repository.audioCache;
    }

    public static boolean genreCacheEnabled(AudioRepository repository) {
        return repository.isGenreCacheEnabled();
    }

    public static FileCache getGenreCache(AudioRepository repository) {
        return repository.genreCache;
    }

    // Strips characters that are not allowed in file names.
    public final String toCacheKey(String name) {
        // The underscore is always prepended, so a name made only of stripped characters like
        // "???" still yields "_"; e.g. "Rock & Roll" becomes "_Rock&Roll".
        return "_" + name.replaceAll("[\\s'\"\\\\?*/:<>|%^]+", "");
    }

    public void fetchGenres(Callback<DataWrapper> callback) {
        // With no callback there is nowhere to deliver a result, so nothing is fetched.
        if (callback == null) {
            return;
        }
        String key = genreKey();
        DataWrapper cached = audioCache.get(key);
        // A cached copy is delivered synchronously on the caller's thread; a fresh one arrives
        // later through the request callback.
        if (cached != null) {
            callback.onResult(cached);
        } else {
            new AudioGenresRequest().setCallback(new Callback<DataWrapper>() {
                @Override
                public void onResult(DataWrapper dataWrapper) {
                    // isAudioCacheEnabled always returns true, so each fetched result is stored
                    // before the caller receives it.
                    if (AudioRepository.audioCacheEnabled(AudioRepository.this)) {
                        AudioRepository.getAudioCache(AudioRepository.this).put(key, dataWrapper);
                    }
                    callback.onResult(dataWrapper);
                }
            }).executeOnExecutor(ThreadUtils.cachedExecutor, new Void[0]);
        }
    }

    public void search(String query, Callback<PagedResponse> callback) {
        // A null callback or a null or empty query returns without any callback.
        if (callback != null && !TextUtils.isEmpty(query)) {
            // Every key gets the fixed "_1" suffix, e.g. "jazz piano" is cached as "_jazzpiano_1".
            String key = toCacheKey(query) + "_1";
            PagedResponse cached = this.genreCache.get(key);
            if (cached != null) {
                callback.onResult(cached);
            } else {
                new AudioSearchRequest().setQuery(query).setCallback(new Callback<PagedResponse>() {
                    @Override
                    public void onResult(PagedResponse response) {
                        if (AudioRepository.genreCacheEnabled(AudioRepository.this)) {
                            AudioRepository.getGenreCache(AudioRepository.this).put(key, response);
                        }
                        callback.onResult(response);
                    }
                }).executeOnExecutor(ThreadUtils.cachedExecutor, new Void[0]);
            }
        }
    }

    // Marker file whose presence means the item has been read.
    public final File markerFile(String genre) {
        return new File(cacheDir, toCacheKey(genre) + ".read");
    }

    /**
     * A genre counts as unread until setUnread(genre, false) has created its marker.
     */
    public boolean isUnread(String genre) {
        return !markerFile(genre).exists();
    }

    public void setUnread(String genre, boolean unread) {
        File file = markerFile(genre);
        try {
            // Deleting the marker makes isUnread true again; createNewFile on an existing file
            // leaves it in place, so repeated calls change nothing.
            if (unread) {
                file.delete();
            } else {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String formatTime(String format, long time) {
        return Logs.formatTime(this, format, time);
    }

    @Override
    public void info(String message) {
        Logs.info(this, message);
    }

    @Override
    public void info(String format, Object... args) {
        Logs.info(this, format, args);
    }

    @Override
    public void debug(String message) {
        Logs.debug(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void verbose(String message) {
        Logs.verbose(this, message);
    }

    @Override
    public void error(String message, Throwable e) {
        Logs.error(this, message, e);
    }

    /**
     * Fixed key, so the genre list occupies a single cache entry.
     */
    public final String genreKey() {
        return "genre";
    }

    @Override
    public void warn(String format, Object... args) {
        Logs.warn(this, format, args);
    }

    public final boolean isGenreCacheEnabled() {
        return true;
    }

    public final boolean isAudioCacheEnabled() {
        return true;
    }

    @Override
    public String format(String format, Object... args) {
        return Logs.format(this, format, args);
    }

    @Override
    public void verbose(String format, Object... args) {
        Logs.verbose(this, format, args);
    }

    @Override
    public void warn(String message) {
        Logs.warn(this, message);
    }

    @Override
    public void error(String format, Object... args) {
        Logs.error(this, format, args);
    }

    @Override
    public void debug(String message, Throwable e) {
        Logs.debug(this, message, e);
    }

    @Override
    public String formatDate(String format, Date date) {
        return Logs.formatDate(this, format, date);
    }
}
