/*
 * Supplies video thumbnail frames for a source at a list of timestamps, backed by an in-memory LRU
 * cache and by files in the app cache directory. requestFrames first calls loadFrames on the
 * caller's thread to deliver the leading frames that are already cached. It then submits a task
 * that extracts the remaining frames with a frame fetcher, scales each one, puts it in memory and
 * writes it to disk in the background. Each cache file is named by a hash of source, timestamp and
 * size, and that file name is also the memory key, so both layers hold one entry per frame. Remote
 * requests instead load one scaled bitmap and hand it out for every timestamp.
 */
package app.frames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import app.audio.recorder.FileUtils;
import app.audio.recorder.IoUtils;
import lib.common.util.DeviceInfo;
import app.audio.recorder.StringUtils;
import app.image.BitmapProcessor;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.movie.render.VideoPreProcessor;
import app.render.VideoFrameFetcher;

import com.en.creative.video.editing.App;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 1. saves scaled bitmaps to disk 2. caches bitmaps into memory according to available memory 3.
 * loads bitmaps from memory cache or disk cache, or extracts them from the source
 */
@SuppressWarnings("WeakerAccess")
public class FrameCache {

  /**
   * RGB_565 uses two bytes per pixel and has no alpha channel, which is half the memory of
   * ARGB_8888.
   */
  private static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;

  /**
   * This 1x1 bitmap is returned instead of null when decoding runs out of memory or the fetcher
   * yields no frame, so callers still count that frame as loaded.
   */
  public static final Bitmap PLACEHOLDER = Bitmap.createBitmap(1, 1, DEFAULT_CONFIG);

  private static final BitmapProcessor bitmapUtils = new BitmapProcessor();

  /**
   * Runs the background disk writes submitted by saveToDisk.
   */
  private static final ExecutorService decodeExecutor = Executors.newCachedThreadPool();

  private static final ExecutorService singleExecutor = Executors.newFixedThreadPool(1);

  private static final ExecutorService frameExecutor = Executors.newCachedThreadPool();

  private static final LruCache<String, Bitmap> memoryCache;
  /**
   * Each method forwards to the matching Logs helper, passing this logger as the first argument.
   */
  private static Logger2 logger =
      new Logger2() {
        @Override
        public String getTag() {
          return Logs.getTag(this);
        }

        @Override
        public String format(String message, Object... args) {
          return Logs.format(this, message, args);
        }

        @Override
        public String formatTime(String pattern, long time) {
          return Logs.formatTime(this, pattern, time);
        }

        @Override
        public String formatDate(String pattern, Date date) {
          return Logs.formatDate(this, pattern, date);
        }

        @Override
        public void logDebug(String message) {
          Logs.logDebug(this, message);
        }

        @Override
        public void logDebugFormat(String message, Object... args) {
          Logs.logDebugFormat(this, message, args);
        }

        @Override
        public void logError(String message) {
          Logs.logError(this, message);
        }

        @Override
        public void logErrorThrowable(String message, Throwable throwable) {
          Logs.logErrorThrowable(this, message, throwable);
        }

        @Override
        public void logErrorFormat(String message, Object... args) {
          Logs.logErrorFormat(this, message, args);
        }

        @Override
        public void logInfo(String message) {
          Logs.logInfo(this, message);
        }

        @Override
        public void logInfoFormat(String message, Object... args) {
          Logs.logInfoFormat(this, message, args);
        }

        @Override
        public void logWarn(String message) {
          Logs.logWarn(this, message);
        }

        @Override
        public void logWarnThrowable(String message, Throwable throwable) {
          Logs.logWarnThrowable(this, message, throwable);
        }

        @Override
        public void logWarnFormat(String message, Object... args) {
          Logs.logWarnFormat(this, message, args);
        }
      };

  static {

    // The budget is one eighth of the maximum heap, in kilobytes. For example, a 256 MB heap gives
    // 268435456 / 8 / 1024 = 32768 KB.
    int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8 / 1024);

    memoryCache =
        new LruCache<String, Bitmap>(maxMemory) {
          @Override
          public int sizeOf(String key, Bitmap value) {
            // Entries are weighed in kilobytes to match the budget. A bitmap under 1 KB, such as
            // the 1x1 placeholder, still counts as 1, so every entry uses some of the budget.
            int size = bitmapUtils.byteCountOf(value) / 1024;
            return size < 1 ? 1 : size;
          }

          @Override
          public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
          }
        };
  }

  /**
   * Combines two integers by swapping the 16-bit halves of the first and xoring the second.
   */
  private static int combineHash(int hashFirst, int hashSecond) {
    // For example, width 192 and height 192: 192 >>> 16 is 0, 192 << 16 is 12582912, and 12582912
    // ^ 192 gives 12583104.
    return (hashFirst >>> 16 | hashFirst << 16) ^ hashSecond;
  }

  /**
   * Remove bitmaps for memory
   */
  public static void clearMemory() {
    memoryCache.evictAll();
  }

  /**
   * Loads the cached frames of the request from memory or disk.
   *
   * @return the number of leading frames found in the cache, plus one when the end frame is cached too
   */
  public static int loadFrames(FrameRequest request) {
    // A disabled request reports nothing as cached, so the background task then extracts every
    // frame from index 0.
    if (!request.enabled) {
      return 0;
    }
    // Stops at the first miss and returns its index. Cached frames after a gap are not delivered
    // here, because the task resumes from that index.
    for (int i = 0; i < request.timestamps.size(); i++) {
      final long currentTimestamp = request.timestamps.get(i);
      // Timestamps past the duration are clamped for the lookup, matching the clamped timestamp
      // that fetchFrame used when it stored the frame.
      Bitmap bitmap =
          loadFrame(
              request.sourceId,
              Math.min(currentTimestamp, request.duration),
              request.width, request.height); // read bitmap from memory or disk
      if (bitmap == null) {
        return i;
      }

      // Only frame 0 is also passed to onBitmapLoaded.
      if (i == 0) {
        request.listener.onBitmapLoaded(bitmap);
      }

      request.listener.onFrameLoaded(i, currentTimestamp, bitmap);
    }

    // Reached only when every timestamp is cached. The end frame lies one step past the last
    // timestamp, so [0, 1000, 2000] gives 3000.
    long endTimestamp = computeEndTimestamp(request);
    Bitmap bitmap =
        loadFrame(request.sourceId, Math.min(endTimestamp, request.duration), request.width, request.height);
    if (bitmap == null) {
      // Returning size tells the task that all frames are present but the end frame is still
      // missing.
      return request.timestamps.size();
    }

    // withSize turns autoPreload off, so a custom-size request never delivers the end frame from
    // here.
    if (request.autoPreload) {
      request.listener.onBitmapLoaded(bitmap);
    }

    // size + 1 signals that the end frame was found too, and the task then skips loadEndFrame.
    return request.timestamps.size() + 1;
  }

  /**
   * Extends the last timestamp by the gap between the last two. With one timestamp the gap is 0,
   * so [500] gives 500. The list must not be empty, or get(size - 1) would ask for index -1.
   */
  private static long computeEndTimestamp(FrameRequest request) {
    final int size = request.timestamps.size();
    long lastTimestamp = request.timestamps.get(size - 1);
    long delta = size > 1 ? lastTimestamp - request.timestamps.get(size - 2) : 0;
    return lastTimestamp + delta;
  }

  /** Parameters of a frame request. */
  public static class FrameRequest {
    private final String sourceId;
    private final FrameListener listener;
    private final List<Long> timestamps;
    private final boolean enabled;
    private final boolean remote;
    private final int frameCount;
    /**
     * Stays true until withSize is called. It gates both delivering and fetching the end frame.
     */
    private boolean autoPreload = true;
    /**
     * Only selects the concurrent executor in requestFrames. Cached frames are still read and
     * delivered first.
     */
    private boolean forceRefresh = false;
    /**
     * Defaults to 192 by 192. Both values are part of the cache key, so the same frame at another
     * size is a separate entry.
     */
    private int width = 192;
    private int height = 192;
    /**
     * Upper bound applied to timestamps for lookups and, without the video fetcher, for
     * extraction.
     */
    private final long duration;

    /** Create a frame request for load frames. */
    public FrameRequest(
        String sourceId,
        boolean remote,
        int frameCount,
        List<Long> timestamps,
        FrameListener listener,
        boolean enabled, long duration) {
      this.sourceId = sourceId;
      this.timestamps = timestamps;
      this.listener = listener;
      this.enabled = enabled;
      this.remote = remote;
      this.frameCount = frameCount;
      this.duration = duration;
    }

    /**
     * Mutates this request and returns it, so the call can be chained after the constructor.
     */
    public FrameRequest withForceRefresh(boolean forceRefresh) {
      this.forceRefresh = forceRefresh;
      return this;
    }

    /**
     * Also disables autoPreload. It mutates and returns the same request, so call it before
     * passing the request on.
     */
    public FrameRequest withSize(int width, int height) {
      this.width = width;
      this.height = height;
      this.autoPreload = false;
      return this;
    }
  }

  /**
   * onFrameLoaded gets the index into timestamps and the unclamped timestamp. onBitmapLoaded gets
   * frame 0, the end frame when autoPreload is on, or the single remote bitmap. Calls made from
   * loadFrames arrive on the caller's thread, and calls from the task arrive on an executor
   * thread.
   */
  public interface FrameListener {
    void onFrameLoaded(int index, long timestamp, Bitmap bitmap);

    void onBitmapLoaded(Bitmap bitmap);
  }

  /** Loads bitmap from memory or disk and decode the bitmap. */
  private static Bitmap loadBitmap(File path) {
    return decodeWithDefaultConfig(path);
  }

  private static void saveBitmap(File cacheFile, Bitmap bitmap) {
    saveToDisk(cacheFile, bitmap);
  }

  /**
   * Lets loadRemoteFrames decode with ARGB_8888 instead of the default RGB_565.
   */
  private static Bitmap decodeFile(File file, Bitmap.Config config) {
    return decodeBitmap(file, config);
  }

  /**
   * Puts the bitmap in memory at once and writes the file on decodeExecutor, so the caller does
   * not wait for compression. The bitmap must not be recycled afterwards, because both the cache
   * and the pending write still use it.
   */
  private static void saveToDisk(final File file, final Bitmap bitmap) {
    memoryCache.put(file.getName(), bitmap);
    decodeExecutor.submit(
        new Runnable() {
          @Override
          public void run() {
            // Creates the ClipCache directory on the first write.
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
              dir.mkdirs();
            }
            FileOutputStream fileOutputStream = null;
            try {
              fileOutputStream = new FileOutputStream(file);
              // Bitmaps with alpha are saved as PNG to keep transparency. Opaque ones use JPEG at
              // quality 85; PNG ignores the quality value.
              Bitmap.CompressFormat format =
                  bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
              bitmap.compress(format, 85, fileOutputStream);
            } catch (Exception e) {
              // A failed write is only logged, and the bitmap stays in the memory cache.
              logger.logErrorThrowable("Fail to save bitmap to cache", e);
            } finally {
              IoUtils.closeQuietly(fileOutputStream);
            }
          }
        });
  }

  /**
   * Hashes the source, the timestamp and "width,height" into a file name under ClipCache in the
   * app cache directory. decodeBitmap and saveToDisk also use that name as the memory key.
   */
  private static File buildCacheFile(String sourceId, long timestamp, int width, int height) {
    String hashcode = StringUtils.hashKey(sourceId, String.valueOf(timestamp), width + "," + height);
    File cacheDir = FileUtils.getCacheDirectory(App.getAppContext());
    return new File(cacheDir, "ClipCache" + File.separator + hashcode);
  }

  private static Bitmap getPlaceholder() {
    return PLACEHOLDER;
  }

  private static Bitmap decodeWithDefaultConfig(File file) {
    return decodeBitmap(file, DEFAULT_CONFIG);
  }

  /**
   * The file check comes first, so a memory entry is returned only while its file exists. A frame
   * just handed to saveToDisk is not found here until the background write has created its file.
   */
  private static Bitmap decodeBitmap(File file, Bitmap.Config config) {
    if (!file.exists() || !file.isFile()) {
      return null;
    }

    String fileName = file.getName();

    Bitmap bitmap = memoryCache.get(fileName);

    if (bitmap != null) {
      return bitmap;
    }

    try {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = config;
      // Decoding from disk refills the memory cache, for example after clearMemory.
      bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      if (bitmap != null) {
        memoryCache.put(fileName, bitmap);
      }
      return bitmap;
    } catch (OutOfMemoryError e) { // out of memory when decode bitmap
      e.printStackTrace();
      clearMemory();
      DeviceInfo.runGarbageCollection();
    }

    return PLACEHOLDER;
  }

  /** Loads bitmap for this timestamp from memory or disk cache, or null if it is not cached. */
  private static Bitmap loadFrame(String sourceId, long timestamp, int width, int height) {
    File cacheFile = buildCacheFile(sourceId, timestamp, width, height);
    return decodeWithDefaultConfig(cacheFile);
  }

  /**
   * Returns null for an empty timestamp list; otherwise it returns the Future of the background
   * task. Cancelling that Future with interruption stops extraction between frames. loadFrames
   * runs before this method returns, so cached frames reach the listener first.
   */
  public static Future requestFrames(final FrameRequest request) {
    if (request.timestamps.size() == 0) {
      return null;
    }
    final int loadedCount;
    loadedCount = loadFrames(request);

    // Remote or forced requests run in parallel on the cached pool. All other requests queue on
    // the single thread and are extracted one at a time.
    return (request.remote || request.forceRefresh ? frameExecutor : singleExecutor)
        .submit(
            new Runnable() {
              private VideoPreProcessor.FrameFetcher frameFetcher;
              @Deprecated private VideoFrameFetcher videoFrameFetcher;
              // Only one of the two fetchers is used, chosen by this flag. prepareFetcher builds
              // it and releaseFetcher frees it.
              private boolean useVideoFetcher = false;

              // Becomes true after Future.cancel(true) interrupts this thread. It is checked
              // before each frame and before the end frame.
              private boolean isCancelled() {
                return Thread.currentThread().isInterrupted();
              }

              @Override
              public void run() {
                // Remote requests build no fetcher, so releaseFetcher has nothing to free. For
                // local requests, the finally block frees the fetcher even when extraction throws.
                try {
                  if (request.remote) {
                    loadRemoteFrames();
                  } else {
                    prepareFetcher();
                    loadRemainingFrames();
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  logger.logErrorThrowable("Fail to request frames", e);
                } finally {
                  releaseFetcher();
                }
              }

              private void prepareFetcher() {
                if (useVideoFetcher) {
                  videoFrameFetcher =
                      new VideoFrameFetcher.Builder(request.sourceId)
                          .preferSurface()
                          .setMaxWidth(request.width)
                          .setMaxHeight(request.height)
                          .setConfig(DEFAULT_CONFIG)
                          .build();
                  // Starts the fetcher at time 0 before any frame is requested.
                  videoFrameFetcher.start(0);
                } else {
                  frameFetcher = new VideoPreProcessor.FrameFetcher(request.sourceId, request.width, request.height);
                }
              }

              private void releaseFetcher() {
                if (useVideoFetcher) {
                  if (videoFrameFetcher != null) {
                    try {
                      videoFrameFetcher.release();
                    } catch (IllegalStateException e) {
                      e.printStackTrace();
                    }
                    // Cleared so that a second release finds nothing to free.
                    videoFrameFetcher = null;
                  }
                } else {
                  if (frameFetcher != null) {
                    try {
                      frameFetcher.release();
                    } catch (IllegalStateException e) {
                      e.printStackTrace();
                    }
                  }
                }
              }

              private void loadRemoteFrames() {

                // The remote bitmap has no timestamp, so the combined width and height hash fills
                // the timestamp slot of the key. For example, 192 by 192 uses 12583104.
                File cacheFile =
                    buildCacheFile(
                        request.sourceId,
                            combineHash(request.width, request.height), request.width, request.height);

                // Decoded as ARGB_8888, which keeps alpha, unlike the per-frame cache.
                Bitmap bitmap = decodeFile(cacheFile, Bitmap.Config.ARGB_8888);
                if (bitmap == null) {
                  // On a miss, loads the scaled bitmap once using frameCount and the requested
                  // height, then caches it in memory and on disk.
                  bitmap = bitmapUtils.loadScaled(request.sourceId, request.frameCount, request.height, Bitmap.Config.ARGB_8888);
                  saveBitmap(cacheFile, bitmap);
                }

                int size = request.timestamps.size();
                // Skips onBitmapLoaded when loadFrames already delivered every timestamp.
                if (loadedCount < size) {
                  request.listener.onBitmapLoaded(bitmap);
                }

                // Every index receives the same bitmap.
                for (int i = 0; i < size; i++) {
                  request.listener.onFrameLoaded(i, request.timestamps.get(i), bitmap);
                }
              }

              // Returns the cached frame if there is one; otherwise extracts, scales and stores
              // it. The timestamp must already be clamped, because it forms the cache key.
              private Bitmap fetchFrame(long timestamp) {
                File cacheFile = buildCacheFile(request.sourceId, timestamp, request.width, request.height);

                Bitmap cacheBitmap = loadBitmap(cacheFile);
                if (cacheBitmap != null) {
                  return cacheBitmap;
                }

                Bitmap bitmap;
                if (useVideoFetcher) {
                  bitmap = videoFrameFetcher.getFrameBitmap(
                      timestamp, VideoFrameFetcher.SeekMode.CLOSEST);
                } else {
                  Bitmap frame = frameFetcher.getFrame(timestamp);
                  // A missing frame becomes PLACEHOLDER, which is then saved under this key. Once
                  // that write completes, later requests read the placeholder from the cache
                  // instead of extracting again.
                  if (frame == null) {
                    bitmap = getPlaceholder();
                  } else {
                    bitmap = bitmapUtils.resizeAndRotate(frame, 0, request.height);
                    // The raw frame is recycled once resizeAndRotate has produced the bitmap that
                    // is kept.
                    frame.recycle();
                  }
                }
                saveBitmap(cacheFile, bitmap);

                return bitmap;
              }

              private void loadRemainingFrames() {
                // With the video fetcher, the media's own duration bounds the timestamps;
                // otherwise the request's duration does.
                long duration = useVideoFetcher ? videoFrameFetcher.getDuration() : request.duration;

                // Starts at loadedCount so frames already sent by loadFrames are not fetched
                // again, and stops early when cancelled.
                for (int i = loadedCount;
                    i < request.timestamps.size() && !isCancelled();
                    i++) {
                  long timestamp = request.timestamps.get(i);
                  Bitmap frame = fetchFrame(Math.min(timestamp, duration));
                  // True only when loadFrames found nothing, since otherwise index 0 was already
                  // delivered.
                  if (i == 0) {
                    request.listener.onBitmapLoaded(frame);
                  }

                  // The listener receives the unclamped timestamp, while the frame was fetched at
                  // the clamped one.
                  request.listener.onFrameLoaded(i, timestamp, frame);
                }

                // load the frame of the ending timestamps
                if (request.autoPreload
                    && !isCancelled()
                    && loadedCount <= request.timestamps.size()) {
                  // Runs unless loadFrames returned size + 1, which means the end frame was
                  // already cached and delivered.
                  loadEndFrame();
                }
              }

              private void loadEndFrame() {
                final long endTimestamp = computeEndTimestamp(request);
                // The end frame lies one step past the last timestamp and is clamped to the
                // duration. It goes only to onBitmapLoaded, not to onFrameLoaded.
                Bitmap endFrame = fetchFrame(useVideoFetcher ? Math.min(endTimestamp, videoFrameFetcher.getDuration()) : Math.min(endTimestamp, request.duration));
                request.listener.onBitmapLoaded(endFrame);
              }
            });
  }

  public static void onTrimMemory(int level) {
  }

  public static void release() {

  }

  public static Logger2 getLogger() {
    return logger;
  }
}
