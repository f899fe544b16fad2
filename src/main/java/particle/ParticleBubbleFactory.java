/*
 * Reads a bubble emitter's settings from XML into BubbleFactoryAttributes, builds a factory over
 * them and registers it with a BaseEmitter. The factory then spawns ParticleBubble instances and
 * answers their per-progress curve lookups. createFactory allocates every ValueCurve before
 * parsing fills them. The constructor must run after parsing, because it sets ready from whether
 * any of the per-particle curves has entries. The factory's own onProgress rescales spawn-level
 * values from base copies, and saveTime and restoreTime snapshot the live particle list into
 * particleGroups as fresh bubble objects.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;

public class ParticleBubbleFactory extends ParticleEmitter {
    /**
     * This is the same object createConfig returns, which each ParticleBubble casts back to read
     * its base values.
     */
    public BubbleFactoryAttributes attributes;
    /**
     * The base fields hold the parsed percentages. The unprefixed fields are what new bubbles
     * read, and onProgress recomputes them from the base copies.
     */
    public float baseSizeVariation;
    public float sizeVariation;
    public float baseWavePeriodVariation;
    public float wavePeriodVariation;
    public float baseSpeedVariation;
    public float speedVariation;

    public ParticleBubbleFactory(BubbleFactoryAttributes attributes, String id, Random random) {
        super(id, attributes, Particle.ShapeType.Bubble, random);
        this.attributes = attributes;
        this.mipmapEnabled = attributes.additiveAlpha;
        this.sizeVariation = attributes.sizeVariation;
        this.baseSizeVariation = this.sizeVariation;
        this.baseWavePeriodVariation = attributes.wavePeriodVariation;
        this.wavePeriodVariation = this.baseWavePeriodVariation;
        this.baseSpeedVariation = attributes.speedVariation;
        this.speedVariation = this.baseSpeedVariation;
        // ready is set if any of the seven curves read by ParticleBubble.onProgress has entries.
        // The variation, emit, count and life curves have no effect on ready.
        if (attributes.colorParam.size() > 0) {
            this.ready = true;
        }
        if (attributes.angleParam.size() > 0) {
            this.ready = true;
        }
        if (attributes.sizeScale.size() > 0) {
            this.ready = true;
        }
        if (attributes.waveScale.size() > 0) {
            this.ready = true;
        }
        if (attributes.speedScale.size() > 0) {
            this.ready = true;
        }
        if (attributes.gravityScale.size() > 0) {
            this.ready = true;
        }
        if (attributes.radianSpeedScale.size() > 0) {
            this.ready = true;
        }
        logDebug("ParticleBubbleFactory, emit Interval %d, particle per frame %d", Long.valueOf(this.emitInterval), Integer.valueOf(this.emitCount));
        logDebug("    Using animation %b, source image count %d", Boolean.valueOf(this.animated), Integer.valueOf(this.attributes.sourceImages.size()));
    }

    @Override
    public void detachResourceManager() {
        // Runs the base detach first and then empties all fourteen attribute curves.
        super.detachResourceManager();
        this.attributes.colorParam.clear();
        this.attributes.angleParam.clear();
        this.attributes.sizeScale.clear();
        this.attributes.waveScale.clear();
        this.attributes.speedScale.clear();
        this.attributes.gravityScale.clear();
        this.attributes.radianSpeedScale.clear();
        this.attributes.sizeVariationScale.clear();
        this.attributes.waveVariationScale.clear();
        this.attributes.speedVariationScale.clear();
        this.attributes.emitIntervalParam.clear();
        this.attributes.maxCountScale.clear();
        this.attributes.lifeScale.clear();
        this.attributes.lifeVariationScale.clear();
    }

    @Override
    public void restoreTime(int index) {
        // index selects a list saved by saveTime. Each saved particle is cloned into a fresh
        // bubble that copyFrom then overwrites, so the live list and the snapshot hold different
        // bubble objects. Building each bubble still draws from the shared random.
        super.restoreTime(index);
        List<Particle> list = this.particleGroups.get(index);
        // The list is cleared before it is refilled, so a restore replaces the live particles
        // rather than merging with them.
        this.particles.clear();
        for (int i = 0; i < list.size(); i++) {
            Particle p = list.get(i);
            ParticleBubble pp = new ParticleBubble(this, 0, 0, 0, this.sourceFiles.size(), 1.0f, this.random);
            pp.copyFrom(p);
            this.particles.add(pp);
        }
    }

    @Override
    public void saveTime(long timestamp) {
        // Appends one group to particleGroups after the base save, cloning each live particle the
        // same way restoreTime does.
        super.saveTime(timestamp);

        List<Particle> list = new ArrayList<>();
        for (int i = 0; i < this.particles.size(); i++) {
            Particle p = this.particles.get(i);
            ParticleBubble pp = new ParticleBubble(this, 0, 0, 0, this.sourceFiles.size(), 1.0f, this.random);
            pp.copyFrom(p);
            list.add(pp);
        }
        this.particleGroups.add(list);
    }

    @Override
    public void emitParticle(long updateTime, int templateIndex, long currentTime) {
        // This is the resource manager's emit rate divided by its frame rate. The bubble uses it
        // only to scale its starting gravity.
        float emitRate = this.resourceManager.getEmitRate() / this.resourceManager.getFrameRate();

        Particle particle;
        // Animated bubbles start at source 0 and count every source file. Otherwise one file is
        // picked at random: with 4 files and a draw of 0.6 the index is 2. A single file skips the
        // draw, so random is not advanced.
        if (this.animated) {
            particle = new ParticleBubble(this, templateIndex, updateTime, 0, this.sourceFiles.size(), emitRate, this.random);
        } else {
            int idx = 1 == this.sourceFiles.size() ? 0 : (int) (this.random.nextFloat() * this.sourceFiles.size());
            particle = new ParticleBubble(this, templateIndex, updateTime, idx, 1, emitRate, this.random);
        }

        particle.update(currentTime);
        this.particles.add(particle);
    }

    /**
     * The variations multiply their base copies, so their scales do not compound. emitInterval
     * passes its own current value as the default.
     */
    public void onProgress(float progress) {
        this.sizeVariation = this.baseSizeVariation * getSizeVariationScale(progress, 1.0f);
        this.wavePeriodVariation = this.baseWavePeriodVariation * getWaveVariationScale(progress, 1.0f);
        this.speedVariation = this.baseSpeedVariation * getSpeedVariationScale(progress, 1.0f);
        this.emitInterval = getEmitInterval(progress, this.emitInterval);

        boolean changed = false;
        // The max count is truncated toward zero, so originalMaxCount 100 with a scale of 0.55
        // gives 55. Any change to the count, life or life variation triggers a single
        // updateMaxParticleCount, once all three are set.
        int maxCount = (int) (this.originalMaxCount * getMaxCountScale(progress, 1.0f));
        if (maxCount != this.maxParticleCount) {
            changed = true;
            this.maxParticleCount = maxCount;
        }
        long newLife = (long) (this.baseLife * getLifeScale(progress, 1.0f));
        if (newLife != this.life) {
            changed = true;
            this.life = newLife;
        }
        float newVar = this.baseLifeVariation * getLifeVariationScale(progress, 1.0f);
        if (newVar != this.lifeVariation) {
            changed = true;
            this.lifeVariation = newVar;
        }
        if (changed) {
            updateMaxParticleCount();
        }
    }

    /**
     * Each curve getter evaluates one attribute curve at progress with the caller's default and
     * logs the result. ParticleBubble passes 1.0 for scale factors, and its current angle or base
     * color for those two curves.
     */
    public float getAngle(float progress, float defaultVal) {
        float val = this.attributes.angleParam.valueAt(progress, defaultVal).floatValue();
        logValue("getAngle(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    public int getColor(float progress, int defaultVal) {
        int val = this.attributes.colorParam.valueAt(progress, Integer.valueOf(defaultVal)).intValue();
        logValue("getColor(%f), return 0x%08X", Float.valueOf(progress), Integer.valueOf(val));
        return val;
    }

    /**
     * This returns the shared attributes object itself, so the factory and every bubble read the
     * same values.
     */
    @Override
    public EmitterConfig createConfig() {
        return this.attributes;
    }

    public float getSizeScale(float progress, float defaultVal) {
        float val = this.attributes.sizeScale.valueAt(progress, defaultVal).floatValue();
        logValue("getSizeScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    /**
     * These return the current curve-scaled percentages, which each new bubble reads in its
     * constructor.
     */
    public float getSizeVariation() {
        return this.sizeVariation;
    }

    public float getSpeedVariation() {
        return this.speedVariation;
    }

    public float getWavePeriodVariation() {
        return this.wavePeriodVariation;
    }

    public float getWaveScale(float progress, float defaultVal) {
        float val = this.attributes.waveScale.valueAt(progress, defaultVal).floatValue();
        logValue("getWaveScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    public float getSpeedScale(float progress, float defaultVal) {
        float val = this.attributes.speedScale.valueAt(progress, defaultVal).floatValue();
        logValue("getSpeedScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    public float getGravityScale(float progress, float defaultVal) {
        float val = this.attributes.gravityScale.valueAt(progress, defaultVal).floatValue();
        logValue("getGravityScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    public float getRadianSpeedScale(float progress, float defaultVal) {
        float val = this.attributes.radianSpeedScale.valueAt(progress, defaultVal).floatValue();
        logValue("getRadianSpeedScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    /**
     * The getters for the variation, emit, count and life curves feed this factory's onProgress.
     */
    public final float getSizeVariationScale(float progress, float defaultVal) {
        float val = this.attributes.sizeVariationScale.valueAt(progress, defaultVal).floatValue();
        logValue("getSizeVariationScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    public final float getWaveVariationScale(float progress, float defaultVal) {
        float val = this.attributes.waveVariationScale.valueAt(progress, defaultVal).floatValue();
        logValue("getWaveVariationScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    public final float getSpeedVariationScale(float progress, float defaultVal) {
        float val = this.attributes.speedVariationScale.valueAt(progress, defaultVal).floatValue();
        logValue("getSpeedVariationScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    /**
     * The emit interval curve holds Long values, so the default is boxed to Long before it is
     * passed to valueAt.
     */
    public final long getEmitInterval(float progress, long defaultVal) {
        long val = this.attributes.emitIntervalParam.valueAt(progress, Long.valueOf(defaultVal)).longValue();
        logValue("getEmitInterval(%f), return %d", Float.valueOf(progress), Long.valueOf(val));
        return val;
    }

    public final float getMaxCountScale(float progress, float defaultVal) {
        float val = this.attributes.maxCountScale.valueAt(progress, defaultVal).floatValue();
        logValue("getMaxCountScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    public final float getLifeScale(float progress, float defaultVal) {
        float val = this.attributes.lifeScale.valueAt(progress, defaultVal).floatValue();
        logValue("getLifeScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    public final float getLifeVariationScale(float progress, float defaultVal) {
        float val = this.attributes.lifeVariationScale.valueAt(progress, defaultVal).floatValue();
        logValue("getLifeVariationScale(%f), return %f", Float.valueOf(progress), Float.valueOf(val));
        return val;
    }

    @Override
    public void logTrace(String message, Object... args) {
    }

    /**
     * These defaults apply whenever the XML leaves an attribute out. The variation fields are
     * percentages: ParticleBubble multiplies by 1 + random × variation / 100, so sizeVariation 200
     * lets the size reach just under three times size. bounceVariation is centred on the base
     * value instead. speed, acceleration and gravity are divided by 100 when used. The curve
     * fields stay null until createFactory allocates them.
     */
    public static class BubbleFactoryAttributes extends EmitterConfig {
        public float size = 3.0f;
        public float sizeVariation = 200.0f;
        /**
         * A value of zero turns the wave off in ParticleBubble.
         */
        public long wavePeriod = 0;
        public float wavePeriodVariation = 0.0f;
        public float speed = 5.0f;
        public float speedVariation = 100.0f;
        public float acceleration = 0.15f;
        public float accelerationVariation = 70.0f;
        public float asymmetric = 0.0f;
        public float gravity = 0.0f;
        public boolean additiveAlpha = false;
        public boolean alignedCenter = true;
        public float bounce = 0.0f;
        public float bounceVariation = 0.0f;
        public float bounceRight = 0.0f;
        public float bounceLeft = 0.0f;
        public float radianSpeed = 0.0f;
        public float radianSpeedVariation = 0.0f;
        public boolean radianSpeedRandomInverse = false;
        public boolean interactiveWithBackground = false;
        public int edgeType = 0;
        /**
         * By default the bubble fades in over the first fifth of its progress and fades out over
         * the last fifth.
         */
        public float fadeInEnd = 0.2f;
        public float fadeOutStart = 0.8f;
        public boolean getImageFromEmitter = false;
        public float angle = 0.0f;
        public ValueCurve<Integer> colorParam = null;
        public ValueCurve<Float> angleParam = null;
        public ValueCurve<Float> sizeScale = null;
        public ValueCurve<Float> waveScale = null;
        public ValueCurve<Float> speedScale = null;
        public ValueCurve<Float> gravityScale = null;
        public ValueCurve<Float> radianSpeedScale = null;
        public ValueCurve<Float> sizeVariationScale = null;
        public ValueCurve<Float> waveVariationScale = null;
        public ValueCurve<Float> speedVariationScale = null;
        public ValueCurve<Long> emitIntervalParam = null;
        public ValueCurve<Float> maxCountScale = null;
        public ValueCurve<Float> lifeScale = null;
        public ValueCurve<Float> lifeVariationScale = null;
    }

    // 从XML静态创建方法
    public static void createFactory(Element emitterElement, String id, BaseEmitter emitter) {
        // Every curve is allocated before any parsing, so the parse helpers have targets to fill.
        // The shared ParticleAttrib block is parsed first, then the bubble extensions. The factory
        // is built only after both, because its constructor reads the curve sizes. It takes its
        // Random from the emitter.
        logStatic("createParticleBubbleFactory, id %s", id);

        BubbleFactoryAttributes attributes = new BubbleFactoryAttributes();
        attributes.colorParam = ValueCurve.forType(ValueCurve.ValueType.Color);
        attributes.angleParam = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.sizeScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.waveScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.speedScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.gravityScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.radianSpeedScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.sizeVariationScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.waveVariationScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.speedVariationScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.emitIntervalParam = ValueCurve.forType(ValueCurve.ValueType.Long);
        attributes.maxCountScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.lifeScale = ValueCurve.forType(ValueCurve.ValueType.Float);
        attributes.lifeVariationScale = ValueCurve.forType(ValueCurve.ValueType.Float);

        // Only the first ParticleAttrib element is read.
        Element paramsElement = (Element) emitterElement.getElementsByTagName("ParticleAttrib").item(0);
        parseEmitterConfig(paramsElement, attributes);

        parseExtendedAttributes(emitterElement, attributes);

        ParticleBubbleFactory factory = new ParticleBubbleFactory(attributes, id, emitter.getRandom());
        emitter.addParticle(factory);
    }

    // 解析扩展属性
    public static void parseExtendedAttributes(Element emitterElement, BubbleFactoryAttributes attributes) {
        logStatic("parseParticleBubbleAttributes");

        // If there is no ParticleAttribExt element, nothing below runs: the defaults stay, no
        // images are parsed and every curve stays empty.
        Element paramsElement = (Element) emitterElement.getElementsByTagName("ParticleAttribExt").item(0);
        if (paramsElement != null) {
            String value;

            // Each attribute overrides its default only when it is present and non-empty.
            // Float.parseFloat and Long.parseLong throw NumberFormatException on malformed text.
            // Flags are parsed as integers, where any nonzero value means true, so text such as
            // "true" throws.
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("Asymmetric"))) {
                attributes.asymmetric = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("Size"))) {
                attributes.size = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("SizeVariation"))) {
                attributes.sizeVariation = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("WavePeriod"))) {
                attributes.wavePeriod = Long.parseLong(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("WavePeriodVariation"))) {
                attributes.wavePeriodVariation = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("Speed"))) {
                attributes.speed = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("SpeedVariation"))) {
                attributes.speedVariation = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("Acceleration"))) {
                attributes.acceleration = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("AccelerationVariation"))) {
                attributes.accelerationVariation = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("Gravity"))) {
                attributes.gravity = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("AdditiveAlpha"))) {
                attributes.additiveAlpha = Integer.parseInt(value) != 0;
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("AlignedCenter"))) {
                attributes.alignedCenter = Integer.parseInt(value) != 0;
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("Bounce"))) {
                attributes.bounce = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("BounceVar"))) {
                attributes.bounceVariation = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("BounceR"))) {
                attributes.bounceRight = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("BounceL"))) {
                attributes.bounceLeft = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("RadianSpeed"))) {
                attributes.radianSpeed = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("RadianSpeedVar"))) {
                attributes.radianSpeedVariation = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("RadianSpeedRandomInverse"))) {
                attributes.radianSpeedRandomInverse = Integer.parseInt(value) != 0;
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("InteractiveWithBG"))) {
                attributes.interactiveWithBackground = Integer.parseInt(value) != 0;
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("EdgeType"))) {
                attributes.edgeType = Integer.parseInt(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("FadeInEnd"))) {
                attributes.fadeInEnd = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("FadeOutStart"))) {
                attributes.fadeOutStart = Float.parseFloat(value);
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("GetImageFromEmitter"))) {
                attributes.getImageFromEmitter = Integer.parseInt(value) != 0;
            }
            if (!TextUtils.isEmpty(value = paramsElement.getAttribute("Angle"))) {
                attributes.angle = Float.parseFloat(value);
            }

            // Animation settings come first. Plain images are parsed from the emitter element only
            // when parseAnimationImage returns false.
            parseAnimation(paramsElement, attributes);
            if (!parseAnimationImage(paramsElement, attributes)) {
                parseImages(emitterElement, attributes);
            }

            // Each curve is read from the whole emitter element, not just the extension block,
            // into the matching attribute curve.
            parseLKColor(emitterElement, attributes.colorParam);
            parseLKAngle(emitterElement, attributes.angleParam);
            parseLKSizeScale(emitterElement, attributes.sizeScale);
            parseLKWaveScale(emitterElement, attributes.waveScale);
            parseLKSpeedScale(emitterElement, attributes.speedScale);
            parseLKGravityScale(emitterElement, attributes.gravityScale);
            parseLKRadianScale(emitterElement, attributes.radianSpeedScale);
            parseTKSizeVariationScale(emitterElement, attributes.sizeVariationScale);
            parseTKWaveVariationScale(emitterElement, attributes.waveVariationScale);
            parseTKSpeedVariationScale(emitterElement, attributes.speedVariationScale);
            parseTKEmitInterval(emitterElement, attributes.emitIntervalParam);
            parseMaxCountScale(emitterElement, attributes.maxCountScale);
            parseTKLifeScale(emitterElement, attributes.lifeScale);
            parseTKLifeVariationScale(emitterElement, attributes.lifeVariationScale);
        }
    }

    /**
     * All three logging hooks here are empty, so log calls produce no output.
     */
    public static void logStatic(String message, Object... params) {
    }

    @Override
    public void logDebug(String message, Object... params) {
    }

    public final void logValue(String message, Object... params) {
    }
}
