/*
 * Holds shared state and timing for particle emitters and loads them from XML. parseEmitters walks
 * every Emitter element and hands it to the subclass loader named by its Type, and readAttributes
 * fills an EmitterAttributes from the EmitterAttrib and EmitterAttribExt children, which the
 * constructor then copies into fields. Each update turns the time into a progress between 0 and 1
 * within the emitter's window, an active flag and a fade factor, then passes the time to every
 * attached ParticleEmitter. Subclasses supply per-particle positions, while this class serves
 * directions, the track position at the current progress and the fade rate. setParticleSystem must
 * precede addParticle, and release drops the particles and the engine link.
 */
package particle;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseEmitter {

    public enum EmitterType {
        Point,
        Line,
        Circle,
        Mask,
    };

    public enum RenderStyle {
        ALL_ABSOLUTE,
        ALL_RELATIVE,
    }

    /**
     * Parsed settings for one emitter; anything the XML leaves unset keeps these defaults. Angles
     * and ranges are in degrees, as directionFromAngle converts them with toRadians, and times
     * share the units of update's time argument.
     */
    public static class EmitterAttributes {
        public float emitAngle = 0.0f;
        public float emitRange = 0.0f;

        public float emitAngleZ = 0.0f;
        public float emitRangeZ = 0.0f;

        public long beginTime = 0;
        public long duration = 0;

        public float beginProgress = 0.0f;
        public float endProgress = 1.0f;

        public float fadeInEnd  = 0.2f;
        public float fadeOutStart = 0.8f;

        public boolean visible = true;
        /**
         * Stays null unless RenderStyleMode is 0 or 1; the constructor copies it as is, and in
         * update a null style behaves like ALL_ABSOLUTE.
         */
        public RenderStyle renderStyle;

        public Position position = new Position(0.5f, 0.5f, 0.0f);
        public ArrayList<PositionTrack.Keyframe> keyframes;

        public boolean sequential = false;
        /**
         * Also sets how many evenly spaced directions sequential emission cycles through.
         */
        public int segment = 10; // count of uniform sampling points
    }

    public BaseEmitter(String name, EmitterType type,
            EmitterAttributes attribute, Random random) {

        this.name = name;
        this.type = type;

        renderStyle = attribute.renderStyle;

        startTime = attribute.beginTime;
        lifeTime = attribute.duration;
        progress = 0.0f;

        // The emitter's beginProgress and endProgress fields hold the fade bounds fadeInEnd and
        // fadeOutStart; the attribute's own beginProgress and endProgress are read separately in
        // update to place the time window.
        beginProgress = attribute.fadeInEnd;
        endProgress = attribute.fadeOutStart;

        // Out-of-range bounds fall back to 0 and 1, which switch the fade-in and fade-out off in
        // update.
        if (beginProgress < 0.f || beginProgress > 1.0f) {
            beginProgress = 0.0f;
        }

        if (endProgress < 0.f || endProgress > 1.0f) {
            endProgress = 1.0f;
        }

        segmentCount = attribute.segment;

        positionTrack = new PositionTrack(attribute.position, attribute.keyframes);

        emitAngle = attribute.emitAngle;
        emitRange = attribute.emitRange;
        sequential = attribute.sequential;

        this.random = random;
        particles = new ArrayList<ParticleEmitter>();
        particles.clear();
    }

    /**
     * Reads only the first EmitterAttrib and the first EmitterAttribExt descendant; a missing or
     * empty attribute keeps the field's previous value, while a malformed number throws
     * NumberFormatException. Position keyframes are parsed from e in every case, even when both
     * elements are absent.
     */
    public static void readAttributes(Element e, EmitterAttributes attribute) {

        if (e == null || attribute == null) {
            return;
        }

        NodeList eAttributes = e.getElementsByTagName("EmitterAttrib");
        Element eAttrib = (Element) eAttributes.item(0);

        if (eAttrib != null) {

            String duration = eAttrib.getAttribute("Duration");

            if (!TextUtils.isEmpty(duration)) {
                attribute.duration = Long.parseLong(duration);
            }

            String beginTime = eAttrib.getAttribute("BeginTime");

            if (!TextUtils.isEmpty(beginTime)) {
                attribute.beginTime = Long.parseLong(beginTime);
            }

            String position = eAttrib.getAttribute("PosX");

            if (!TextUtils.isEmpty(position)) {
                attribute.position.posX = Float.parseFloat(position);
            }

            position = eAttrib.getAttribute("PosY");

            if (!TextUtils.isEmpty(position)) {
                attribute.position.posY = Float.parseFloat(position);
            }

            position = eAttrib.getAttribute("PosZ");

            if (!TextUtils.isEmpty(position)) {
                attribute.position.posZ = Float.parseFloat(position);
            }

            String emitAngle = eAttrib.getAttribute("EmitAngle");

            if (!TextUtils.isEmpty(emitAngle)) {
                attribute.emitAngle = Float.parseFloat(emitAngle);
            }

            String emitRange = eAttrib.getAttribute("EmitRange");

            if (!TextUtils.isEmpty(emitRange)) {
                attribute.emitRange = Float.parseFloat(emitRange);
            }

            emitAngle = eAttrib.getAttribute("EmitAngleZ");

            if (!TextUtils.isEmpty(emitAngle)) {
                attribute.emitAngleZ = Float.parseFloat(emitAngle);
            }

            emitRange = eAttrib.getAttribute("EmitRangeZ");

            if (!TextUtils.isEmpty(emitRange)) {
                attribute.emitRangeZ = Float.parseFloat(emitRange);
            }

            String progressBegin = eAttrib.getAttribute("BeginProgress");

            if (!TextUtils.isEmpty(progressBegin)) {
                attribute.beginProgress = Float.parseFloat(progressBegin);
            }

            String progressEnd = eAttrib.getAttribute("EndProgress");

            if (!TextUtils.isEmpty(progressEnd)) {
                attribute.endProgress = Float.parseFloat(progressEnd);
            }

            progressBegin = eAttrib.getAttribute("FadeInEnd");

            if (!TextUtils.isEmpty(progressBegin)) {
                attribute.fadeInEnd = Float.parseFloat(progressBegin);
            }

            progressEnd = eAttrib.getAttribute("FadeOutStart");

            if (!TextUtils.isEmpty(progressEnd)) {
                attribute.fadeOutStart = Float.parseFloat(progressEnd);
            }

            String visible = eAttrib.getAttribute("Visible");

            if (!TextUtils.isEmpty(visible)) {
                attribute.visible = Integer.parseInt(visible) != 0 ? true : false;
            }

            String renderStyle = eAttrib.getAttribute("RenderStyleMode");

            if (!TextUtils.isEmpty(renderStyle)) {

                int i = Integer.parseInt(renderStyle);

                // Values other than 0 and 1 leave renderStyle unchanged.
                switch (i) {
                case 0:
                    attribute.renderStyle = RenderStyle.ALL_ABSOLUTE;
                    break;
                case 1:
                    attribute.renderStyle = RenderStyle.ALL_RELATIVE;
                    break;
                }
            }
        }

        NodeList eAttributesExt = e.getElementsByTagName("EmitterAttribExt");
        Element eAttribExt = (Element) eAttributesExt.item(0);

        if (eAttribExt != null) {

            String segment = eAttribExt.getAttribute("Segment");

            if (!TextUtils.isEmpty(segment)) {
                attribute.segment = Integer.parseInt(segment);
            }

            String sequential = eAttribExt.getAttribute("IsSequential");

            if (!TextUtils.isEmpty(sequential)) {
                attribute.sequential = Integer.parseInt(sequential) != 0 ? true : false;
            }
        }

        attribute.keyframes = PositionTrack.parsePositionKeyframes(e);
    }

    /**
     * Emitters with an unrecognized Type are logged and skipped; each loader gets the element, its
     * ID as the name, and the engine.
     */
    public static void parseEmitters(Element dataElement, ParticleEngine system) {

        NodeList emitters = dataElement.getElementsByTagName("Emitter");

        for (int i = 0; i < emitters.getLength(); i++) {

            Element e = (Element) emitters.item(i);

            String name = e.getAttribute("ID"); // tag "ID", but for particle just a name
            String emitterType = e.getAttribute("Type");

            if (emitterType.equalsIgnoreCase("Point")) {
                PointEmitter.load(e, name, system);
            } else if (emitterType.equalsIgnoreCase("Line")) {
                LineEmitter.load(e, name, system);
            } else if (emitterType.equalsIgnoreCase("Circle")) {
                CircleEmitter.parseCircleEmitter(e, name, system);
            } else if (emitterType.equalsIgnoreCase("Mask")) {
                MaskEmitter.load(e, name, system);
            } else {
                Log.e("Emitter", "parseEmitters, Unknown emitter type");
            }
        }
    }

    public abstract void log(String format, Object... args);

    public abstract EmitterAttributes getAttributes();

    /**
     * Links the particle to this emitter, keeps it for update and release, and registers it with
     * the engine, so particleSystem must already be set.
     */
    public void addParticle(ParticleEmitter particle) {
        particle.setEmitter(this);
        particles.add(particle);
        particleSystem.addFactory(particle);
    }

    public boolean isActive() {
        return this.active;
    }

    public void onStart() {
        // Do nothing
    }

    public void onStop() {
        // Do nothing
    }

    /**
     * Undoes addParticle for every particle and clears the position keyframes; afterwards
     * particleSystem is null, so setParticleSystem is needed before addParticle is used again.
     */
    public void release() {

        int particleCount = particles.size();

        for (int i = 0; i < particleCount; i++) {

            ParticleEmitter p = particles.get(i);

            particleSystem.removeFactory(p);
            p.detachResourceManager();
        }

        // ensure init from scratch
        particles.clear();

        getAttributes().keyframes.clear();

        particleSystem = null;
    }

    public void resetParticles() {

        int particleCount = particles.size();

        for (int i = 0; i < particleCount; i++) {

            ParticleEmitter p = particles.get(i);
            p.onInit();
        }
    }

    public void finishParticles() {

        int particleCount = particles.size();

        for (int i = 0; i < particleCount; i++) {

            ParticleEmitter p = particles.get(i);

            p.reset();
        }
    }

    /**
     * Float division, so a height of 0 gives an infinite or NaN ratio rather than an exception;
     * aspectRatio is 0 until this runs.
     */
    public void setSize(int width, int height) {
        aspectRatio = (float) width / height;
    }

    public void setParticleSystem(ParticleEngine system) {
        particleSystem = system;
    }

    /**
     * Until lifeTime is positive, a relative-style emitter derives its window from the engine's
     * current time: a player time of 10000 with beginProgress 0.2 and endProgress 0.9 gives a
     * start of 2000 and a life of 9000 - 2000 = 7000. This recomputation repeats on every call
     * while lifeTime stays non-positive, for example while the player time is still 0.
     */
    public void update(long time) {

        if (lifeTime <= 0 && RenderStyle.ALL_RELATIVE == renderStyle) {

            long playerTime = particleSystem.getCurrentTime();
            EmitterAttributes attributes = getAttributes();

            startTime = (long)(playerTime * attributes.beginProgress);
            lifeTime = (long)(playerTime * attributes.endProgress) - startTime;

            log("update, update start time as %d, life as %d",
                    startTime, lifeTime);
        }

        // ensure progress be 0 and 1 on reaching bound
        long diffTime = time - startTime;

        // Inside the window progress is the elapsed fraction, so time 3400 in the window starting
        // at 2000 and lasting 7000 gives 1400/7000 = 0.2; before the window progress is 0 and
        // after it 1, both inactive. With no positive lifetime the emitter is always active at
        // progress 0.
        if (lifeTime > 0) {

            if (diffTime >= 0 && diffTime <= lifeTime) {
                progress = (float) diffTime / lifeTime;
                active = true;
            } else if (diffTime < 0) {
                progress = 0.0f;
                active = false;
            } else {
                progress = 1.0f;
                active = false;
            }

        } else {
            progress = 0.0f;
            active = true;
        }

        // In relative style the fade ramps up to fadeInEnd and down after fadeOutStart: with
        // bounds 0.2 and 0.8, progress 0.1 gives 0.1/0.2 = 0.5 and progress 0.9 gives 0.1/0.2 =
        // 0.5. The bound checks skip a ramp whose bound is 0 or 1, which also avoids dividing by
        // zero.
        if (RenderStyle.ALL_RELATIVE == renderStyle) { // make sense only for relative render style

            if (progress <= beginProgress && beginProgress > 0.f) {
                fadeRate = progress / beginProgress;
            } else if (progress >= endProgress && endProgress < 1.f) {
                fadeRate = (1.f - progress) / (1.f - endProgress);
            } else {
                fadeRate = 1.f;
            }

        } else {
            fadeRate = 1.f;
        }

        log("update at %d, progress %f (%d, %d), fade rate %f (%f, %f), active %b",
                time,
                progress,
                startTime,
                lifeTime,
                fadeRate,
                beginProgress, endProgress,
                active);

        // Particles are updated only after progress, active and fadeRate have been set for this
        // time.
        int particleCount = particles.size();

        for (int i = 0; i < particleCount; i++) {

            ParticleEmitter p = particles.get(i);
            p.update(time);
        }
    }

    /**
     * Sequential mode steps through segmentCount evenly spaced angles from emitAngle up to just
     * under emitAngle + 2*emitRange: with emitAngle 0, emitRange 90 and 4 segments, counts 0 to 3
     * give 0, 45, 90 and 135 degrees, then repeat. segmentCount must be positive there, since the
     * modulo throws on 0. Random mode picks uniformly within emitAngle plus or minus emitRange.
     * The y axis is then scaled by aspectRatio.
     */
    public Vector3 computeDirection(int emitCount) {

        float angle;

        if (sequential) {
            angle = emitAngle + (2f * emitRange * ((float)(emitCount % segmentCount) / segmentCount)); // uniform sample
        } else {
            angle = emitAngle + emitRange * (random.nextFloat() - 0.5f) * 2.0f;
        }

        Vector3 direction = directionFromAngle(angle);

        direction.scaleAxes(1.0f, aspectRatio, 1.0f);

        return direction;
    }

    /**
     * An angle of 0 gives x 0 and y -1, and 90 gives x 1 and y 0; z copies y before the vector is
     * normalized.
     */
    public static Vector3 directionFromAngle(float angle) {

        float x = (float) Math.sin(Math.toRadians(angle));
        float y = (float) -Math.cos(Math.toRadians(angle));
        float z = y;
        Vector3 direction = new Vector3(x, y, z);

        direction.normalize();

        return direction;
    }

    /**
     * Depends on progress, so it reflects the most recent update call.
     */
    public Position currentPosition() {
        return positionTrack.getCurrentPosition(progress);
    }

    public Random getRandom() {
        return random;
    }

    public float getFadeRate() {
        return fadeRate;
    }

    public abstract Position getParticlePosition(int particleIndex);

    public String name;
    public EmitterType type;

    public ParticleEngine particleSystem = null;

    public ArrayList<ParticleEmitter> particles;

    public long startTime;
    public long lifeTime;
    public float progress;

    public float aspectRatio;
    public boolean active;

    /**
     * Fade-in end and fade-out start, on the 0 to 1 progress scale.
     */
    public float beginProgress;
    public float endProgress;

    /**
     * Multiplier set by update: 1 outside the fade ramps and for any style other than
     * ALL_RELATIVE.
     */
    public float fadeRate;

    public RenderStyle renderStyle = RenderStyle.ALL_RELATIVE;

    public PositionTrack positionTrack;

    public float emitAngle;
    public float emitRange;
    public boolean sequential;
    public int segmentCount;

    public Random random;
}
