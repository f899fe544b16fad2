/*
 * Creates and snapshots rectangle particles. createFromElement reads the ParticleAttrib element
 * through parseEmitterConfig and the optional ParticleAttribExt element into one
 * RectangleAttributes, then registers a new factory with the controller; particles later read that
 * same object through createConfig. emitParticle builds each particle, advances it to the current
 * time and adds it to the live list, while saveTime and restoreTime deep-copy that list to and
 * from a list of snapshots.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;

public class ParticleRectangleFactory extends ParticleEmitter {
    private RectangleAttributes attributes;

    public ParticleRectangleFactory(RectangleAttributes attributes, String name, Random random) {
        super(name, attributes, Particle.ShapeType.Star, random);

        this.attributes = attributes;
        // Mipmapping follows the additive alpha flag.
        mipmapEnabled = attributes.additiveAlpha;
        logDebug("ParticleRectangleFactory, emit Interval %d, particle per frame %d", emitInterval, emitCount);
    }

    @Override
    public void logTrace(String format, Object... args) {
    }

    @Override
    public void logDebug(String format, Object... args) {
    }

    private static void logInfo(String format, Object... args) {
    }

    /**
     * Defaults give a 1 by 1 rectangle, which particles scale to 100 by 100, and a quad covering
     * the unit square.
     */
    public static class RectangleAttributes extends EmitterConfig {
        public boolean alignedCenter;
        public boolean additiveAlpha;
        public float rectangleWidth;
        public float rectangleHeight;
        public float angle;
        public float quadX, quadY, quadX2, quadY2;
        public boolean xInverse, yInverse, xySwitch;

        public RectangleAttributes() {
            alignedCenter = true;
            additiveAlpha = false;
            rectangleWidth = 1.0f;
            rectangleHeight = 1.0f;
            angle = 0.0f;
            quadX = 0.0f;
            quadY = 0.0f;
            quadX2 = 1.0f;
            quadY2 = 1.0f;
            xInverse = false;
            yInverse = false;
            xySwitch = false;
        }
    }

    public static void createFromElement(Element fxElement, String contextFolder, BaseEmitter controller) {
        logInfo("createParticleRectangleFactory, id %s", contextFolder);

        RectangleAttributes attributes = new RectangleAttributes();

        // Only the first ParticleAttrib element is read.
        Element element = (Element) fxElement.getElementsByTagName("ParticleAttrib").item(0);
        parseEmitterConfig(element, attributes);
        // Parsed after the base config, so values set here replace any the base parser set on the
        // same fields.
        parseAttributes(fxElement, attributes);
        controller.addParticle(new ParticleRectangleFactory(attributes, contextFolder, controller.getRandom()));
    }

    @Override
    public void restoreTime(int index) {
        super.restoreTime(index);

        // Particles are copied out rather than referenced, so the snapshot stays unchanged for
        // later restores of the same index.
        List<Particle> snapshot = particleGroups.get(index);
        particles.clear();
        int particleCount = snapshot.size();
        for (int i = 0; i < particleCount; i++) {
            Particle particle = snapshot.get(i);
            // copyFrom gives the new particle the saved particle's state.
            ParticleRectangle copy = new ParticleRectangle(this, 0, 0, 0, sourceFiles.size(), random);
            copy.copyFrom(particle);
            particles.add(copy);
        }
    }

    @Override
    public void saveTime(long timeStamp) {
        super.saveTime(timeStamp);

        // Each call appends one copied list, so snapshot positions follow the order of saveTime
        // calls, which is the index restoreTime later receives.
        List<Particle> snapshot = new ArrayList<Particle>();
        int particleCount = particles.size();
        for (int i = 0; i < particleCount; i++) {
            Particle particle = particles.get(i);
            ParticleRectangle copy = new ParticleRectangle(this, 0, 0, 0, sourceFiles.size(), random);
            copy.copyFrom(particle);
            snapshot.add(copy);
        }
        particleGroups.add(snapshot);
    }

    @Override
    public void onProgress(float progress) {
    }

    @Override
    public void emitParticle(long emitTime, int templateIndex, long currentTime) {
        Particle particle = null;
        // Animated particles start at frame 0 across all source files; others get a single frame,
        // picked at random when there are several. Example: 4 files and nextFloat 0.6 give (int)
        // 2.4 = 2.
        if (animated) {
            particle = new ParticleRectangle(this, templateIndex, emitTime, 0, sourceFiles.size(), random);
        } else {
            int firstFrame = sourceFiles.size() == 1 ? 0 : (int) (random.nextFloat() * sourceFiles.size());
            particle = new ParticleRectangle(this, templateIndex, emitTime, firstFrame, 1, random);
        }
        // Brings the new particle up to the current time before it joins the live list.
        particle.update(currentTime);
        particles.add(particle);
    }

    @Override
    public EmitterConfig createConfig() {
        return attributes;
    }

    private static void parseAttributes(Element fxElement, RectangleAttributes attributes) {
        logInfo("parseParticleRectangleAttributes");

        Element element = (Element) fxElement.getElementsByTagName("ParticleAttribExt").item(0);
        // Without ParticleAttribExt every default stays.
        if (element == null) {
            return;
        }

        String fv;

        // Empty attributes keep defaults; flags are integers where nonzero means true, and a
        // malformed number throws NumberFormatException out through createFromElement.
        fv = element.getAttribute("AlignedCenter");
        if (!TextUtils.isEmpty(fv)) attributes.alignedCenter = Integer.parseInt(fv) != 0;

        fv = element.getAttribute("AdditiveAlpha");
        if (!TextUtils.isEmpty(fv)) attributes.additiveAlpha = Integer.parseInt(fv) != 0;

        fv = element.getAttribute("RectangleWidth");
        if (!TextUtils.isEmpty(fv)) attributes.rectangleWidth = Float.parseFloat(fv);

        fv = element.getAttribute("RectangleHeight");
        if (!TextUtils.isEmpty(fv)) attributes.rectangleHeight = Float.parseFloat(fv);

        fv = element.getAttribute("Angle");
        if (!TextUtils.isEmpty(fv)) attributes.angle = Float.parseFloat(fv);

        fv = element.getAttribute("QuadX");
        if (!TextUtils.isEmpty(fv)) attributes.quadX = Float.parseFloat(fv);

        fv = element.getAttribute("QuadY");
        if (!TextUtils.isEmpty(fv)) attributes.quadY = Float.parseFloat(fv);

        fv = element.getAttribute("QuadX2");
        if (!TextUtils.isEmpty(fv)) attributes.quadX2 = Float.parseFloat(fv);

        fv = element.getAttribute("QuadY2");
        if (!TextUtils.isEmpty(fv)) attributes.quadY2 = Float.parseFloat(fv);

        fv = element.getAttribute("XInverse");
        if (!TextUtils.isEmpty(fv)) attributes.xInverse = Integer.parseInt(fv) != 0;

        fv = element.getAttribute("YInverse");
        if (!TextUtils.isEmpty(fv)) attributes.yInverse = Integer.parseInt(fv) != 0;

        fv = element.getAttribute("XYSwitch");
        if (!TextUtils.isEmpty(fv)) attributes.xySwitch = Integer.parseInt(fv) != 0;

        fv = element.getAttribute("ColorImage");
        // A color image other than (None), in any case, is added as a source and turns animation
        // off, so each particle shows one frame.
        if (!TextUtils.isEmpty(fv) && !fv.equalsIgnoreCase("(None)")) {
            attributes.sourceImages.add(fv);
            attributes.animated = false;
        }
    }
}
