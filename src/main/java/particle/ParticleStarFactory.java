/*
 * Builds and drives an emitter of star-shaped particles that is configured from XML.
 * createParticleStarFactory allocates the ten value curves of an Attributes object and fills it
 * from the first ParticleAttrib node, the ParticleAttribExt node and the keyframe nodes. It then
 * registers a new factory with the emitter. While running, onProgress rescales size, emit
 * interval, particle count and life from those curves, and emitParticle creates stars. saveTime
 * and restoreTime snapshot and restore the live particle list through particleGroups, and the
 * getter helpers read the same curves with a default supplied by the caller.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParticleStarFactory extends ParticleEmitter {
    // attributes for auxiliary tracks
    public Attributes attributes;

    /**
     * initialSize multiplied by the size-variation curve value at the last onProgress call;
     * getCurrentSize returns it.
     */
    public float currentSize;

    /**
     * Taken from attributes.sizeVariation at construction; this class does not reassign it
     * afterwards, so each onProgress scales from the same base.
     */
    public float initialSize;

    /**
     * Star-specific settings added to EmitterConfig, whose defaults stay in place when the XML
     * omits an attribute. The curve fields start as null and must be assigned before a factory is
     * constructed, as createParticleStarFactory does, because the constructor calls size() on five
     * of them.
     */
    public static class Attributes extends EmitterConfig {
        // star animation attributes
        public float radianSpeed = 0.0f;
        public float radianSpeedVariation = 0.0f;
        public boolean alignedCenter = true;
        public float size = 3.0f;
        /**
         * Besides being parsed from SizeVariation, this value seeds initialSize and currentSize in
         * the constructor.
         */
        public float sizeVariation = 200.0f;
        public boolean fullFrame = false;
        public int fullFrameStretchMode = 0;
        public boolean randomImage = false;

        public boolean attachedEmitter = false;

        public float brightTimeVariation = 0.0f;
        public long brightTime = 0;

        public float fadeTimeVariation = 0.0f;
        public long fadeTime = 0;

        public float angleVariation = 0.0f;
        public float angle = 0.0f;

        // color curve
        public ValueCurve<Integer> colorTrack = null;
        /**
         * Keyframed curves: the constructor uses the color, angle, size scale, bright time and
         * radian speed curves to decide readiness, and onProgress uses the size variation, emit
         * interval, max count, life and life variation curves.
         */
        public ValueCurve<Float> angleTrack = null;
        public ValueCurve<Float> sizeScaleTrack = null;
        public ValueCurve<Long> brightTimeTrack = null;
        public ValueCurve<Float> radianSpeedTrack = null;
        public ValueCurve<Float> sizeVariationTrack = null;
        public ValueCurve<Long> emitIntervalTrack = null;
        public ValueCurve<Float> maxCountTrack = null;
        public ValueCurve<Float> lifeScaleTrack = null;
        public ValueCurve<Float> lifeVariationScaleTrack = null;
    }

    /**
     * Passes the star shape and the shared Random to the base emitter and keeps the attributes.
     * ready becomes true when any of the color, angle, size scale, bright time or radian speed
     * curves holds a keyframe; otherwise it keeps the value the base class gave it.
     */
    public ParticleStarFactory(Attributes attributes, String tag, Random random) {
        super(tag, attributes, Particle.ShapeType.Star, random);

        this.attributes = attributes;

        // Both start from sizeVariation, not size, and onProgress rescales currentSize from that
        // value.
        this.currentSize = this.initialSize = attributes.sizeVariation;

        // whether it's ready for specific particle factory
        if (attributes.colorTrack.size() > 0)
            ready = true;
        if (attributes.angleTrack.size() > 0)
            ready = true;
        if (attributes.sizeScaleTrack.size() > 0)
            ready = true;
        if (attributes.brightTimeTrack.size() > 0)
            ready = true;
        if (attributes.radianSpeedTrack.size() > 0)
            ready = true;

        logDebug("ParticleStarFactory, emit Interval %d, particle per frame %d",
                emitInterval, emitCount);
        logDebug("    Using animation %b, source image count %d", animated, attributes.sourceImages.size());
    }

    //
    // parse ParticleAttribExt, only the first ParticleAttribExt node is used
    //
    public static void parseParticleStarAttributes(Element parent, ParticleStarFactory.Attributes attr) {
        logInfo("parseParticleStarAttributes");

        // Only item(0) is read, so any further ParticleAttribExt nodes are ignored. When there is
        // none, item(0) is null, every scalar keeps its default and parseImages is skipped.
        Element extNodeList = (Element) parent.getElementsByTagName("ParticleAttribExt").item(0);
        if (extNodeList != null) {
            String valueString = extNodeList.getAttribute("Size");
            // An empty or absent attribute leaves the default. A non-numeric value throws
            // NumberFormatException out of this method, with the fields before it already
            // assigned.
            if (!TextUtils.isEmpty(valueString))
                attr.size = Float.parseFloat(valueString);

            valueString = extNodeList.getAttribute("SizeVariation");
            if (!TextUtils.isEmpty(valueString))
                attr.sizeVariation = Float.parseFloat(valueString);

            valueString = extNodeList.getAttribute("AlignedCenter");
            if (!TextUtils.isEmpty(valueString))
                attr.alignedCenter = Integer.parseInt(valueString) != 0;

            valueString = extNodeList.getAttribute("RadianSpeed");
            if (!TextUtils.isEmpty(valueString))
                attr.radianSpeed = Float.parseFloat(valueString);

            valueString = extNodeList.getAttribute("RadianSpeedVar");
            if (!TextUtils.isEmpty(valueString))
                attr.radianSpeedVariation = Float.parseFloat(valueString);

            valueString = extNodeList.getAttribute("FullFrame");
            if (!TextUtils.isEmpty(valueString))
                attr.fullFrame = Integer.parseInt(valueString) != 0;

            valueString = extNodeList.getAttribute("FullFrameStrechMode");
            if (!TextUtils.isEmpty(valueString))
                attr.fullFrameStretchMode = Integer.parseInt(valueString);

            valueString = extNodeList.getAttribute("RandomImage");
            if (!TextUtils.isEmpty(valueString))
                attr.randomImage = Integer.parseInt(valueString) != 0;

            valueString = extNodeList.getAttribute("AttachedEmitter");
            if (!TextUtils.isEmpty(valueString))
                attr.attachedEmitter = Integer.parseInt(valueString) != 0;

            valueString = extNodeList.getAttribute("BrightTime");
            if (!TextUtils.isEmpty(valueString))
                attr.brightTime = Long.parseLong(valueString);

            valueString = extNodeList.getAttribute("BrightTimeVariation");
            if (!TextUtils.isEmpty(valueString))
                attr.brightTimeVariation = Float.parseFloat(valueString);

            valueString = extNodeList.getAttribute("FadeTime");
            if (!TextUtils.isEmpty(valueString))
                attr.fadeTime = Long.parseLong(valueString);

            valueString = extNodeList.getAttribute("FadeTimeVariation");
            if (!TextUtils.isEmpty(valueString))
                attr.fadeTimeVariation = Float.parseFloat(valueString);

            valueString = extNodeList.getAttribute("Angle");
            if (!TextUtils.isEmpty(valueString))
                attr.angle = Float.parseFloat(valueString);

            valueString = extNodeList.getAttribute("AngleVariation");
            if (!TextUtils.isEmpty(valueString))
                attr.angleVariation = Float.parseFloat(valueString);

            parseImages(parent, attr);
        }

        // The curves are filled whether or not an extension node was found, from matching nodes at
        // any depth below parent.
        parseLKColor(parent, attr.colorTrack);
        parseLKAngle(parent, attr.angleTrack);
        parseLKSizeScale(parent, attr.sizeScaleTrack);
        parseBrightTimeScales(parent, attr.brightTimeTrack);
        parseLKRadianScale(parent, attr.radianSpeedTrack);
        parseTKSizeVariationScale(parent, attr.sizeVariationTrack);
        parseTKEmitInterval(parent, attr.emitIntervalTrack);
        parseMaxCountScale(parent, attr.maxCountTrack);
        parseTKLifeScale(parent, attr.lifeScaleTrack);
        parseTKLifeVariationScale(parent, attr.lifeVariationScaleTrack);
    }

    /**
     * Each LK-BrightTimeScale node below parent, at any depth, becomes one keyframe, and a missing
     * C1 or Pos counts as 0. Sorting once after all the adds puts the keyframes in ascending
     * position order whatever the document order was.
     */
    public static void parseBrightTimeScales(Element parent, ValueCurve<Long> brightTimeTrack) {
        // each LK-BrightTimeScale node carries a value (C1) and a time position (Pos)
        NodeList trackNodes = parent.getElementsByTagName("LK-BrightTimeScale");
        for (int i = 0; i < trackNodes.getLength(); i++) {
            Element valueNode = (Element) trackNodes.item(i);
            long brightTimeScale = 0;
            float position = 0;

            String valueString = valueNode.getAttribute("C1");
            if (!TextUtils.isEmpty(valueString))
                brightTimeScale = Long.parseLong(valueString);

            valueString = valueNode.getAttribute("Pos");
            if (!TextUtils.isEmpty(valueString))
                position = Float.parseFloat(valueString);

            brightTimeTrack.addKeyframe(position, brightTimeScale);
        }

        // make sure key frames are in ascent order based on time position
        brightTimeTrack.sortKeyframes();
    }

    //
    // parse the ParticleAttrib and ParticleAttribExt nodes of the given element
    // and add the resulting factory to the emitter
    //
    public static void createParticleStarFactory(Element parent, String tag, BaseEmitter emitter) {
        logInfo("createParticleStarFactory, id %s", tag);

        ParticleStarFactory.Attributes attr = new ParticleStarFactory.Attributes();

        // All ten curves must exist before parsing, because the parse helpers add keyframes to
        // them. Construction comes last because the constructor reads the filled curves to set
        // ready.
        attr.colorTrack = ValueCurve.forType(ValueCurve.ValueType.Color);
        attr.angleTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.sizeScaleTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.brightTimeTrack = ValueCurve.forType(ValueCurve.ValueType.Long);
        attr.radianSpeedTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.sizeVariationTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.emitIntervalTrack = ValueCurve.forType(ValueCurve.ValueType.Long);
        attr.maxCountTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.lifeScaleTrack = ValueCurve.forType(ValueCurve.ValueType.Float);
        attr.lifeVariationScaleTrack = ValueCurve.forType(ValueCurve.ValueType.Float);

        // parse base attributes
        Element attribNodeList = (Element) parent.getElementsByTagName("ParticleAttrib").item(0);
        // Only the first ParticleAttrib node supplies the base emitter config.
        parseEmitterConfig(attribNodeList, attr);

        // parse extended attributes
        parseParticleStarAttributes(parent, attr);

        // create particle core emitter
        emitter.addParticle(new ParticleStarFactory(attr, tag, emitter.getRandom()));
    }

    @Override
    public void emitParticle(long baseTime, int index, final long gaptime) {
        ParticleStar newStar = null;
        // Animated stars get every source file as frames, starting at index 0. Otherwise one file
        // is picked: with 4 files and nextFloat() of 0.6 the index is (int) 2.4 = 2, and because
        // nextFloat() stays below 1 the index stays below the size. A single file takes index 0
        // without drawing from random.
        if (animated) {
            newStar = new ParticleStar(this, index, baseTime, 0, sourceFiles.size(), random);
        } else {
            int resIndex = sourceFiles.size() == 1 ? 0 : (int) (random.nextFloat() * sourceFiles.size());
            newStar = new ParticleStar(this, index, baseTime, resIndex, 1, random);
        }
        // The new star is advanced by gaptime before it joins the live list.
        newStar.update(gaptime);

        particles.add(newStar);
    }

    @Override
    public void detachResourceManager() {
        // Base cleanup runs first, then all ten curves are emptied, so later getter calls query
        // empty curves.
        super.detachResourceManager();

        // release the keyframes of all tracks
        attributes.colorTrack.clear();
        attributes.angleTrack.clear();
        attributes.sizeScaleTrack.clear();
        attributes.brightTimeTrack.clear();
        attributes.radianSpeedTrack.clear();
        attributes.sizeVariationTrack.clear();
        attributes.emitIntervalTrack.clear();
        attributes.maxCountTrack.clear();
        attributes.lifeScaleTrack.clear();
        attributes.lifeVariationScaleTrack.clear();
    }

    @Override
    public void restoreTime(final int offset) {
        // offset indexes particleGroups, where saveTime appends one snapshot per call, so offset 0
        // is the first save; an offset outside the list throws IndexOutOfBoundsException. The live
        // list is cleared and refilled with new ParticleStar objects filled through copyFrom,
        // rather than with the stored snapshot objects themselves.
        super.restoreTime(offset);

        List<Particle> tmpParticles = particleGroups.get(offset);
        particles.clear();
        int count = tmpParticles.size();
        for (int i = 0; i < count; ++i) {
            Particle p = tmpParticles.get(i);
            ParticleStar ps = new ParticleStar(this, 0, 0,
                    0, sourceFiles.size(), random);
            ps.copyFrom(p);
            particles.add(ps);
        }
    }

    @Override
    public void saveTime(final long time) {
        // Each live particle is put into a new ParticleStar through copyFrom and the list is
        // appended, so the position of a snapshot in particleGroups is the order in which saveTime
        // was called.
        super.saveTime(time);

        List<Particle> tmpParticles = new ArrayList<Particle>();
        int count = particles.size();
        for (int i = 0; i < count; ++i) {
            Particle p = particles.get(i);
            ParticleStar ps = new ParticleStar(this, 0, 0,
                    0, sourceFiles.size(), random);
            ps.copyFrom(p);
            tmpParticles.add(ps);
        }
        particleGroups.add(tmpParticles);
    }

    @Override
    public void onProgress(float progress) {
        // update emitter scale attributes
        float scale = getSizeVariationScale(progress, 1.0f);
        currentSize = initialSize * scale;

        // The current emitInterval is passed as the default value.
        emitInterval = getEmitInterval(progress, emitInterval);

        boolean resetParticle = false;

        // update max particle count
        scale = getMaxCountScale(progress, 1.0f);
        // The cast truncates: originalMaxCount 50 with scale 0.33 gives 16.5, which becomes 16.
        int tmpMaxParticleCount = (int) (originalMaxCount * scale);
        // Only an actual change sets resetParticle, so updateMaxParticleCount runs at most once
        // per call, after count, life and life variation have all been updated.
        if (tmpMaxParticleCount != maxParticleCount) {
            maxParticleCount = tmpMaxParticleCount;
            resetParticle = true;
        }

        // update particle life time
        scale = getLifeScale(progress, 1.0f);
        // For example, baseLife 1000 with scale 1.5 gives 1500; the cast to long drops any
        // fraction.
        long tmpParticleLife = (long) (baseLife * scale);
        if (tmpParticleLife != life) {
            life = tmpParticleLife;
            resetParticle = true;
        }

        // update life variation
        scale = getLifeVariationScale(progress, 1.0f);
        float tmpLifeVariation = baseLifeVariation * scale;
        // Exact float comparison, so any difference at all, however small, triggers the reset.
        if (tmpLifeVariation != lifeVariation) {
            lifeVariation = tmpLifeVariation;
            resetParticle = true;
        }

        if (resetParticle)
            updateMaxParticleCount();
    }

    @Override
    public EmitterConfig createConfig() {
        // Returns the stored attributes object itself, not a new config.
        return attributes;
    }

    //
    // helper functions
    //

    public float getSizeScale(float progress, float defaultValue) {
        // Each helper passes progress and the caller's default straight to valueAt. The log call
        // does nothing because logVerbose has an empty body.
        float result = attributes.sizeScaleTrack.valueAt(progress, defaultValue);
        logVerbose("getSizeScale(%f), return %f", progress, result);
        return result;
    }

    public float getRadianSpeedScale(float progress, float defaultValue) {
        float result = attributes.radianSpeedTrack.valueAt(progress, defaultValue);
        logVerbose("getRadianSpeedScale(%f), return %f", progress, result);
        return result;
    }

    public float getAngle(float progress, float defaultValue) {
        float result = attributes.angleTrack.valueAt(progress, defaultValue);
        logVerbose("getAngle(%f), return %f", progress, result);
        return result;
    }

    public long getBrightTime(float progress, long defaultValue) {
        long result = attributes.brightTimeTrack.valueAt(progress, defaultValue);
        logVerbose("getBrightTime(%f), return 0x%08X", progress, result);
        return result;
    }

    public int getColor(float progress, int defaultValue) {
        int result = attributes.colorTrack.valueAt(progress, defaultValue);
        logVerbose("getColor(%f), return 0x%08X", progress, result);
        return result;
    }

    public final long getEmitInterval(float progress, long defaultValue) {
        // The boxed Long is unboxed on return.
        Long result = attributes.emitIntervalTrack.valueAt(progress, defaultValue);
        logVerbose("getEmitInterval(%f), return %d", progress, result);
        return result;
    }

    public final float getMaxCountScale(float progress, float defaultValue) {
        Float result = attributes.maxCountTrack.valueAt(progress, defaultValue);
        logVerbose("getMaxCountScale(%f), return %f", progress, result);
        return result;
    }

    public final float getLifeScale(float progress, float defaultValue) {
        Float result = attributes.lifeScaleTrack.valueAt(progress, defaultValue);
        logVerbose("getLifeScale(%f), return %f", progress, result);
        return result;
    }

    public final float getLifeVariationScale(float progress, float defaultValue) {
        Float result = attributes.lifeVariationScaleTrack.valueAt(progress, defaultValue);
        logVerbose("getLifeVariationScale(%f), return %f", progress, result);
        return result;
    }

    public final float getSizeVariationScale(float progress, float defaultValue) {
        Float result = attributes.sizeVariationTrack.valueAt(progress, defaultValue);
        logVerbose("getSizeVariationScale(%f), return %f", progress, result);
        return result;
    }

    //
    // log interface
    //
    public static void logInfo(String format, Object... args) {
    }

    /**
     * All four logging methods have empty bodies, so every log call in this class does nothing,
     * although its arguments are still evaluated.
     */
    @Override
    public void logDebug(String format, Object... args) {
    }

    public final void logVerbose(String format, Object... args) {
    }

    @Override
    public void logTrace(String format, Object... args) {
    }

    //
    // query functions
    //

    public float getCurrentSize() {
        // Holds the value set by the last onProgress call, or initialSize if onProgress has not
        // run.
        return currentSize;
    }

}
