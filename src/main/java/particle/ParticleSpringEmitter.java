/*
 * Builds and runs a spring-shaped particle emitter configured from an XML element. create() gives
 * a SpringAttributes object empty value curves. It fills the common emitter fields from the
 * ParticleAttrib element and the spring fields, images and curves from ParticleAttribExt, then
 * hands the new emitter to the given BaseEmitter. At runtime onProgress evaluates the curves at
 * the current progress to rescale size, emit interval, spring distance variation, max count and
 * life, while emitParticle adds SpringParticle instances to the live list. saveTime and
 * restoreTime keep snapshots of that list in particleGroups as copied particles and rebuild the
 * list from them.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;

public class ParticleSpringEmitter extends ParticleEmitter
{
    /**
     * Spring settings parsed from XML, with field initializers as defaults when an attribute is
     * absent, plus ten progress-keyed curves. The curves start null; the emitter constructor calls
     * size() on each, so all of them must be assigned first, as create does.
     */
    public static class SpringAttributes extends EmitterConfig {

        public float distance = 0.35f;
        // current variation, rescaled from baseDistanceVariation by the spring distance curve
        public float distanceVariation = 0f;
        /**
         * Holds the parsed DistanceVariation unchanged so onProgress can recompute
         * distanceVariation from it on every call instead of compounding the scale.
         */
        public float baseDistanceVariation =0f;

        public float speed = 75f;

        public float speedVariation =0f;

        public float acceleration = 9f;
        public float accelerationVariation =0f;

        public float size = 10f;
        public float sizeVariation = 0f;

        public float bounce = 0.4f;

        public float radianSpeed = 0f;
        public float radianSpeedVariation = 0f;

        /**
         * Parsed as an integer where any nonzero value means true; the constructor also copies it
         * into mipmapEnabled.
         */
        public boolean additiveAlpha = false;

        public boolean alignedCenter = true;

        public float fadeInEnd = 0.2f;
        public float fadeOutStart = 0.8f;

        public float angle = 0f;

        /**
         * Each curve is read with valueAt(progress, default) through the getters below; create
         * replaces these nulls with empty curves of the matching value type.
         */
        public ValueCurve<Integer> colorTrack = null;
        public ValueCurve<Float> angleTrack = null;
        public ValueCurve<Float> sizeTrack = null;
        public ValueCurve<Float> sizeVariationTrack = null;
        public ValueCurve<Long> emitIntervalTrack = null;
        public ValueCurve<Float> maxCountScaleTrack = null;
        public ValueCurve<Float> lifeScaleTrack = null;
        public ValueCurve<Float> lifeVariationScaleTrack = null;
        public ValueCurve<Float> alphaTrack = null;
        public ValueCurve<Float> springDistanceTrack = null;
    }

    /**
     * The same object is returned by createConfig, so particles reading the config see runtime
     * changes such as the rescaled distanceVariation.
     */
    public SpringAttributes attributes;

    /**
     * Taken from sizeVariation in the constructor; onProgress sets currentSize to this times the
     * size variation curve value.
     */
    public float initialSize;
    // scaled by the size variation curve as progress changes
    public float currentSize;

    /**
     * The superclass receives att before the attributes field is set. ready is set to true when
     * any of the ten curves holds at least one key; otherwise it keeps whatever value the
     * superclass left.
     */
    public ParticleSpringEmitter(SpringAttributes att, String id, Random rand) {
        super(id, att, Particle.ShapeType.Spring, rand);

        attributes = att;
        mipmapEnabled = attributes.additiveAlpha;
        initialSize = attributes.sizeVariation;
        this.currentSize = initialSize;

        if (attributes.colorTrack.size() > 0 ) {
            ready = true;
        }

        if (attributes.angleTrack.size() > 0) {
            ready = true;
        }

        if (attributes.sizeTrack.size() > 0) {
            ready = true;
        }

        if (attributes.alphaTrack.size() > 0) {
            ready = true;
        }

        if (attributes.sizeVariationTrack.size() > 0) {
            ready = true;
        }

        if (attributes.emitIntervalTrack.size() > 0) {
            ready = true;
        }

        if (attributes.maxCountScaleTrack.size() > 0) {
            ready = true;
        }

        if (attributes.lifeScaleTrack.size() > 0) {
            ready = true;
        }

        if (attributes.lifeVariationScaleTrack.size() > 0) {
            ready = true;
        }

        if (attributes.springDistanceTrack.size() > 0) {
            ready = true;
        }

        logDebug("ParticleSpringFactory, emit Interval %d, particle per frame %d", emitInterval, emitCount);
        logDebug("    Using animation %b, source image count %d", animated, attributes.sourceImages.size());
    }

    /**
     * Curves must exist before parsing because parseAttributes fills them in place. The common
     * config is parsed before the spring extension. The emitter takes the BaseEmitter's Random, so
     * particles draw from that shared source.
     */
    public static void create(Element config, String id, BaseEmitter emitter) {
        logStatic("createParticleSpringFactory, id %s", id);

        SpringAttributes attr = new SpringAttributes();
        attr.colorTrack = ValueCurve.forType(ValueCurve.ValueType.Color);
        attr.angleTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.sizeTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.alphaTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.sizeVariationTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.emitIntervalTrack = ValueCurve.forType(ValueCurve.ValueType.Long);
        attr.maxCountScaleTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.lifeScaleTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.lifeVariationScaleTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.springDistanceTrack = ValueCurve.forType(ValueCurve.ValueType.Float);

        // getElementsByTagName searches all descendants in document order, so this is the first
        // ParticleAttrib anywhere under config; item(0) is null when there is none.
        Element item = (Element)config.getElementsByTagName("ParticleAttrib").item(0);
        parseEmitterConfig(item, attr);

        parseAttributes(config, attr);

        emitter.addParticle(new ParticleSpringEmitter(attr, id, emitter.getRandom()));
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so each absent or empty
     * value keeps its default. Malformed numbers make Float.parseFloat or Integer.parseInt throw
     * NumberFormatException, which stops parsing midway. Without a ParticleAttribExt element,
     * nothing is read, including images and curve keys.
     */
    public static void parseAttributes(Element config, SpringAttributes attr) {
        logStatic("parseParticleSpringAttributes");

        Element attribute = (Element)config.getElementsByTagName("ParticleAttribExt").item(0);

        if (null != attribute) {
            String valueString = attribute.getAttribute("Bounce");
            if (!TextUtils.isEmpty(valueString)) {
                attr.bounce = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("Size");
            if (!TextUtils.isEmpty(valueString)) {
                attr.size = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("SizeVariation");
            if (!TextUtils.isEmpty(valueString)) {
                attr.sizeVariation = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("Distance");
            if (!TextUtils.isEmpty(valueString)) {
                attr.distance = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("DistanceVariation");
            if (!TextUtils.isEmpty(valueString)) {
                // Both fields get the parsed value so the first onProgress rescale starts from it;
                // for example 20 with a curve value of 0.5 gives a distanceVariation of 10.
                attr.distanceVariation =attr.baseDistanceVariation=Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("Speed");
            if (!TextUtils.isEmpty(valueString)) {
                attr.speed = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("SpeedVariation");
            if (!TextUtils.isEmpty(valueString)) {
                attr.speedVariation = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("Acceleration");
            if (!TextUtils.isEmpty(valueString)) {
                attr.acceleration = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("AccelerationVariation");
            if (!TextUtils.isEmpty(valueString)) {
                attr.accelerationVariation = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("AdditiveAlpha");
            if (!TextUtils.isEmpty(valueString)) {
                // Only integers are accepted: "2" yields true, "0" yields false, and text such as
                // "true" throws.
                attr.additiveAlpha = Integer.parseInt(valueString) == 0? false: true;
            }

            valueString = attribute.getAttribute("AlignedCenter");
            if (!TextUtils.isEmpty(valueString)) {
                attr.alignedCenter = Integer.parseInt(valueString) == 0? false: true;
            }

            valueString = attribute.getAttribute("RadianSpeed");
            if (!TextUtils.isEmpty(valueString)) {
                attr.radianSpeed = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("RadianSpeedVar");
            if (!TextUtils.isEmpty(valueString)) {
                attr.radianSpeedVariation = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("FadeInEnd");
            if (!TextUtils.isEmpty(valueString)) {
                attr.fadeInEnd = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("FadeOutStart");
            if (!TextUtils.isEmpty(valueString)) {
                attr.fadeOutStart = Float.parseFloat(valueString);
            }

            valueString = attribute.getAttribute("Angle");
            if (!TextUtils.isEmpty(valueString)) {
                attr.angle = Float.parseFloat(valueString);
            }

            // Static images are read from config only when parseAnimationImage reports false for
            // this element.
            parseAnimation(attribute, attr);
            if (!parseAnimationImage(attribute, attr)) {
                parseImages(config, attr);
            }

            // Curve keys are looked up under the whole config element, not just under
            // ParticleAttribExt.
            parseLKColor(config, attr.colorTrack);
            parseLKAngle(config, attr.angleTrack);
            parseLKSizeScale(config, attr.sizeTrack);

            parseTKSizeScale(config, attr.alphaTrack);
            parseTKSpringDistanceScale(config, attr.springDistanceTrack);
            parseTKSizeVariationScale(config, attr.sizeVariationTrack);
            parseTKEmitInterval(config, attr.emitIntervalTrack);
            parseMaxCountScale(config, attr.maxCountScaleTrack);
            parseTKLifeScale(config, attr.lifeScaleTrack);
            parseTKLifeVariationScale(config, attr.lifeVariationScaleTrack);

        }
    }

    /**
     * Empties all ten curves after the superclass detaches, but leaves the ready flag unchanged.
     */
    @Override
    public void detachResourceManager() {
        super.detachResourceManager();

        attributes.colorTrack.clear();
        attributes.angleTrack.clear();
        attributes.sizeTrack.clear();
        attributes.alphaTrack.clear();
        attributes.sizeVariationTrack.clear();
        attributes.emitIntervalTrack.clear();
        attributes.maxCountScaleTrack.clear();
        attributes.lifeScaleTrack.clear();
        attributes.lifeVariationScaleTrack.clear();
        attributes.springDistanceTrack.clear();
    }

    /**
     * Rebuilds the live list from fresh copies of snapshot index, so the stored group stays intact
     * and can be restored again. An index outside particleGroups makes List.get throw
     * IndexOutOfBoundsException.
     */
    @Override
    public void restoreTime(int index) {
        super.restoreTime(index);

        List<Particle> group = particleGroups.get(index);
        particles.clear();

        Particle source = null;
        SpringParticle par = null;
        int size = group.size();
        for (int i=0; i<size; i++) {
            source = group.get(i);
            // The constructor arguments only give a valid object; copyFrom then copies the saved
            // particle's state into it.
            par = new SpringParticle(this, 0, 0, 0, sourceFiles.size(), random);
            par.copyFrom(source);
            particles.add(par);
        }
    }

    /**
     * Each call appends one group of copies to the end of particleGroups. The copies no longer
     * share state with the live particles that keep updating.
     */
    @Override
    public void saveTime(long timeInMillis) {
        super.saveTime(timeInMillis);

        List<Particle> group = new ArrayList<Particle>();

        Particle source = null;
        SpringParticle par = null;
        int size = particles.size();
        for (int i=0; i<size; i++) {
            source = particles.get(i);
            par = new SpringParticle(this, 0, 0, 0, sourceFiles.size(), random);
            par.copyFrom(source);
            group.add(par);
        }

        particleGroups.add(group);
    }

    /**
     * Animated emitters pass every source file as the frame count starting at frame 0. Otherwise
     * one image is picked at random and the frame count is 1.
     */
    @Override
    public void emitParticle(long timeInMillis, int templateIndex, long originTime) {
        Particle particle = null;

        if (animated) {
            particle = new SpringParticle(this, templateIndex, timeInMillis, 0, sourceFiles.size(), random);

        } else {
            // nextFloat is below 1, so the index stays below the size; for example 4 files and 0.6
            // give (int)2.4 = 2. With exactly one file no random number is drawn, which leaves the
            // shared Random sequence unchanged.
            int index = 1 == sourceFiles.size() ? 0 : (int)(random.nextFloat() * sourceFiles.size());
            particle = new SpringParticle(this, templateIndex, timeInMillis, index, 1, random);
        }

        // The particle is brought up to originTime before it joins the list, so it can start
        // partway through its life.
        particle.update(originTime);
        particles.add(particle);
    }

    /**
     * Most curves are read with a default of 1, so an empty curve leaves the base values
     * unchanged. The emit interval uses the current interval as its default.
     * updateMaxParticleCount runs at most once, and only when the max count, life or life
     * variation actually changed.
     */
    @Override
    public void onProgress(float progress) {
        float value = getSizeVariationScale(progress, 1f);
        currentSize = initialSize * value;

        emitInterval = getEmitInterval(progress, emitInterval);

        value = getSpringDistanceScale(progress, 1f);
        // Always recomputed from the base value, so repeated calls at the same progress give the
        // same result.
        attributes.distanceVariation= attributes.baseDistanceVariation*value;

        boolean needUpdate = false;
        value = getMaxCountScale(progress, 1f);
        // The product is truncated: 50 × 0.33 = 16.5 gives 16. If maxParticleCount is already 16,
        // no update is triggered.
        if ((int)(originalMaxCount * value) != maxParticleCount) {
            maxParticleCount = (int)(originalMaxCount * value);
            needUpdate = true;
        }

        value = getLifeScale(progress, 1f);
        if ((long)(baseLife * value) != life) {
            life = (long)(baseLife * value);
            needUpdate = true;
        }

        value = getLifeVariationScale(progress, 1f);
        // The comparison is exact floating-point equality, so any difference in the product counts
        // as a change.
        if (value * baseLifeVariation != lifeVariation) {
            lifeVariation = value * baseLifeVariation;
            needUpdate = true;
        }

        if (needUpdate) {
            updateMaxParticleCount();
        }
    }

    /**
     * Like the other get* methods here, it evaluates one curve at the given progress and passes
     * the default through to valueAt; the logValue call does nothing.
     */
    public float getAngle(float value, float defaultValue) {
        float ret = this.attributes.angleTrack.valueAt(value, defaultValue);
        logValue("getAngle(%f), return %f", value, ret);

        return ret;
    }

    public int getColor(float value, int defaultValue) {
        int ret = this.attributes.colorTrack.valueAt(value, defaultValue);
        logValue("getColor(%f), return 0x%08X", value, ret);

        return ret;
    }

    public final long getEmitInterval(float value, long defaultValue) {
        long ret = this.attributes.emitIntervalTrack.valueAt(value, defaultValue);
        logValue("getEmitInterval(%f), return %d", value, ret);

        return ret;
    }

    public final float getLifeScale(float value, float defaultValue) {
        float ret = this.attributes.lifeScaleTrack.valueAt(value, defaultValue);
        logValue("getLifeScale(%f), return %f", value, ret);

        return ret;
    }

    public final float getLifeVariationScale(float value, float defaultValue) {
        float ret = this.attributes.lifeVariationScaleTrack.valueAt(value, defaultValue);
        logValue("getLifeVariationScale(%f), return %f", value, ret);

        return ret;
    }

    public final float getMaxCountScale(float value, float defaultValue) {
        float ret = this.attributes.maxCountScaleTrack.valueAt(value, defaultValue);
        logValue("getMaxCountScale(%f), return %f", value, ret);

        return ret;
    }

    /**
     * Returns the live attributes object rather than a copy.
     */
    @Override
    public EmitterConfig createConfig() { return this.attributes; }


    public float getSizeScale(float value, float defaultValue) {
        float ret = this.attributes.sizeTrack.valueAt(value, defaultValue);
        logValue("getSizeScale(%f), return %f", value, ret);

        return ret;
    }


    public float getCurrentSize() { return currentSize; }

    public final float getSizeVariationScale(float value, float defaultValue) {
        float ret = this.attributes.sizeVariationTrack.valueAt(value, defaultValue);
        logValue("getSizeVariationScale(%f), return %f", value, ret);

        return ret;
    }

    public float getSpeedVariation() {return this.attributes.speedVariation;}

    public float getSpringDistanceScale(float value, float defaultValue) {
        float ret = this.attributes.springDistanceTrack.valueAt(value, defaultValue);
        logValue("getSpringDistanceScale(%f), return %f", value, ret);

        return ret;
    }

    /**
     * These logging hooks have empty bodies, so their format arguments are evaluated but nothing
     * is written.
     */
    public static void logStatic(String format, Object... param) {
    }

    @Override
    public void logDebug(String format, Object... param) {
    }

    public final void logValue(String format, Object... param) {
    }

    @Override
    public void logTrace(String format, Object... param) {
    }

}
