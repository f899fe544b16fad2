/*
 * Drives a particle animation on a microsecond clock. updateParticles steps every emitter in fixed
 * frame intervals up to the requested time and reseeds the shared Random with each step's time, so
 * a replayed step yields the same particles. At the first step of each 5 second block it has every
 * factory save a snapshot, and seeks restore from these instead of replaying from zero. prepare,
 * initRendering, drawParticles, uninitRendering and stop forward lifecycle calls to the emitters
 * and factories. A background thread takes BitmapResource entries from an index-ordered queue,
 * filled by addWaitingResource under resourceLock, and decodes each at a reduced sample size;
 * decodeLock and the decoding flag let stop wait for that thread to end.
 */
package particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public class ParticleEngine {

    /**
     * Prefix of the log tag; getLogTag appends the instance hash code so several engines can be
     * told apart.
     */
    private static final String TAG = "n";

    /**
     * Passed to Object.wait while stopDecodingThread waits for the decoder to clear its decoding
     * flag.
     */
    private static int JOIN_TIMEOUT_MS = 2000000;	// mili second
    /**
     * Longest wait, passed to Object.wait, in getWaitingResource when the queue is empty;
     * addWaitingResource or releaseResources wake it earlier.
     */
    private static int RESOURCE_WAIT_MS = 500000;
    /**
     * Cap used by reduceResources: longer name lists are thinned to at most this many.
     */
    private static int MAX_RESOURCE_COUNT = 64;
    /**
     * Snapshot spacing of 5,000,000 µs: block k covers 5k to 5(k+1) seconds, and timeStamps entry
     * k-1 holds the first step run in block k.
     */
    private static long BLOCK_DURATION = 5 * 1000 * 1000;	// micro second
    /**
     * Kept for callers only; updateParticles takes its target as an argument and does not read
     * this.
     */
    private long currentTime = 0;	// microsecond
    /**
     * Time of the next step still to run; after updateParticles it sits one interval past the last
     * step run.
     */
    private long nextEmitTime = 0;	// microsecond
    private float emitRate = 30;
    private float frameRate = 30;
    /**
     * Step length; at 30 fps, 1,000,000 / 30 = 33333.33 truncates to 33333.
     */
    private long frameInterval = (long) (1000 * 1000 / frameRate);	// micro second
    /**
     * Receive an update call each step plus lifecycle calls; emptied when a template is reloaded.
     */
    private ArrayList<BaseEmitter> emitters;
    /**
     * Save and restore snapshots, load resources and draw; loadTemplate sorts them by z order.
     */
    private ArrayList<ParticleEmitter> factories;
    /**
     * Handed out by getRandom; updateParticles reseeds it every step, so this time-based seed only
     * affects draws made before the first step.
     */
    private Random random = new Random(System.currentTimeMillis());
    private ParticleTemplateParser resourceLoader = null;
    /**
     * Times of saved snapshots in block order; entry k pairs with the snapshot each factory saved
     * in the same round.
     */
    private List<Long> timeStamps;

    private String getLogTag() {
        int no = this.hashCode();	// for splitting multiple particle system instances
        return TAG + " ["+ no + "]";
    }

    private void logInfo(String format, Object... args) {
    }

    private void logDebug(String format, Object... args) {
    }

    private void logError(String format, Object... args) {
        String message = String.format(format, args);
        Log.e(getLogTag(), message);
    }

    public ParticleEngine() {
        emitters = new ArrayList<BaseEmitter>();
        emitters.clear();
        factories = new ArrayList<ParticleEmitter>();
        factories.clear();
        resourceLoader = new ParticleTemplateParser(this);

        timeStamps = new ArrayList<Long>();
        timeStamps.clear();
    }

    /**
     * Forwards the size to every emitter and factory present now; ones added later do not receive
     * it here.
     */
    public void setViewSize(int width, int height) {
        logInfo("setSize, %dx%d", width, height);
        for (int i = 0; i < emitters.size(); i ++) {
            emitters.get(i).setSize(width, height);
        }
        for (int i = 0; i < factories.size(); i ++) {
            factories.get(i).setViewSize(width, height);
        }
    }

    public void setEmitRate(float emitRate) {
        this.emitRate = emitRate;
    }

    public float getEmitRate() {
        return emitRate;
    }

    public void setFrameRate(float rate) {
        frameRate = rate;	// fps
        // Takes effect on the next updateParticles call; nextEmitTime is not moved.
        frameInterval = (long) (1000 * 1000 / rate);	// in micro seconds
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setCurrentTime(long time) {	// microsecond
        currentTime = time;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public Random getRandom() {
        return random;
    }

    /*
     * @ref : thread unsafe
     */
    private void resetParticles(long tilTime) { // microsecond
        // Used when a seek lands in the first block, where no snapshot exists; each factory resets
        // itself to the given time.
        logInfo("resetParticles, update time %d", tilTime);
        int factoryCount = factories.size();
        for (int i = 0 ; i < factoryCount; i ++) {
            factories.get(i).onTimeReset(tilTime);
        }
        logInfo("resetParticles, done");
    }

    /*
     * @ref : thread unsafe
     */
    public void addEmitter(BaseEmitter emitter) {
        // The emitter gets a back-reference to this engine before it joins the list updated each
        // step.
        emitter.setParticleSystem(this);
        emitters.add(emitter);
    }

    public void addFactory(ParticleEmitter factory) {
        // Appended at the end; loadTemplate later sorts the list by z order.
        factory.setResourceManager(this);
        factories.add(factory);
    }

    public void removeFactory(ParticleEmitter factory) {
        factories.remove(factory);
    }

    /*
     * @ref : thread unsafe
     */
    public void updateParticles(long nextTime) {	// advance system to specified time point, microsecond
        // Decides where to resume before stepping: a target more than one interval behind
        // nextEmitTime is a backward seek, a target more than one block ahead is a forward jump,
        // and anything else continues from nextEmitTime.
        logInfo("updateParticles, current time %d, emitter count %d", nextTime, emitters.size());

        if (nextEmitTime - nextTime > frameInterval) {
            logInfo("updateParticles, reset begin time as %d", nextTime);

            // Example: seeking back to 12,000,000 µs gives block 2, so snapshot 1, saved at the
            // first step of block 2, is restored and stepping resumes one interval after its time.
            int frameIndex = (int) (nextTime / BLOCK_DURATION);
            if (frameIndex > 0) {
                int factoryCount = factories.size();
                for (int i = 0; i < factoryCount; i ++) {
                    factories.get(i).restoreTime(frameIndex - 1);
                }
                nextEmitTime = timeStamps.get(frameIndex - 1) + frameInterval;
            } else {
                // Inside the first block there is no snapshot, so factories reset and stepping
                // restarts from time 0.
                resetParticles(nextTime);
                nextEmitTime = 0;
            }
        } else {
            // A jump of more than one block only uses a snapshot if one exists for the block of
            // nextEmitTime or later; otherwise every step between is replayed.
            if ((nextTime - nextEmitTime > BLOCK_DURATION)) {
                int curFrameIndex = (int) (nextEmitTime / BLOCK_DURATION);
                if (timeStamps.size() > curFrameIndex) {	// has nearest previous frame
                    // The target block is capped by the snapshot count, so the latest snapshot at
                    // or before the target is used. Example: nextEmitTime 2,000,000, target
                    // 23,000,000 and three snapshots give min(4, 3) = 3, restoring snapshot 2 from
                    // the start of block 3.
                    int c = Math.min((int) (nextTime / BLOCK_DURATION), timeStamps.size());
                    int factoryCount = factories.size();
                    for (int i = 0; i < factoryCount; i ++) {
                        factories.get(i).restoreTime(c - 1);
                    }
                    nextEmitTime = timeStamps.get(c - 1) + frameInterval;
                }
            }
        }
        int count = emitters.size();
        // Steps run while at or below the target, so the target itself runs when it falls on the
        // step grid.
        while (nextEmitTime <= nextTime) {
            // A step replayed after a restore therefore draws the same numbers as its first run.
            random.setSeed(nextEmitTime);	// for repeatable random sequence

            for (int i = 0; i < count; i ++) {
                // Emitters receive the step time in milliseconds.
                emitters.get(i).update(nextEmitTime / 1000);
            }
            int frameIndex = (int)(nextEmitTime / BLOCK_DURATION);
            // True only when there is one snapshot fewer than the block index, that is at the
            // first step of a new block; steps replayed after a restore find their entry already
            // present and save nothing.
            if (timeStamps.size() < frameIndex) {
                // save a snapshot at each block boundary
                int factoryCount = factories.size();
                for (int i = 0; i < factoryCount; i ++) {
                    factories.get(i).saveTime(nextEmitTime);
                }
                timeStamps.add(nextEmitTime);
            }
            nextEmitTime += frameInterval;
        }
        logInfo("updateParticles, done");
    }

    public void prepare() {
        logInfo("prepare");
        // The thread starts before loadResources creates the queue; until then getWaitingResource
        // returns null and the loop waits 10 ms per pass.
        startDecodeThread();
        int factoryCount = emitters.size();
        for (int i = 0 ; i < factoryCount; i ++) {
            emitters.get(i).resetParticles();
        }
        loadResources();
        logInfo("prepare, done");
    }

    public void initRendering() {
        logInfo("initRendering");
        int factoryCount = factories.size();
        for (int i = 0 ; i < factoryCount; i ++) {
            factories.get(i).initRendering();
        }
        logInfo("initRendering, done");
    }

    public void uninitRendering() {
        logInfo("uninitRendering");
        int factoryCount = factories.size();
        for (int i = 0 ; i < factoryCount; i ++) {
            factories.get(i).releaseRendering();
        }
        logInfo("uninitRendering, done");
    }

    public void drawParticles(boolean flush) {
        logInfo("drawParticles");
        int factoryCount = factories.size();
        for (int i = 0 ; i < factoryCount; i ++) {
            // Drawn in list order, which loadTemplate sorts by ascending z order, so higher z is
            // drawn later.
            factories.get(i).draw(flush);
        }
        logInfo("drawParticles, done");
    }

    public void stop() {
        logInfo("stop");
        // Order: emitters finish, resources and the queue are released, which also wakes a decoder
        // waiting for work, then the decoder is stopped; nextEmitTime returns to 0 while snapshots
        // and timeStamps are kept.
        int emitterCount = emitters.size();
        for (int i = 0; i < emitterCount; i ++) {
            emitters.get(i).finishParticles();
        }
        releaseResources();
        stopDecodingThread();
        nextEmitTime = 0;
        logInfo("stop, done");
    }

    private void onImageDecoded(BitmapResource source) {
    }

    private void loadResources() {
        logInfo("loadResource");
        synchronized (resourceLock) {
            // The queue must exist before onStart and prepareResource run, since
            // addWaitingResource drops entries while it is null.
            waitingResources = new LinkedList<BitmapResource>();
        }
        int emitterCount = emitters.size();
        for (int i = 0 ; i < emitterCount; i ++) {
            emitters.get(i).onStart();
        }
        int factoryCount = factories.size();
        for (int i = 0 ; i < factoryCount; i ++) {
            factories.get(i).prepareResource();
        }
        logInfo("loadResource, done");
    }

    private void releaseEmitters() {
        logInfo("release, start with emitter count %d, factory count %d", emitters.size(), factories.size());
        // Only emitters are released and cleared; the factory list is left as it is.
        int count = emitters.size();
        for (int i = 0; i < count; i ++) {
            emitters.get(i).release();
        }
        emitters.clear();
        logInfo("release, done with emitter count %d, factory count %d", emitters.size(), factories.size());
    }

    private void releaseResources() {
        logInfo("releaseResource");
        int emitterCount = emitters.size();
        for (int i = 0; i < emitterCount; i ++) {
            emitters.get(i).onStop();
        }
        int factoryCount = factories.size();
        for (int i = 0; i < factoryCount; i ++) {
            factories.get(i).releaseResource();
        }
        synchronized (resourceLock) {
            // Null when loadResources has not run since the last release; that is logged and the
            // wake-up below still happens.
            if (waitingResources != null) {
                waitingResources.clear();
                waitingResources = null;
            } else {
                logError("releaseResource, null mWaitingResourceQueue");
            }
            // Wakes a decoder blocked in getWaitingResource so it notices the queue is gone.
            resourceLock.notifyAll();
        }
        logInfo("releaseResource, done");
    }

    public void loadTemplate(String templateFile) {
        logInfo("loadTemplate, file %s", templateFile);

        // Old emitters are released first so the new template's emitters replace them.
        releaseEmitters();
        try {
            resourceLoader.loadTemplate(templateFile);

            logInfo("loadTemplate, reorder factory list");
            // Ascending z order; Collections.sort is stable, so factories with equal z keep their
            // insertion order.
            Collections.sort(factories, new Comparator<ParticleEmitter>() {
                @Override
                public int compare(ParticleEmitter lhs, ParticleEmitter rhs) {
                    return lhs.getZOrder() - rhs.getZOrder();
                }
            });

        } catch (Exception e) {
            // Failures are logged and swallowed; emitters are already released, and the factory
            // list is left unsorted.
            logError("loadTemplate, exception %s", e);
        }
        logInfo("loadTemplate, done for  %s", templateFile);
    }

    public String getResourceFolder() {
        return resourceLoader.getBasePath();
    }

    // discard abundant resources, keeping evenly spaced ones
    public List<String> reduceResources(List<String> names) {
        // Keeps every n-th name with n = ceil(count / 64). Example: 100 names give 100 / 64 = 1,
        // plus 1 for the remainder, so n = 2 and indices 0, 2, ..., 98 (50 names) are kept. Lists
        // of 64 or fewer come back as the same object.
        logDebug("reduceResources, original resource count %d", names.size());
        List<String> result = names;
        int nameCount = names.size();
        if (nameCount > MAX_RESOURCE_COUNT) {
            result = new ArrayList<String>();
            int groupSize = MAX_RESOURCE_COUNT;
            int queueLength = nameCount / groupSize;
            if (nameCount % groupSize != 0) queueLength += 1;
            for (int i = 0; i < nameCount; i += queueLength) {
                result.add(names.get(i));
            }
            // The caller's list is emptied; only the returned list holds the kept names.
            names.clear();
            logDebug("  reduced to count %d", result.size());
        }
        return result;
    }

    // for resource sequences
    public List<String> parseResources(String sourceImage) {
        // Collects a numbered sequence: names in the resource folder sharing the reference's
        // prefix up to its last underscore, its extension and its length, ignoring case. Example:
        // a source of fx\spark_001.png gives prefix spark_ and .png, so spark_002.png matches and
        // spark_10.png does not.
        ArrayList<String> resources = new ArrayList<String>();
        String lastFolder = getResourceFolder();
        logDebug("parseResources %s, at folder %s", sourceImage, lastFolder);
        int firstIndex = sourceImage.lastIndexOf('\\') + 1;
        String firstName = sourceImage.substring(firstIndex).toLowerCase();
        String prefix = sourceImage.substring(firstIndex, sourceImage.lastIndexOf('_') + 1).toLowerCase();
        String ext = sourceImage.substring(sourceImage.lastIndexOf('.')).toLowerCase();
        logDebug("  reference %s, prefix %s, ext %s", firstName, prefix, ext);

        File dir = new File(lastFolder);
        File files[] = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                String fileName = file.getName().toLowerCase();	// ignore case
                // Requiring equal length keeps zero-padded numbering, so the lexical sort below
                // also gives numeric order.
                if (fileName.startsWith(prefix) && fileName.endsWith(ext) && fileName.length() == firstName.length()) {
                    logDebug("parseResources, add %s", fileName);
                    resources.add(fileName);
                }
            }
        }
        Collections.sort(resources);
        return resources;
    }

    public String parseSourceImage(String sourceImage) {
        logDebug("parseSourceImage, srcImage %s", sourceImage);

        // source image path spec is in windows' format, must split it
        int lastSeperator = sourceImage.lastIndexOf('\\') + 1;
        // Without a backslash lastIndexOf gives -1, so the whole string is kept.
        String result = sourceImage.substring(lastSeperator).toLowerCase();
        logDebug("parseSourceImage, result %s", result);
        return result;
    }


    /**
     * Set by startDecodeThread and not cleared here; stopDecodingThread only tests it for null.
     */
    private Thread decodeThread = null;
    /**
     * One Options object for every decode; stopDecodingThread sets its cancel flag from the
     * caller's thread, and decodeImages resets the fields it reuses for each image.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * True while decodeImages is looping; written only while holding decodeLock.
     */
    private boolean decoding = false;
    /**
     * Ends the decode loop; set by stopDecodingThread and cleared when a new thread runs.
     */
    private boolean stopRequested = false;
    /**
     * Pending images ordered by index; null before loadResources and after releaseResources, which
     * every user tests under resourceLock.
     */
    private LinkedList<BitmapResource> waitingResources = null;
    /**
     * Guards waitingResources and wakes a decoder waiting for work.
     */
    private Object resourceLock = new Object();
    /**
     * Held by the decoder for its whole loop except while waiting; stopDecodingThread waits on it
     * for the loop to end.
     */
    private Object decodeLock = new Object();

    private void startDecodeThread() {
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears what the last stop set, so the loop and decodes run again.
                decodeOptions.mCancel = false;
                stopRequested = false;
                try {
                    decodeImages();
                } catch (IOException e) {
                    // The IOException is rethrown unchecked, which ends the thread.
                    throw new RuntimeException(e);
                }
            }
        });
        decodeThread.start();
    }

    private void stopDecodingThread() {
        logInfo("stopDecodingThread");
        // Cancel flags are set first so a running decode can abort; decodeLock below is only free
        // while the decoder is in its 10 ms wait or has left its loop.
        decodeOptions.mCancel = true;
        stopRequested = true;
        synchronized (decodeLock) {
            while (decodeThread != null  && decoding) {
                logInfo("release, wait for thread");
                try {
                    // Returns on the decoder's final notifyAll or on timeout; if decoding is still
                    // set it gives up rather than wait again.
                    decodeLock.wait(JOIN_TIMEOUT_MS);
                    if (decoding) {
                        logError("release, waiting for DecodingThread time out");
                        break;
                    }
                } catch (InterruptedException e) {
                    logError("stopDecodingThread(), Interrupted! (exception %s)", e.getMessage());
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        }
        logInfo("stopDecodingThread, done");
    }

    /*
     * @ref : assume only called from decoding thread
     */
    private BitmapResource getWaitingResource() {
        // Polls once and, if empty, waits on resourceLock and polls again, so the caller gets null
        // after at most one wait; the queue is tested again after waking because releaseResources
        // may have set it to null meanwhile.
        BitmapResource resource = null;
        logDebug("getWaitingResource");
        synchronized (resourceLock) {
            if (waitingResources != null) {
                resource = waitingResources.poll();    // won't wait if no data available
                if (resource == null) {    // no data available, wait for a while
                    try {
                        resourceLock.wait(RESOURCE_WAIT_MS);
                        if (waitingResources != null) {
                            resource = waitingResources.poll();
                        }
                    } catch (InterruptedException e) {
                        logError("getWaitingResource(), Interrupted! (exception %s)", e.getMessage());
                        // Restore the interrupted status
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return resource;
    }

    public void addWaitingResource(BitmapResource source) {
        logDebug("addWaitingResource %s, index %d", source.getName(), source.getIndex());
        // add to waiting list for later process, ordered by index
        boolean inserted = false;
        synchronized (resourceLock) {
            if (waitingResources != null) {
                // The entry takes the loader's current base path as its parent path.
                source.setParentPath(resourceLoader.getBasePath());
                // Inserts before the first entry with a larger index, so equal indices keep
                // arrival order. Example: indices 1, 3, 5 plus a new 3 give 1, 3, 3, 5.
                ListIterator<BitmapResource> it = waitingResources.listIterator();
                while (it.hasNext()) {
                    if (source.getIndex() < it.next().getIndex()) {
                        // previous() steps back over the element just returned, so add places
                        // source before it.
                        it.previous();	// go back to insert
                        it.add(source);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    waitingResources.add(waitingResources.size(), source);
                }
                // Wakes a decoder waiting in getWaitingResource.
                resourceLock.notifyAll();
            } else {
                logError("addWaitingResource, null mWaitingResourceQueue");
            }
        }
        logDebug("addWaitingResource, done for %s", source.getName());
    }

    private void decodeImages() throws IOException {
        logDebug("decodeParticleImageThread, start");
        // decodeLock is held for the whole loop and is released only during the 10 ms wait and
        // after decoding is cleared at the end.
        synchronized (decodeLock) {
            decoding = true;

            while (!stopRequested) {
                BitmapResource source = getWaitingResource();
                if (source != null) {
                    String path = source.getPath();
                    int viewWidth = source.getCellWidth(), viewHeight = source.getCellHeight();
                    BitmapFactory.Options options = decodeOptions;
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;	// for decoding image and check size first
                    // Resets the sample size left by the previous image.
                    options.inSampleSize = 1;
                    BitmapFactory.decodeFile(path, options);
                    // Set by stopDecodingThread. continue returns to the loop test, which then
                    // sees stopRequested.
                    if (options.mCancel) {
                        logDebug("decodeParticleImageThread, cancel decoding " + path );
                        continue;
                    }
                    int imageWidth = options.outWidth, imageHeight = options.outHeight;
                    logDebug("decodeParticleImageThread, decoding \"%s\", targetSize %dx%d, originalSize %dx%d", path, viewWidth, viewHeight, imageWidth, imageHeight );

                    double widthRatio = (double) options.outWidth / viewWidth;
                    double heightRatio = (double) options.outHeight / viewHeight;
                    // The larger ratio picks the sample size. Example: a 1000x500 image for a
                    // 200x200 cell gives ratios 5 and 2.5, so 5 > 4 selects 8 and a decode of
                    // about 125x62.
                    double ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
                    if (ratio > 4) {
                        options.inSampleSize = 8;
                    } else
                    if (ratio > 2) {
                        options.inSampleSize = 4;
                    } else
                    if (ratio > 1) {
                        options.inSampleSize = 2;
                    } // else use original size

                    options.inJustDecodeBounds = false;
                    options.inDither = true;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // Checked again so a cancel set during the bounds pass skips the full decode.
                    if (options.mCancel) {
                        logDebug("decodeParticleImageThread, cancel decoding " + path );
                        continue;
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    // A null bitmap, from an unreadable file or a cancelled decode, is logged and
                    // skipped.
                    if (bitmap != null) {
                        source.setBitmap(bitmap);
                        onImageDecoded(source);
                        logDebug("decodeParticleImageThread, complete decoding \"%s\", done with size %dx%d (sampleSize %d), config %s", path, bitmap.getWidth(), bitmap.getHeight(), decodeOptions.inSampleSize, bitmap.getConfig());
                    } else {
                        logDebug("decodeParticleImageThread, failed to decode " + path );
                    }
                } else {	// don't has waiting data
                    try {
                        // Waiting on decodeLock releases it, which is when stopDecodingThread can
                        // get in.
                        decodeLock.wait(10);	// give other threads chance to run
                    } catch (Exception e) {
                    }
                }
            }
            decoding = false;
            // Wakes stopDecodingThread waiting on decodeLock.
            decodeLock.notifyAll();
        }
        logDebug("decodeParticleImageThread, end");
    }
}
