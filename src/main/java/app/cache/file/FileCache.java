/*
 * Keeps values of type T both in a synchronized in-memory map and as one JSON file per key, in a
 * folder the constructor sets up. put writes the value's JSON to its file and records the value in
 * memory. get first drops the file if it is over three days old and keepExpired is false, then
 * reloads any remaining file into memory and answers from the map. Both directions convert through
 * getValueClass, so a working cache must be a subclass that overrides it.
 */
package app.cache.file;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileCache<T> {

    /**
     * When true, get still reads files past the expiry age instead of deleting them.
     */
    public final boolean keepExpired;
    public File directory;
    /**
     * Shared by get and put, and entries stay here even after their files are deleted.
     */
    public final Map<String, T> memory;

    public final T get(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        File file = this.fileFor(key);
        // A missing file has lastModified 0, so it counts as expired, and deleting it then does
        // nothing.
        if (isExpired(key) && !this.keepExpired) {
            file.delete();
        }
        if (file.exists()) {
            T value = null;
            Gson gson = new Gson();
            InputStreamReader inputStreamReader = this.openReader(file);
            try {
                value = gson.fromJson(inputStreamReader, (Type) getValueClass());
            } catch (JsonIOException e) {
                e.printStackTrace();
                // Unparsable JSON removes the file so later calls do not hit it again, while any
                // value already in memory is kept.
                file.delete();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                file.delete();
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (value != null) {
                Map<String, T> map = this.memory;
                Intrinsics.checkNotNullExpressionValue(map, "map");
                map.put(key, value);
            }
        }
        // Answers from memory, so a value loaded or put earlier is returned even when its file was
        // just deleted. The result is null for a key never seen.
        return this.memory.get(key);
    }

    // Type of the cached values; this base version has none.
    public Class<?> getValueClass() {
        // get and put both hand this class to Gson, so each concrete cache has to override it.
        throw new NullPointerException();
    }

    public final File fileFor(String key) {
        // directory is set by initDirectory in the constructor, and the key is used directly as
        // the file name inside it.
        File file = directory;
        Intrinsics.checkNotNull(file);
        return new File(file.getAbsolutePath(), key);
    }

    public final InputStreamReader openReader(File file) {
        InputStreamReader inputStreamReader;
        try {
            inputStreamReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            inputStreamReader = null;
        }
        return inputStreamReader;
    }


    public final void initDirectory(Context context, String folderName) {
        File cache = context.getExternalCacheDir();
        // When no external cache dir is available, this falls back to a data folder under external
        // files.
        if (cache == null)
            cache = context.getExternalFilesDir("data");
        directory = new File(cache, folderName);
        Intrinsics.checkNotNull(directory);
        directory.mkdirs();

    }

    // An entry counts as expired when its file is more than three days old.
    public final boolean isExpired(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        File file = fileFor(key);
        // Three days is 259,200,000 ms, and abs also treats a modification time that far in the
        // future as expired.
        return (Math.abs(System.currentTimeMillis() - file.lastModified()) > 3 * 24 * 60 * 60 * 1000L);
    }

    public final T put(String key, T value) {
        Intrinsics.checkNotNullParameter(key, "key");
        String json;
        File file = fileFor(key);
        // The old file is removed first, so a failed write leaves no earlier copy on disk.
        if (file.exists()) {
            file.delete();
        }
        try {
            Gson gson = new Gson();
            json = gson.toJson(value, this.getValueClass());
            Intrinsics.checkNotNullExpressionValue(json, "Gson().toJson(obj, tClass)");
            writeFile(file, json);
        } catch (JsonIOException e) {
            e.printStackTrace();
            file.delete();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            file.delete();
        }
        // Memory is updated even if writing failed. The return value is the earlier in-memory
        // value for the key, or null.
        return this.memory.put(key, value);
    }

    public final void writeFile(File file, String json) {
        PrintWriter writer = null;
        try {
            PrintWriter writer1 = new PrintWriter(file);
            try {
                writer = writer1;
                writer1.print(json);
                writer1.flush();
            } finally {
                if (writer1 != null) {
                    writer1.close();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }

        }

    }

    public FileCache(Context c, String dirPath, boolean keepExpired) {
        super();
        this.keepExpired = keepExpired;
        this.memory = Collections.synchronizedMap(new HashMap<String, T>());
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(dirPath, "name");

        this.initDirectory(c, dirPath);
    }

}
