/*
 * Builds one rectangle particle from its factory's shared attributes. The base size comes from the
 * explicit width and height, or from the quad corners when either is zero, and is scaled by 100;
 * each frame rescales it by the particle's size, and copyFrom carries the base values so snapshot
 * copies keep them.
 */
package particle;

import java.util.Random;

/**
 * Rectangle particle, drawn width by height.
 */
public class ParticleRectangle extends Particle {
    //Particle attributes
    private float baseWidth, baseHeight;
    private ParticleRectangleFactory parentFactory;
    private int baseColor;

    public ParticleRectangle(ParticleRectangleFactory factory, int templateIndex, long generateTime, int sourceIndex, int sourceCount, Random random) {
        super(templateIndex, factory, generateTime, sourceIndex, sourceCount, random);
        parentFactory = factory;
        shapeType = ShapeType.Star;

        // createConfig returns the factory's single attributes object, shared by all its
        // particles.
        ParticleRectangleFactory.RectangleAttributes atts = (ParticleRectangleFactory.RectangleAttributes) factory.createConfig();

        startPosition = parentFactory.getTemplate(templateIndex);
        position = new Position(startPosition);

        // Example with defaults: 1 and 1 give 1 × 100 = 100 by 100. In the quad branch, inverting
        // maps c to 1 - c, which leaves the differences unchanged; only the swap exchanges width
        // and height.
        if (0 != atts.rectangleWidth && 0 != atts.rectangleHeight)
        {
            width = atts.rectangleWidth;
            height = atts.rectangleHeight;
        } else
        {
            float x1 = atts.quadX;
            float y1 = atts.quadY;
            float x2 = atts.quadX2;
            float y2 = atts.quadY2;
            if (atts.xySwitch)
            {
                float temp = x1; x1 = y1; y1 = temp;
                temp = x2; x2 = y2; y2 = temp;
            }
            if (atts.xInverse)
            {
                x1 = 1.0f - x1;
                x2 = 1.0f - x2;
            }
            if (atts.yInverse)
            {
                y1 = 1.0f - y1;
                y2 = 1.0f - y2;
            }
            width = x2 > x1 ? x2 - x1 : x1 - x2;
            height = y2 > y1 ? y2 - y1 : y1 - y2;
        }

        width *= 100.0f;
        height *= 100.0f;

        baseWidth = width;
        baseHeight = height;

        angle = atts.angle;

        baseColor = color;

        onProgress(0);
        log("ParticleRectangle, life %d, start time %d, color 0x%08x", life, startTime, color);
        log("                   source index %d, animation count %d, animation duration %d", frame, frameCount, sourceIndex);
        log("                   animation loop %b, animation TailStillType %d", loopFrames, frameMode);
        log("                   size %fx%f, position (%f, %f, %f), angle %f", width, height, position.posX, position.posY, position.posZ, angle);
    }

    public void log(String format, Object... args) {
    }

    public void logDebug(String format, Object... args) {
    }

    @Override
    public void copyFrom(Particle another) {
        super.copyFrom(another);
        // The cast throws unless another is also a ParticleRectangle.
        ParticleRectangle other = (ParticleRectangle) another;
        baseWidth = other.baseWidth;
        baseHeight = other.baseHeight;
        baseColor = other.baseColor;
    }

    @Override
    public void onProgress(float progress) {
        if (baseLife > 0) {
            parentFactory.isReady();
        }
    }

    @Override
    public void onFrame(long timeStamp) {
        // Size scales the base, so a size of 0.5 turns 100 by 100 into 50 by 50.
        width = baseWidth * size;
        height = baseHeight * size;

        spawnTime = timeStamp;
    }
}
