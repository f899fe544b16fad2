/*
 * Drives one particle emitter from scene config to screen: it resolves source images into a
 * texture-atlas grid, schedules particle emission on a time clock, and hands the live particles to
 * a renderer. The usual order is construction from an EmitterConfig, then setResourceManager and
 * setEmitter, then prepareResource to fill sourceFiles and the atlas size, then initRendering to
 * build the renderer and queue one bitmap per atlas cell. After that, update(time) ages, removes
 * and emits particles, and draw(flip) binds the same list. update and draw share the particles
 * list and lock on its monitor while walking it. The static parse helpers read DOM elements into
 * EmitterConfig fields and ValueCurve keyframes.
 */
package particle;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply the config, the logging, progress handling and particle creation. This class
 * owns emission scheduling, atlas sizing and the renderer's lifetime.
 */
public abstract class ParticleEmitter {

    // 分解场景的常量参数
    public String emitterName;
    public Particle.ShapeType shapeType;
    /**
     * Comes in through the constructor and is stored as given, so subclasses draw their variation
     * from the caller's generator.
     */
    public Random random;

    // 发射源的参数，从场景中读取
    public long baseEmitInterval;
    /**
     * Both this and baseEmitInterval start from config.emitInterval. update reads only
     * emitInterval, and falls back to the engine's emit rate when it is 0 or negative.
     */
    public long emitInterval;
    /**
     * Number of particles per emission tick. 0 switches update into fill mode, where each tick
     * tops the list up to maxParticleCount.
     */
    public int emitCount;
    /**
     * Cap from the config, where -1 means no cap. updateMaxParticleCount never lets the computed
     * cap exceed it.
     */
    public int originalMaxCount;
    /**
     * Starts at -1, meaning not yet computed. The first update fills it in, because the engine's
     * emit rate is only available then.
     */
    public int maxParticleCount;
    public int zOrder;
    public long baseLife;
    public long life;
    public float baseLifeVariation;
    public float lifeVariation;

    // 发射源的基本运行数据
    public long nextEmitTime; // 下一个粒子应该发射的时间点
    /**
     * Running index handed to emitParticle. It grows even when the cap skips an emission, and
     * clearDataList does not reset it.
     */
    public int emittedCount;
    /**
     * Snapshots of nextEmitTime appended by saveTime and read back by position in restoreTime.
     */
    public List<Long> savedTimes;

    /**
     * Source of the active flag, position, fade rate, directions and particle positions. update
     * and the getters dereference it, so setEmitter must come first.
     */
    public BaseEmitter emitter;

    // 存储当前发射器的所有粒子
    public List<Particle> particles;
    public List<List<Particle>> particleGroups;

    // 渲染需要用到的数据
    public int viewWidth, viewHeight;
    /**
     * Stays null until initRendering and again after releaseRendering. draw uses it without a
     * check.
     */
    public ParticleRender renderer;

    // 是否在使用动画图片
    public boolean animated;

    // 引擎中的粒子资源预加载
    public ParticleEngine resourceManager;
    /**
     * Resolved file names from prepareResource. A file's position in this list is its atlas cell
     * index, and an empty list keeps update from emitting.
     */
    public List<String> sourceFiles;
    /**
     * One BitmapResource per source file, in sourceFiles order. The list is emptied before every
     * reload.
     */
    public ArrayList<BitmapResource> loadedResources = new ArrayList<>();
    /**
     * Only the constructor assigns this in this class, setting it to false; isReady reports it.
     */
    public boolean ready;

    /**
     * Full atlas size in pixels, computed by prepareResource as one image's size times the grid.
     */
    public int textureWidth, textureHeight;
    /**
     * Number of atlas columns (X) and rows (Y). prepareResource keeps both as powers of two.
     */
    public int sampleSizeX = 1, sampleSizeY = 1;
    public boolean mipmapEnabled = false;

    /**
     * Defaults for one emitter. The parse helpers overwrite only the fields whose attributes are
     * present.
     */
    public static class EmitterConfig {
        public int maxParticleCount;
        public long emitInterval;
        public int emitCount;
        public int zOrder;
        public long life;
        public float lifeVariation;
        public float baseScale;
        public List<String> imageNames;
        public List<String> sourceImages;
        public Boolean animated;
        public long animationDuration;
        public boolean animationLoop;
        public int animationTailStillType;

        public EmitterConfig() {
            // -1 means no cap is configured.
            this.maxParticleCount = -1;
            this.emitInterval = 100;
            this.emitCount = 1;
            this.zOrder = 0;
            this.life = 5000;
            // Percentage: updateMaxParticleCount divides it by 100.
            this.lifeVariation = 50f;
            this.baseScale = 1f;

            this.imageNames = new ArrayList<>();
            this.sourceImages = new ArrayList<>();
            this.animated = false;
            this.animationDuration = 1000L;
            this.animationLoop = true;
            this.animationTailStillType = 0;
        }
    }

    /**
     * Formatting is up to the subclass. Calls pass a format string with arguments, though update
     * also passes a pre-built string.
     */
    public abstract void logTrace(String format, Object... args);
    public abstract void logDebug(String format, Object... args);

    /**
     * Empty hook that subclasses may override.
     */
    public void onInit() {
    }

    /**
     * Works out which files feed the atlas and how to lay them out. It builds a fresh config
     * through createConfig, resolves names through resourceManager (which must already be set),
     * picks a power-of-two grid from the image count, then adjusts it from the first image's
     * bounds.
     */
    public void prepareResource() {
        logDebug("prepareResource");

        EmitterConfig config = createConfig();
        List<String> imageFiles;
        // Sources in priority order: the explicit animation image list, then an animation pattern,
        // then plain source images. Empty names and names that resolve to null are dropped.
        if (config.imageNames.size() > 0) {
            logDebug("prepareResource, parse m_AnimationImages, count %d", config.imageNames.size());

            imageFiles = new ArrayList<>();
            for (String originalNames : config.imageNames) {
                if (!originalNames.isEmpty()) {
                    String resName = resourceManager.parseSourceImage(originalNames);
                    logDebug("  originalSource \"%s\" -> sourceFile \"%s\"", originalNames, resName);
                    if (resName != null) {
                        imageFiles.add(resName);
                    }
                }
            }
        } else if (config.animated) {
            logDebug("prepareResource, parse m_SourceImages as animation");

            // Only the first source image is used, as a pattern. parseAnimationImage sets animated
            // only after adding that name, so the list is non-empty in the parsed case.
            String pattern = config.sourceImages.get(0);
            imageFiles = resourceManager.parseResources(pattern);
        } else {
            logDebug("prepareResource, parse m_SourceImages");

            imageFiles = new ArrayList<>();
            for (String imageName : config.sourceImages) {
                String resName = resourceManager.parseSourceImage(imageName);
                if (resName != null) {
                    imageFiles.add(resName);
                }
            }
        }
        sourceFiles = resourceManager.reduceResources(imageFiles);

        // With no files, the grid and texture fields keep their earlier values, and update keeps
        // the emit clock pinned to the current time.
        if (sourceFiles.size() <= 0) {
            return;
        }

        int imageCount = sourceFiles.size();

        // 按图片数量计算纹理图集的列数和行数
        if (imageCount <= 1) {
            sampleSizeX = 1;
        } else if (imageCount <= 4) {
            sampleSizeX = 2;
        } else if (imageCount <= 16) {
            sampleSizeX = 4;
        } else if (imageCount <= 64) {
            sampleSizeX = 8;
        } else {
            sampleSizeX = 1;
        }

        // Rows = ceil(count / columns). For example, 5 images over 4 columns gives 1 with
        // remainder 1, so 2 rows and sampleSizeY 2. Above 8 rows no branch matches and sampleSizeY
        // keeps its current value.
        int blockRow = imageCount / sampleSizeX;
        if (imageCount % sampleSizeX > 0) {
            ++blockRow;
        }
        if (blockRow <= 1 ) {
            sampleSizeY = 1;
        } else if (blockRow <= 2) {
            sampleSizeY = 2;
        } else if (blockRow <= 4) {
            sampleSizeY = 4;
        } else if (blockRow <= 8) {
            sampleSizeY = 8;
        }
        logDebug("prepareResource, total image count %d, sampleSize %dx%d", imageCount, sampleSizeX, sampleSizeY);

        // Only the bounds are decoded, so no pixels are loaded. Every cell is sized from this
        // first image.
        String firstFile = resourceManager.getResourceFolder() + "/" + sourceFiles.get(0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(firstFile, options);
        logDebug("prepareResource, resource \"%s\", size %dx%d", firstFile, options.outWidth, options.outHeight);

        // For images taller than wide, columns and rows are swapped so the grid grows along the
        // short side of each cell.
        if (options.outWidth < options.outHeight) {
            int tmpSample = sampleSizeX;
            sampleSizeX = sampleSizeY;
            sampleSizeY = tmpSample;
            logDebug("prepareResource, swap sampleSize %dx%d", sampleSizeX, sampleSizeY);
        }

        // Worked case: 5 images of 200x100 give a 4x2 grid, so 800x200 at first.
        int expectedWidth = options.outWidth * sampleSizeX;
        int expectedHeight = options.outHeight * sampleSizeY;
        logDebug("prepareResource, expected texture size %dx%d, by sampleSize %dx%d (Original)", expectedWidth, expectedHeight, sampleSizeX, sampleSizeY);

        // Halving columns and doubling rows keeps columns times rows, and so the cell count,
        // unchanged. For the 800x200 case, 800 > 400 moves the grid to 2x4 and 400x400, and the
        // loop stops.
        while (expectedWidth > expectedHeight * 2 && sampleSizeX > 1) {
            sampleSizeX /= 2;
            sampleSizeY *= 2;
            expectedWidth = options.outWidth * sampleSizeX;
            expectedHeight = options.outHeight * sampleSizeY;
        }

        // Mirror of the loop above for atlases more than twice as tall as wide.
        while (expectedHeight > expectedWidth * 2 && sampleSizeY > 1) {
            sampleSizeX *= 2;
            sampleSizeY /= 2;
            expectedWidth = options.outWidth * sampleSizeX;
            expectedHeight = options.outHeight * sampleSizeY;
        }

        logDebug("prepareResource, expected texture size %dx%d, by sampleSize %dx%d (adjusted)", expectedWidth, expectedHeight, sampleSizeX, sampleSizeY);

        // initRendering passes these to the renderer, so prepareResource has to run first.
        textureWidth = expectedWidth;
        textureHeight = expectedHeight;
    }

    public void setResourceManager(ParticleEngine engine) {
        resourceManager = engine;
    }

    /**
     * Methods that reach the engine (prepareResource, update, getDuration, loadResources) need
     * setResourceManager again after this.
     */
    public void detachResourceManager() {
        resourceManager = null;
    }

    /**
     * Empties only the file list. Loaded bitmaps are freed by releaseLoadedResources, and update
     * then stops emitting because the list is empty.
     */
    public void releaseResource() {
        logDebug("releaseResource");
        sourceFiles.clear();

        logDebug("releaseResource, done");
    }

    /**
     * Gets time divided by getDuration() from update, called only when that duration is positive.
     */
    public abstract void onProgress(float progress);

    /**
     * Drops all particles and rewinds the emit clock to 0. The time argument is not read here.
     */
    public void onTimeReset(long time) {
        clearDataList();
    }

    /**
     * Releases every bitmap and then empties the list, so loadResources can rebuild it from
     * scratch.
     */
    public final void releaseLoadedResources() {
        int size = loadedResources.size();
        for (int index = 0; index < size; index++) {
            BitmapResource resource = loadedResources.get(index);
            resource.release();
        }
        loadedResources.clear();
    }

    public void restoreTime(int index) {
        // index is the position returned by how many saveTime calls came before; an index outside
        // the list throws.
        nextEmitTime = savedTimes.get(index);
    }

    public void saveTime(long time) {
        // Appends the current emit clock. The first call is restored with index 0, the next with
        // 1, and so on.
        savedTimes.add(nextEmitTime);
    }


    // 场景分解
    public ParticleEmitter(String emitterName, EmitterConfig config, Particle.ShapeType shapeType, Random random) {
        // Current and base copies start equal. maxParticleCount is forced to -1 whatever the
        // config says, so the first update recomputes it.
        this.emitterName = emitterName;
        this.shapeType = shapeType;
        this.random = random;

        emitInterval = baseEmitInterval = config.emitInterval;
        emitCount = config.emitCount;
        originalMaxCount = config.maxParticleCount;
        maxParticleCount = -1;
        zOrder = config.zOrder;
        life = baseLife = config.life;
        lifeVariation = baseLifeVariation = config.lifeVariation;

        // Single calls are synchronized. update and draw also hold the list's monitor while
        // iterating it.
        particles = Collections.synchronizedList(new ArrayList<Particle>());
        particles.clear();
        particleGroups = new ArrayList<>();
        particleGroups.clear();

        // Clock at 0 makes the first update catch up from time 0. For example, first update at 250
        // with interval 100 emits ticks at 0, 100 and 200, and the next is due at 300.
        nextEmitTime = 0;
        emittedCount = 0;

        renderer = null;

        animated = config.animated;
        ready = false;

        savedTimes = new ArrayList<>();
        savedTimes.clear();
    }

    /**
     * prepareResource calls this on every run and reads only the image fields it needs.
     */
    public abstract EmitterConfig createConfig();

    /**
     * Estimates how many particles can be alive at once from life, variation, interval and the
     * engine emit rate. The result is capped by the configured maximum.
     */
    public void updateMaxParticleCount() {
        // Whole engine emits per interval, truncated. For example, interval 100 at rate 25 gives
        // (int)(2.5) = 2.
        int framesPerInterval = (int)(emitInterval * resourceManager.getEmitRate() / 1000f);
        int maxCount;
        if (emitCount == 1) {
            // Life is stretched by 80% of the variation percent. For example, life 5000 and
            // variation 50 give 5000 × 1.4 = 7000, then 7000 / 40 / 2 + 1 = 88.5, so 88.
            maxCount = (int)((float)life * (lifeVariation * 0.8 / 100.0 + 1.0) / 40.0f / framesPerInterval + 1.0);
        } else {
            // Scales by the burst size instead, with fill mode (emitCount 0) counted as 1. For
            // example, emitCount 3 with 7000 gives 3 × 7000 / 40 + 1 = 526.
            maxCount = (int)(Math.max(emitCount, 1) * ((float)life * (lifeVariation * 0.8 / 100.0 + 1.0)) / 40.0f + 1.0);
        }

        // When a cap is configured this amounts to the smaller of the two. For example, cap 100
        // keeps 88 but cuts 526 down to 100.
        if (-1 != originalMaxCount && maxCount >= originalMaxCount) {
            maxParticleCount = originalMaxCount;
            logDebug("getMaxParticleCount, keep using original %d (updated %d)", originalMaxCount, maxCount);
        } else {
            maxParticleCount = maxCount;
            logDebug("getMaxParticleCount, replace original %d with updated %d", originalMaxCount, maxCount);
        }
    }

    // 在指定的发射时间点发射一个粒子
    public abstract void emitParticle(long emitTime, int emittedCount, long time);

    /**
     * Leaves emittedCount and savedTimes as they are.
     */
    public void clearDataList() {
        logDebug("clearDataList");
        particles.clear();
        nextEmitTime = 0;
    }

    public void setEmitter(BaseEmitter emitter) {
        this.emitter = emitter;
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void reset() {
        clearDataList();
    }

    /**
     * One step: lazily size the cap, report progress, age and drop dead particles, then emit every
     * tick due up to time. All list work happens under the particles lock.
     */
    public void update(long time) {

        if (-1 == maxParticleCount) {
            updateMaxParticleCount();
        }

        logTrace("update, at time " + time);

        // A duration of 0 or less skips onProgress, so there is no division by zero.
        long duration = getDuration();
        if (duration > 0) {
            float progress = (float) time / (float) duration;
            onProgress(progress);
        }

        // Holding the lock keeps draw from binding the list while it is being changed.
        synchronized (particles) {
            int particleCount = particles.size();
            // Removal shifts later particles left, so both the count and the index drop. For A, B,
            // C with B dead, C moves to slot 1 and is checked on the next pass.
            for (int index = 0; index < particleCount; index++) {
                Particle particle = particles.get(index);
                particle.update(time);
                if (particle.dead) {
                    particles.remove(index);
                    --particleCount;
                    --index;
                }
            }

            // With the emitter inactive or no source images, the emit clock follows the current
            // time. This way no backlog of missed emissions bursts out when emission resumes.
            if (!emitter.isActive() || sourceFiles.size() <= 0) {
                nextEmitTime = time;
            } else {
                // Runs one pass per elapsed tick, so a long frame emits every missed tick, each
                // stamped with its own scheduled time.
                while (time >= nextEmitTime) {
                    if (emitCount > 0) {
                        for (int index = 0; index < emitCount; ++index) {
                            // A full list skips the emission but still advances emittedCount, so
                            // indexes stay tied to the schedule.
                            if (particles.size() < maxParticleCount) {
                                emitParticle(nextEmitTime, emittedCount, time);
                            }
                            ++emittedCount;
                        }
                    } else {
                        // Fill mode ends only when the list reaches the cap, so each emitParticle
                        // call here is expected to add a particle.
                        while (particles.size() < maxParticleCount) {
                            emitParticle(nextEmitTime, emittedCount, time);
                            ++emittedCount;
                        }
                    }

                    long interval = emitInterval;
                    // A non-positive interval would never move the clock past time. The fallback
                    // is one engine emit period; for example, rate 25 gives 40.
                    if (interval <= 0) {
                        interval = (long)(1000f / resourceManager.getEmitRate());
                    }
                    nextEmitTime += interval;
                }
            }
        }

        logTrace("update, at time %d, done with particle count %d", time, particles.size());
    }

    /**
     * Bitmaps are released before the renderer's program is unloaded. With no renderer the call
     * does nothing.
     */
    public void releaseRendering() {
        logDebug("uninitRendering");
        if (renderer != null) {
            releaseLoadedResources();

            renderer.finishParticles();
            renderer.unloadProgram();
            renderer = null;
        }
    }

    /**
     * Does nothing if a renderer already exists. The texture uses the grid from prepareResource.
     */
    public void initRendering() {
        logDebug("initRendering");
        if (renderer == null) {
            renderer = new ParticleRender(1000);
            renderer.setupProgram(false, mipmapEnabled);
            renderer.setTextureSize(textureWidth, textureHeight, sampleSizeX, sampleSizeY);
            renderer.createTexture();

            // Drops any bitmaps from an earlier renderer before queueing new ones for this
            // texture.
            releaseLoadedResources();

            loadResources();
        }
    }

    /**
     * Needs a renderer for the texture size. Each BitmapResource gets its sourceFiles index as its
     * cell and is queued on the engine for loading.
     */
    public final void loadResources() {
        int fileCount = sourceFiles.size();
        for (int index = 0; index < fileCount; index++) {
            String resFile = sourceFiles.get(index);
            BitmapResource resource = new BitmapResource(resFile, renderer.getTextureWidth(), renderer.getTextureHeight(), sampleSizeX, sampleSizeY, index);

            logDebug("loadResource, index %d, offset (%d, %d), targetSize %dx%d ", index,
                    resource.getOffsetX(), resource.getOffsetY(), resource.getCellWidth(), resource.getCellHeight());

            loadedResources.add(resource);
            resourceManager.addWaitingResource(resource);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Binding happens under the lock so update cannot change the list meanwhile. The draw call
     * itself runs after the lock is released.
     */
    public void draw(boolean flip) {
        logDebug("draw, particle count " + particles.size());

        synchronized (particles) {
            renderer.bindData(particles, loadedResources, viewWidth, viewHeight, flip);
        }
        renderer.draw();
        logDebug("draw, done");
    }

    public Position getRenderSettings() { return emitter.currentPosition(); }

    /**
     * Returns the emitter's fade rate as the scale.
     */
    public float getScale() {
        return emitter.getFadeRate();
    }

    public long getLife() {
        return life;
    }

    public float getLifeVariation() {
        return lifeVariation;
    }

    /**
     * The engine's current time serves as the divisor for progress in update.
     */
    public long getDuration() {
        return resourceManager.getCurrentTime();
    }

    /**
     * Delegates to the emitter with the prototype index.
     */
    public Vector3 getPrototype(int protoIndex) {
        return emitter.computeDirection(protoIndex);
    }

    public Position getTemplate(int templateIndex) {
        return emitter.getParticlePosition(templateIndex);
    }

    public int getZOrder() { return zOrder; }

    /**
     * Resets animated, then collects the RGBFile of every Image element below parent in document
     * order. Empty attributes are skipped.
     */
    static public void parseImages(Element parent, EmitterConfig config) {
        config.animated = false;

        NodeList list = parent.getElementsByTagName("Image");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            String filename = element.getAttribute("RGBFile");
            if (!TextUtils.isEmpty(filename)) {
                config.sourceImages.add(filename);
            }
        }
    }

    /**
     * "(None)" in any letter case counts as no image. A true result means sourceImages now holds
     * the animation pattern.
     */
    static public boolean parseAnimationImage(Element parent, EmitterConfig config) {
        String filename = parent.getAttribute("AnimationImage");

        if (!TextUtils.isEmpty(filename) && !filename.equalsIgnoreCase("(None)")) {
            config.sourceImages.add(filename);
            config.animated = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Numeric attributes that are present must parse, or parseLong and parseInt throw.
     * AnimationLoop treats any nonzero value as true.
     */
    static public void parseAnimation(Element parent, EmitterConfig config) {
        String duration = parent.getAttribute("AnimationDuration");
        if (!TextUtils.isEmpty(duration)) {
            long value = Long.parseLong(duration);
            config.animationDuration = value;
        }

        String animationLoop = parent.getAttribute("AnimationLoop");
        if (!TextUtils.isEmpty(animationLoop)) {
            int value = Integer.parseInt(animationLoop);
            config.animationLoop = (value != 0);
        }

        String tailStillType = parent.getAttribute("AnimationTailStillType");
        if (!TextUtils.isEmpty(tailStillType)) {
            int value = Integer.parseInt(tailStillType);
            config.animationTailStillType = value;
        }

        String imageList = parent.getAttribute("AnimationImgList");
        // "(None)" in any letter case, or an empty value, leaves imageNames untouched.
        if (TextUtils.isEmpty(imageList) || imageList.equalsIgnoreCase("(None)")) {
            return;
        }
        int startIndex = 0;
        // Splits on commas, skipping spaces after each comma and lowercasing each name. "A.png,
        // b.png,C.png" gives "a.png", "b.png", "c.png". Spaces before a comma are kept, and empty
        // pieces between commas are kept too.
        while (true) {
            int index = imageList.indexOf(',', startIndex);
            if (-1 == index) {
                break;
            }
            String filename = imageList.substring(startIndex, index);
            filename = filename.toLowerCase();
            config.imageNames.add(filename);

            startIndex = index + 1;
            while (startIndex < imageList.length() && ' ' == imageList.charAt(startIndex)) {
                ++startIndex;
            }
        }
        // The tail after the last comma is added only if it is non-empty, so "a,b," yields just
        // "a" and "b".
        if (startIndex < imageList.length()) {
            String filename = imageList.substring(startIndex);
            filename = filename.toLowerCase();
            config.imageNames.add(filename);
        }
    }

    /**
     * Each TK-EmitInterval element becomes one keyframe. C1 is parsed as a float and truncated, so
     * "99.7" gives 99; missing C1 or Pos count as 0. Keyframes are sorted once after all are
     * added.
     */
    static public void parseTKEmitInterval(Element parent, ValueCurve<Long> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-EmitInterval");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element) list.item(index);

            long value = 0;
            String text = element.getAttribute("C1");
            if (!TextUtils.isEmpty(text)) {
                float floatValue = Float.parseFloat(text);
                value = (long) floatValue;
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Same keyframe pattern with a float C1 kept as is. Missing attributes count as 0, and the
     * curve is sorted after the loop.
     */
    static public void parseLKGravityScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("LK-GravityScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String gravity = element.getAttribute("C1");
            if (!TextUtils.isEmpty(gravity)) {
                value = Float.parseFloat(gravity);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads TK-LifeScale elements into float keyframes.
     */
    static public void parseTKLifeScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-LifeScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads LK-WaveScale elements into float keyframes.
     */
    static public void parseLKWaveScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("LK-WaveScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads LK-RadianScale elements into float keyframes.
     */
    static public void parseLKRadianScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("LK-RadianScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads TK-WaveVariationScale elements into float keyframes.
     */
    static public void parseTKWaveVariationScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-WaveVariationScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads TK-SpringDistanceScale elements into float keyframes.
     */
    static public void parseTKSpringDistanceScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-SpringDistanceScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads LK-SpeedScale elements into float keyframes.
     */
    static public void parseLKSpeedScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("LK-SpeedScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads TK-SizeScale elements, which are separate from the LK-SizeScale curve below.
     */
    static public void parseTKSizeScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-SizeScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads LK-SizeScale elements into float keyframes.
     */
    static public void parseLKSizeScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("LK-SizeScale");
        for (int index = 0; index < list.getLength(); ++index) {
            Element element = (Element) list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads TK-SizeVariationScale elements into float keyframes.
     */
    static public void parseTKSizeVariationScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-SizeVariationScale");
        for (int index = 0; index < list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads LK-Angle elements into float keyframes.
     */
    static public void parseLKAngle(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("LK-Angle");
        for (int i=0; i<list.getLength(); ++i) {
            Element element = (Element)list.item(i);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads TK-SpeedVariationScale elements into float keyframes.
     */
    static public void parseTKSpeedVariationScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-SpeedVariationScale");
        for (int i=0; i<list.getLength(); ++i) {
            Element element = (Element)list.item(i);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads TK-LifeVariationScale elements into float keyframes.
     */
    static public void parseTKLifeVariationScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-LifeVariationScale");
        for (int i = 0; i < list.getLength(); ++i) {
            Element element = (Element)list.item(i);

            float value = 0;
            String radian = element.getAttribute("C1");
            if (!TextUtils.isEmpty(radian)) {
                value = Float.parseFloat(radian);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * C1 to C4 are red, green, blue and alpha, each truncated from a float. A missing C4 gives
     * alpha 0, which makes the colour fully transparent.
     */
    static public void parseLKColor(Element parent, ValueCurve<Integer> valueCurve) {
        NodeList list = parent.getElementsByTagName("LK-Color");
        for (int i=0; i<list.getLength(); ++i) {
            Element element = (Element)list.item(i);

            int red = 0;
            int green = 0;
            int blue = 0;
            int alpha = 0;
            String colorItem = element.getAttribute("C1");
            if (!TextUtils.isEmpty(colorItem)) {
                red = (int)Float.parseFloat(colorItem);
            }
            colorItem = element.getAttribute("C2");
            if (!TextUtils.isEmpty(colorItem)) {
                green = (int)Float.parseFloat(colorItem);
            }
            colorItem = element.getAttribute("C3");
            if (!TextUtils.isEmpty(colorItem)) {
                blue = (int)Float.parseFloat(colorItem);
            }
            colorItem = element.getAttribute("C4");
            if (!TextUtils.isEmpty(colorItem)) {
                alpha = (int)Float.parseFloat(colorItem);
            }

            // Color.argb packs alpha first. For example, C1 255, C4 255 and the rest 0 give opaque
            // red.
            int value = Color.argb(alpha, red, green, blue);
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Reads TK-MaxCountScale elements into float keyframes.
     */
    static public void parseMaxCountScale(Element parent, ValueCurve<Float> valueCurve) {
        NodeList list = parent.getElementsByTagName("TK-MaxCountScale");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            float value = 0;
            String percent = element.getAttribute("C1");
            if (!TextUtils.isEmpty(percent)) {
                value = Float.parseFloat(percent);
            }
            float pos = 0;
            String position = element.getAttribute("Pos");
            if (!TextUtils.isEmpty(position)) {
                pos = Float.parseFloat(position);
            }
            valueCurve.addKeyframe(pos, value);
        }
        valueCurve.sortKeyframes();
    }

    /**
     * Picks a factory by the Type attribute, ignoring case, with Bubble and Ball sharing one. Each
     * factory gets the element, its ID and the emitter; unknown types are logged and skipped.
     */
    static public void parseParticles(Element parent, BaseEmitter emitter) {
        NodeList list = parent.getElementsByTagName("Particle");
        for (int index=0; index<list.getLength(); ++index) {
            Element element = (Element)list.item(index);

            String id = element.getAttribute("ID");
            String type = element.getAttribute("Type");

            if (type.equalsIgnoreCase("Bubble") || type.equalsIgnoreCase("Ball")) {
                ParticleBubbleFactory.createFactory(element, id, emitter);

            } else if (type.equalsIgnoreCase("Star")) {
                ParticleStarFactory.createParticleStarFactory(element, id, emitter);

            } else if (type.equalsIgnoreCase("Rectangle")) {
                ParticleRectangleFactory.createFromElement(element, id, emitter);

            } else if (type.equalsIgnoreCase("Spring")) {
                ParticleSpringEmitter.create(element, id, emitter);

            } else {
                Log.e("ParticleFactory", "parseParticleFactories, Unknown particle type");
            }
        }
    }

    /**
     * Only attributes that are present overwrite the defaults. Numeric text that does not parse
     * throws.
     */
    static public void parseEmitterConfig(Element parent, EmitterConfig config) {
        if (parent == null || config == null) {
            return;
        }
        String value = parent.getAttribute("ParticleMaxCount");
        if (!TextUtils.isEmpty(value)) {
            config.maxParticleCount = Integer.parseInt(value);
        }
        value = parent.getAttribute("EmitInterval");
        if (!TextUtils.isEmpty(value)) {
            long intervalValue = Long.parseLong(value);
            config.emitInterval = intervalValue;
            // An interval of 0 also sets emitCount to 0. update then fills to the cap each tick
            // and steps by the engine's emit period.
            if (0 == intervalValue) {
                config.emitCount = 0;
            }
        }
        value = parent.getAttribute("Z-Order");
        if (!TextUtils.isEmpty(value)) {
            config.zOrder = Integer.parseInt(value);
        }
        value = parent.getAttribute("Life");
        if (!TextUtils.isEmpty(value)) {
            long lifeValue = Long.parseLong(value);
            config.life = lifeValue;
        }
        value = parent.getAttribute("LifeVariation");
        if (!TextUtils.isEmpty(value)) {
            float variation = Float.parseFloat(value);
            config.lifeVariation = variation;
        }
    }

}
