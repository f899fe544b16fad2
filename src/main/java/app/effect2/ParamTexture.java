/*
 * Texture parameter that supplies a bitmap, either given up front or decoded from an asset path,
 * and counts how many users hold it. Binders from createBinding retain it, have it decoded on the
 * shared executor and release it when done. When the count reaches zero the decoded bitmap is
 * recycled, but a preloaded bitmap is never counted or recycled. lock guards the bitmap hand-off
 * between the decoding thread and a waiting binder, and once uploadPending is set, binders stop
 * uploading again.
 */
package app.effect2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.audio.recorder.IoUtils;
import app.audio.recorder.StringUtils;
import app.text.layout.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ParamTexture extends EffectParam {

    public static void logDebug(String description, Object... args) {
    }

    /**
     * Only errors reach the log; logDebug discards its input.
     */
    public static void logError(String description, Object... args) {
        Log.e(LOG_TAG, String.format(Locale.US, description, args));
    }

    public static final String LOG_TAG = "j";

    /**
     * Monitor used to wait for and signal a decoded bitmap, and to serialise recycling.
     */
    public final Object lock = new Object();

    public String path = null;

    public Resources resources;
    public String resourceName;

    public Bitmap bitmap = null;

    /**
     * True when a bitmap was supplied rather than decoded; retain and release then do nothing.
     */
    public boolean preloaded = false;
    public final AtomicInteger refCount = new AtomicInteger(0);
    public boolean uploadPending = false; // while set, the texture is not uploaded again

    public final static TaskExecutor executor;
    static {
        // Decoding tasks share this executor, whose queue holds up to 1000 tasks. The caller-runs
        // policy makes a rejected task run on the submitting thread instead of failing.
        executor = new TaskExecutor(2, 2, 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1000));
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public ParamTexture(Resources resources, String resourceName, int type) {
        super(type);
        this.resources = resources;
        this.resourceName = resourceName;
        logDebug(describeSelf());
    }

    /**
     * A null bitmap leaves preloaded false, so the parameter counts references and would decode
     * from path.
     */
    public ParamTexture(Bitmap preloadedBitmap) {
        super(EffectParam.ParamType.TEXTURE.typeCode);

        this.bitmap = preloadedBitmap;
        this.preloaded = preloadedBitmap != null;
        logDebug(describeSelf());
    }

    public final void retain() {
        if (!preloaded) {
            refCount.incrementAndGet();
        }
    }

    /**
     * Recycles the bitmap only when the count falls to zero or below. For example, after two
     * retains, the second release recycles it.
     */
    public final void release() {
        // release only if this bitmap is not preloaded
        if (!preloaded) {
            synchronized (lock) {
                int count = refCount.decrementAndGet();
                if (count > 0) {
                    return;
                }
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }
    }

    /**
     * Decodes from path through the asset manager; resourceName is not used here. Returns null
     * when there are no resources or assets, or when opening fails. An out-of-memory error is
     * rethrown with memory details and the path, after the stream is closed.
     */
    public Bitmap loadBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            // we have a valid bitmap
            return bitmap;
        }

        InputStream openStream = null;
        try {
            if (resources == null || resources.getAssets() == null) {
                return null;
            }
            openStream = resources.getAssets().open(path);
        } catch(IOException e) {
            Log.e(LOG_TAG, e.toString());
            return null;
        }
        if (openStream == null) {
            return null;
        }

        OutOfMemoryError outOfMemoryError = null;
        try {
            bitmap = BitmapFactory.decodeStream(openStream);
            return bitmap;
        } catch (OutOfMemoryError e) {
            outOfMemoryError = new OutOfMemoryError(StringUtils.memoryInfo() + " Path: " + path);
        } finally {
            IoUtils.closeQuietly(openStream);
        }

        if (outOfMemoryError != null) {
            throw outOfMemoryError;
        }
        return null;
    }

    /**
     * Stores the bitmap and clears uploadPending, which allows a later bind to upload again.
     */
    public void onUploaded(Bitmap bitmap) {
        this.bitmap = bitmap;
        uploadPending = false;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String describeSelf() {
        return String.format(Locale.US, "[GLFXParamTexture %d, (datatype %d) %s, adjustable %b]", hashCode(), type, uniformName, adjustable);
    }

    public List<String> describeChildren(int indentation) {
        return null;
    }

    public EffectParam copy() {
        return new ParamTexture(this);
    }

    /**
     * Takes a reference for the binder, which gives it back in its release().
     */
    public ParamBinder createBinding() {
        this.retain();
        return new TextureBinder(this, this.getName());
    }

    public ParamType getType() {
        return ParamType.TEXTURE;
    }

    public void setProgress(float progress) {
        // empty
    }


    /**
     * Shares the bitmap and marks the copy preloaded if one exists, so the copy never recycles the
     * shared bitmap. The copy's reference count starts at zero.
     */
    public ParamTexture(ParamTexture param) {
        super(param);

        this.resources = param.resources;
        this.resourceName = param.resourceName;
        this.bitmap = param.bitmap;
        this.preloaded = this.bitmap != null;
        this.path = param.path;

        logDebug(describeSelf());
    }


}
