/*
 * Models one bubble particle. The constructor draws a random size, speed, spin, wave and bounce
 * from the factory's shared attributes. onProgress then reapplies the factory's progress curves,
 * and onFrame moves the bubble. Each onFrame measures elapsed time from spawnTime and then sets
 * spawnTime to the frame's timestamp, so spawnTime acts as the last-update time. Each frame's
 * motion adds straight travel along direction, a gravity term that keeps growing and a wave term
 * that swings side to side. After that, an edge bounce may replace direction. copyFrom lets the
 * factory snapshot and restore particles.
 */
package particle;

import java.util.Random;

public class ParticleBubble extends Particle {
    /**
     * Every bubble shares this as the axis gravity is built along. It is static and public, so
     * changing it affects all particles.
     */
    public static Vector3 upDirection = new Vector3(0.0f, 1.0f, 0.0f);
    public ParticleBubbleFactory factory;
    public Vector3 direction;
    public float baseSize;
    public float speed;
    public float velocity;
    public float fadeIn;
    public float fadeOut;
    public float radianSpeed;
    private float baseRadianSpeed;
    /**
     * This is in milliseconds after doubling. If the configured period is zero or less, it stays 0
     * and waveAcceleration and waveOffset stay null.
     */
    public long wavePeriod;
    private long baseWavePeriod;
    public Vector3 waveAcceleration;
    public Vector3 waveOffset;
    public float waveVariation;
    /**
     * This is the length of the current swing in milliseconds. onFrame runs the wave only while it
     * is positive.
     */
    public long waveTimer;
    public long waveElapsed;
    public Vector3 gravity;
    public float gravityScale;
    /**
     * This is the running sum of gravity times elapsed seconds, and it joins every frame's offset.
     * As a result, the displacement gravity adds per frame grows over the particle's life.
     */
    public Vector3 gravityAccumulated;
    public int baseColor;
    public float bounce;
    public float bounceLeft;
    public float bounceRight;

    public ParticleBubble(ParticleBubbleFactory factory, int templateIndex, long startTime, int sourceIndex, int sourceCount, float emitRate, Random random) {
        super(templateIndex, factory, startTime, sourceIndex, sourceCount, random);
        this.factory = factory;
        this.shapeType = ShapeType.Bubble;

        ParticleBubbleFactory.BubbleFactoryAttributes attrs = (ParticleBubbleFactory.BubbleFactoryAttributes) factory.createConfig();

        this.startPosition = this.factory.getTemplate(templateIndex);
        this.position = new Position(this.startPosition);
        this.direction = this.factory.getPrototype(templateIndex);

        // The size variation is a percentage added on top. With size 3, variation 200 and a draw
        // of 0.5, baseSize is 3 × (1 + 1) = 6, and the full range runs from 3 to just under 9.
        this.baseSize = attrs.size * ((random.nextFloat() * factory.getSizeVariation() / 100.0f) + 1.0f);
        this.width = this.baseSize;
        this.height = 0.0f;

        this.baseColor = this.color;
        this.angle = attrs.angle;
        this.radianSpeed = attrs.radianSpeed * ((random.nextFloat() * attrs.radianSpeedVariation / 100.0f) + 1.0f);
        this.baseRadianSpeed = this.radianSpeed;

        // The speed is divided by 100 after the variation is applied. Speed 5, variation 100 and a
        // draw of 0.5 give 5 × 1.5 × 0.01 = 0.075.
        this.speed = attrs.speed * ((random.nextFloat() * factory.getSpeedVariation() / 100.0f) + 1.0f) * 0.01f;
        this.velocity = this.speed;

        if (attrs.wavePeriod > 0) {
            this.wavePeriod = (long) (((float) attrs.wavePeriod) * ((random.nextFloat() * factory.getWavePeriodVariation() / 100.0f) + 1.0f));
            // Doubling turns a configured 500 into a 1000 ms swing timer.
            this.wavePeriod *= 2;
            this.baseWavePeriod = this.wavePeriod;
            this.waveTimer = this.wavePeriod;

            // This vector is perpendicular to direction in the XY plane, and the coin flip below
            // picks which side the first swing goes to.
            this.waveAcceleration = new Vector3(this.direction.valueY, -this.direction.valueX, this.direction.valueZ);
            if (random.nextFloat() > 0.5f) {
                this.waveAcceleration.scale(-1.0f);
            }
            float waveAcc = attrs.acceleration * ((random.nextFloat() * attrs.accelerationVariation / 100.0f) + 1.0f) * 0.01f;
            this.waveAcceleration.scale(waveAcc);

            this.waveElapsed = 0;
            this.waveOffset = new Vector3(this.waveAcceleration);
            // Start half a period back so the wave swings around the path
            this.waveOffset.scale(-(this.wavePeriod / 2) / 1000.0f);

            // asymmetric is a percentage that onFrame uses to randomize the length of each later
            // swing.
            this.waveVariation = attrs.asymmetric;
        }

        this.gravity = new Vector3(this.upDirection);
        this.gravityScale = attrs.gravity;
        // Gravity is also a per-hundred value, and it is then scaled by the emit rate the factory
        // passes in.
        this.gravityScale = 0.01f * this.gravityScale;
        this.gravity.scale(this.gravityScale);

        this.gravity.scale(emitRate);
        this.gravityAccumulated = new Vector3(0, 0, 0);

        this.fadeIn = attrs.fadeInEnd;
        this.fadeOut = attrs.fadeOutStart;
        // The fade bounds are fractions of progress. A value outside 0..1 is replaced by 0 or 1,
        // which onFrame treats as no fade on that side.
        if (this.fadeIn < 0 || this.fadeIn > 1) {
            this.fadeIn = 0.0f;
        }
        if (this.fadeOut < 0 || this.fadeOut > 1) {
            this.fadeOut = 1.0f;
        }

        // The bounce variation is centred on the base value, so a variation of 40 gives a factor
        // between 0.8 and 1.2.
        this.bounce = attrs.bounce * (((random.nextFloat() - 0.5f) * attrs.bounceVariation / 100.0f) + 1.0f);
        this.bounceLeft = attrs.bounceLeft;
        this.bounceRight = attrs.bounceRight;

        // This sets the curve-driven values before the first frame, but only when the factory is
        // ready and baseLife is positive. When that holds, it also rebuilds gravity without the
        // emitRate factor applied above.
        onProgress(0.0f);

        logTrace("ParticleBubble, life %d, start time %d, fade(%f, %f), color 0x%08x", this.life, this.startTime, this.fadeIn, this.fadeOut, this.color);
        logTrace("                source index %d, animation count %d, animation duration %d", this.frame, this.frameCount, this.frameDuration);
        logTrace("                animation loop %b, animation TailStillType %d", this.loopFrames, this.frameMode);
        logTrace("                size %f, position (%f, %f, %f), angle %f, radian speed %f", this.width, this.position.posX, this.position.posY, this.position.posZ, this.angle, this.radianSpeed);
        logTrace("                direction (%f, %f, %f), Velocity %f, gravity (%f, %f, %f), bounce (%f, L %f, R %f)", this.direction.valueX, this.direction.valueY, this.direction.valueZ, this.velocity, this.gravity.valueX, this.gravity.valueY, this.gravity.valueZ, this.bounce, this.bounceLeft, this.bounceRight);
        if (this.wavePeriod > 0) {
            logTrace("                WavePeriod %d, Wave acceleration (%f, %f, %f)", this.waveTimer, this.waveAcceleration.valueX, this.waveAcceleration.valueY, this.waveAcceleration.valueZ);
        }
    }

    /**
     * Copies another bubble's state onto this one after the base copy. The argument must be a
     * ParticleBubble, or the cast throws ClassCastException. The wave vectors are taken only when
     * the copied timer and period are both positive; otherwise this bubble keeps its own.
     */
    @Override
    public void copyFrom(Particle particle) {
        super.copyFrom(particle);
        ParticleBubble other = (ParticleBubble) particle;
        this.direction = new Vector3(other.direction);
        this.fadeIn = other.fadeIn;
        this.fadeOut = other.fadeOut;
        this.radianSpeed = other.radianSpeed;
        this.baseRadianSpeed = other.baseRadianSpeed;
        this.speed = other.speed;
        this.velocity = other.velocity;
        this.wavePeriod = other.wavePeriod;
        this.baseWavePeriod = other.baseWavePeriod;
        this.waveTimer = other.waveTimer;
        if (this.waveTimer > 0 && this.wavePeriod > 0) {
            this.waveAcceleration = new Vector3(other.waveAcceleration);
            this.waveOffset = new Vector3(other.waveOffset);
        }
        this.waveElapsed = other.waveElapsed;
        this.waveVariation = other.waveVariation;
        this.gravityScale = other.gravityScale;
        this.gravity = new Vector3(other.gravity);
        this.gravityAccumulated = new Vector3(other.gravityAccumulated);
        this.baseSize = other.baseSize;
        this.bounce = other.bounce;
        this.bounceLeft = other.bounceLeft;
        this.bounceRight = other.bounceRight;
        this.baseColor = other.baseColor;
    }

    /**
     * The scale curves multiply the base values drawn at construction, not the current ones, so
     * their factors do not compound across calls. The angle curve instead takes the current angle
     * as its default.
     */
    @Override
    public void onProgress(float progress) {
        if (this.baseLife > 0 && this.factory.isReady()) {
            this.color = this.factory.getColor(this.progress, this.baseColor);
            this.angle = this.factory.getAngle(progress, this.angle);
            // width combines the randomized base size, the size curve, and the inherited size.
            this.width = this.baseSize * this.factory.getSizeScale(progress, 1.0f) * this.size;
            this.height = 0.0f;
            this.wavePeriod = (long) (this.baseWavePeriod * this.factory.getWaveScale(progress, 1.0f));
            this.velocity = this.speed * this.factory.getSpeedScale(progress, 1.0f);
            this.gravity = new Vector3(this.upDirection);
            this.gravity.scale(this.gravityScale * this.factory.getGravityScale(progress, 1.0f));
            this.radianSpeed = this.baseRadianSpeed * this.factory.getRadianSpeedScale(progress, 1.0f);
        }
    }

    @Override
    public void onFrame(long timestamp) {
        float fadeFactor;
        // A fade in ramps up while progress is below fadeIn, a fade out ramps down after fadeOut,
        // and otherwise the factor is 1. With fadeIn 0.2 and progress 0.1 the factor is 0.5. With
        // fadeOut 0.8 and progress 0.9 it is 0.1 / 0.2 = 0.5.
        if (this.fadeIn == 0.0f || this.progress >= this.fadeIn) {
            if (this.fadeOut == 1.0f || this.progress <= this.fadeOut) {
                fadeFactor = 1.0f;
                log("Update at %d, progress %f", Long.valueOf(timestamp), Float.valueOf(this.progress));
            } else {
                fadeFactor = (1.0f - this.progress) / (1.0f - this.fadeOut);
                log("Update at %d, progress %f, fade out  %f", Long.valueOf(timestamp), Float.valueOf(this.progress), Float.valueOf(fadeFactor));
            }
        } else {
            fadeFactor = this.progress / this.fadeIn;
            log("Update at %d, progress %f, fade in  %f", Long.valueOf(timestamp), Float.valueOf(this.progress), Float.valueOf(fadeFactor));
        }
        // alpha is multiplied, not assigned, so the result depends on the alpha held on entry.
        this.alpha *= fadeFactor;

        // spawnTime holds the previous frame's timestamp, so delta is the number of milliseconds
        // since the last onFrame.
        long delta = timestamp - this.spawnTime;

        Vector3 offset = new Vector3(this.direction);
        offset.scale(((this.velocity * ((float) delta)) / 1000.0f));

        // Gravity is first added to the accumulated term, and the whole accumulated term then
        // joins this frame's offset.
        Vector3 grav = new Vector3(this.gravity);
        grav.scale(((float) delta) / 1000.0f);
        this.gravityAccumulated.add(grav);
        offset.add(this.gravityAccumulated);

        // waveOffset integrates the acceleration. Starting at -0.5 × acceleration for a period of
        // 1000, it reaches +0.5 × acceleration after 1000 ms, when the sign flips.
        if (this.waveTimer > 0) {
            Vector3 wave = new Vector3(this.waveAcceleration);
            wave.scale(((float) delta) / 1000.0f);
            this.waveOffset.add(wave);

            this.waveElapsed += delta;
            // When the timer runs out, the acceleration reverses and the next swing length is
            // drawn. With asymmetric 20, waveVal is 0.2 and the timer falls between 0.8 and just
            // under 1.2 times wavePeriod. With asymmetric 0, it equals wavePeriod.
            if (this.waveElapsed > this.waveTimer) {
                this.waveElapsed = 0L;
                this.waveAcceleration.scale(-1.0f);
                float waveVal = this.waveVariation / 100.0f;
                this.waveTimer = (long) (this.wavePeriod * ((1.0f - waveVal) + (waveVal * 2.0f * this.random.nextFloat())));
            }
            offset.add(this.waveOffset);
        }

        this.position.add(offset);

        Vector3 bounceVector = null;

        // A bounce clamps the position to the edge (y at 1, x at 1 or at 0) only while the bubble
        // is moving toward that edge. It then reflects that axis of the offset, scaled by the
        // bounce factor. All three checks share one bounceVector, so a single frame can reflect
        // both axes.
        if (this.bounce > 0.0f && this.position.posY >= 1.0f && offset.valueY > 0.0d) {
            this.position.posY = 1.0f;
            bounceVector = new Vector3(offset);
            bounceVector.valueY = (-bounceVector.valueY) * this.bounce;
        }
        if (this.bounceRight > 0.0f && this.position.posX >= 1.0f && offset.valueX > 0.0d) {
            this.position.posX = 1.0f;
            if (bounceVector == null) {
                bounceVector = new Vector3(offset);
            }
            bounceVector.valueX = (-bounceVector.valueX) * this.bounceRight;
        }
        if (this.bounceLeft > 0.0f && this.position.posX <= 0.0f && offset.valueX < 0.0d) {
            this.position.posX = 0.0f;
            if (bounceVector == null) {
                bounceVector = new Vector3(offset);
            }
            bounceVector.valueX = (-bounceVector.valueX) * this.bounceLeft;
        }

        // This turns the reflected per-frame offset back into a direction that the next frame's
        // velocity scaling reproduces. For example, delta 16 and velocity 0.075 give a factor of
        // 1000 / 1.2 ≈ 833. The guard skips frames where elapsed time or velocity is zero.
        if (bounceVector != null && ((float) delta) * this.velocity != 0.0f) {
            bounceVector.scale(1000.0f / (((float) delta) * this.velocity));
            this.direction = bounceVector;
        }

        // radianSpeed is per second. The width set here uses only baseSize and size.
        this.angle += (this.radianSpeed * ((float) delta)) / 1000.0f;
        this.width = this.baseSize * this.size;
        this.height = 0.0f;
        this.spawnTime = timestamp;
        log("Update at %d, progress %f, done", Long.valueOf(timestamp), Float.valueOf(this.progress));
    }

    /**
     * Both logging hooks in this class are empty, so the format strings produce no output.
     */
    @Override
    public void log(String message, Object... args) {
    }

    public void logTrace(String message, Object... args) {
    }
}
