/*
 * Caches values of one type by string id in a synchronized map and as JSON files in a directory
 * set up by init. put writes the Gson form of a value to the id's file and stores it in memory.
 * get deletes an expired file, reloads any remaining file into memory, then answers from memory.
 * Both directions use getValueType as the Gson type.
 */
package app.cache2;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import app.image.FileUtils;
import app.image.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps values in memory and as JSON files below the external cache directory.
 * Files older than three days are discarded; unreadable files are deleted.
 * @param <T>
 */
public class FileCache<T> {

    public File cacheDir;
    public Map<String, T> memory = Collections.synchronizedMap(new HashMap<String, T>());

    public FileCache(Context context, String path) {
        init(context, path);
    }

    public final File fileFor(String id) {
        return new File(cacheDir.getAbsolutePath(), id);
    }

    public final void evictIfExpired(File file) {
        // The limit is 72 * 60 * 60 * 1000 = 259,200,000 ms, three days; abs also expires a file
        // whose modification time lies that far in the future.
        if(Math.abs(System.currentTimeMillis() - file.lastModified()) > 72 * 60 * 60 * 1000) {
            file.delete();
        }
    }

    public Class getValueType() { throw null; }

    public T get(String id) {
        File file = fileFor(id);
        evictIfExpired(file);
        if(file.exists()) {
            T value = null;
            Reader reader = null;
            try {
                Gson gson = new Gson();
                // The reader is closed in the finally block.
                reader = FileUtils.openReader(file);
                // A file that Gson cannot read or parse is deleted so later calls do not retry it;
                // value then stays null and memory is left as it was.
                value = (T) gson.fromJson(reader, getValueType());
            } catch (JsonIOException e) {
                e.printStackTrace();
                file.delete();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                file.delete();
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(value != null) {
                memory.put(id, value);
            }
        }
        // Answers from memory even when no file exists, so a value stored by put earlier in this
        // process outlives eviction or a failed read of its file.
        return memory.get(id);
    }

    public File getCacheDir() {
        return this.cacheDir;
    }

    public final void init(Context context, String path) {
        File dir = context.getExternalCacheDir();
        if(dir == null) {
            dir = context.getExternalFilesDir("data");
        }
        cacheDir = new File(dir, path);
        cacheDir.mkdirs();
    }

    public T put(String id, T value) {
        File file = fileFor(id);
        try {
            Gson gson = new Gson();
            String json = gson.toJson(value, getValueType());
            JsonUtils.writeText(file, json);
        } catch (JsonIOException e) {
            e.printStackTrace();
            file.delete();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            file.delete();
        }
        // Returns the previous in-memory value for id, or null; memory is updated even when
        // writing the file failed.
        return memory.put(id, value);
    }


}
