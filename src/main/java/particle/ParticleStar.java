/*
 * A star particle that blinks by cycling through fade in, bright and fade out, moving between
 * phases by the time elapsed since the previous frame. The constructor raises size, rotation speed
 * and blink durations above the factory's base values by up to their variation percentages, then
 * applies the progress-0 curves. onProgress re-reads color, angle, size, bright time and rotation
 * speed from the factory's curves. onFrame advances the blink state, scales alpha, rotates the
 * star and stores the current time in spawnTime, so the next call measures only one frame.
 * copyFrom clones the blink state for snapshots.
 */
package particle;

import java.util.Random;

public class ParticleStar extends Particle
{

    // Blink cycle: fade in, stay bright, fade out, then fade in again.
    public enum StarLifeState {
        FadeIn,
        Bright,
        FadeOut,
    }

    /**
     * Owning factory: its curves drive onProgress, and getRenderSettings supplies the position
     * while attached.
     */
    public ParticleStarFactory factory;

    /**
     * brightTimeLeft and fadeTimeLeft count down the milliseconds left in the current phase.
     * blinkOnTime and blinkOffTime are full phase lengths, and blinkOffTime serves for both fade
     * in and fade out.
     */
    public long brightTimeLeft;
    public long blinkOnTime;
    public long fadeTimeLeft;
    public long blinkOffTime;
    public StarLifeState state;
    public float baseSize;
    public int baseColor;

    public float radianSpeed;
    private float baseRadianSpeed;
    public boolean attached;
    public boolean fullFrame;

    public ParticleStar(ParticleStarFactory factory, int index, long startTime, int source, int count, Random rand) {
        super(index, factory, startTime, source, count, rand);

        this.factory= factory;
        this.shapeType = Particle.ShapeType.Star;

        ParticleStarFactory.Attributes attr =
                (ParticleStarFactory.Attributes)factory.createConfig();

        this.startPosition = factory.getTemplate(index);
        this.position = new Position(this.startPosition);
        // Variation only enlarges the size: size 10, current size 50 and nextFloat 0.4 give 10 ×
        // (1 + 0.2) = 12.
        this.baseSize = attr.size * (1 + rand.nextFloat() * factory.getCurrentSize() / 100f);
        this.width = this.baseSize;

        this.height = 0f;
        // baseColor keeps the color set by the superclass and serves as the color curve's
        // default.
        this.baseColor = this.color;

        this.radianSpeed = attr.radianSpeed * (1 + rand.nextFloat() * attr.radianSpeedVariation / 100f);
        this.baseRadianSpeed = this.radianSpeed;
        this.blinkOnTime = attr.brightTime;
        if (this.blinkOnTime > 0) {
            this.blinkOnTime = (long)(this.blinkOnTime * (1 +
                    rand.nextFloat() * attr.brightTimeVariation / 100f));
        }

        this.blinkOffTime = attr.fadeTime;
        if (this.blinkOffTime > 0) {
            this.blinkOffTime = (long)(this.blinkOffTime * (1 +
                    rand.nextFloat() * attr.fadeTimeVariation / 100f));
        }

        // Without a bright time, the bright phase fills the life left after two fades; for example
        // life 3000 and fade 500 give 2000.
        if (this.blinkOnTime <= 0 && this.blinkOffTime > 0) {
            this.blinkOnTime = this.life - this.blinkOffTime * 2;
        }

        this.brightTimeLeft = 0;
        this.fadeTimeLeft = this.blinkOffTime;
        this.state = StarLifeState.FadeIn;
        this.angle = attr.angle * (1 + rand.nextFloat() * attr.angleVariation / 100f);

        this.attached = attr.attachedEmitter;

        // Applies the start-of-life curves; it does nothing if baseLife is not positive or the
        // factory is not ready.
        onProgress(0f);

        logInfo("ParticleStar, life %d, start time %d, blink time(%d, %d), color 0x%08x",
                life, this.startTime, blinkOnTime, blinkOffTime, this.color);
        logInfo("              source index %d, animation count %d, animation duration %d",
                this.frame, this.frameCount, this.frameDuration);
        logInfo("              animation loop %b, animation TailStillType %d", this.loopFrames, this.frameMode);
        logInfo("              size %f, position (%f, %f, %f), angle %f, radian speed %f", this.size,
                this.position.posX, this.position.posY, this.position.posZ, this.angle, this.radianSpeed);
        logInfo("              Attached emitter %b, full frame %b", this.attached, this.fullFrame);
    }

    @Override
    public void copyFrom(Particle src) {
        super.copyFrom(src);

        ParticleStar p = (ParticleStar)src;

        this.brightTimeLeft = p.brightTimeLeft;
        this.blinkOnTime = p.blinkOnTime;
        this.fadeTimeLeft = p.fadeTimeLeft;
        this.blinkOffTime = p.blinkOffTime;
        this.radianSpeed = p.radianSpeed;
        this.baseRadianSpeed = p.baseRadianSpeed;
        this.attached = p.attached;
        this.fullFrame = p.fullFrame;
        this.baseSize = p.baseSize;
        this.baseColor = p.baseColor;
        this.state = p.state;
        this.baseColor = p.baseColor;
    }

    @Override
    public void onProgress(float progress) {
        if (baseLife <= 0) {
            return;
        }
        if (!this.factory.isReady()) {
            return;
        }

        this.color = this.factory.getColor(progress, this.baseColor);
        this.angle = this.factory.getAngle(progress, this.angle);

        float value = this.factory.getSizeScale(progress, 1f);
        // Combines the random base size, the size curve and the superclass size field.
        this.width = this.baseSize * value * this.size;
        this.height = 0f;

        this.blinkOnTime = this.factory.getBrightTime(progress, this.blinkOnTime);
        value = this.factory.getRadianSpeedScale(progress, 1f);
        this.radianSpeed = this.baseRadianSpeed * value;
    }

    @Override
    public void onFrame(long current) {
        // Time since the previous onFrame call rather than since spawn, because spawnTime is reset
        // at the end of each call.
        long left = current - spawnTime;

        float fade = 1f;
        // When both durations are zero the star never blinks and fade stays 1.
        if (0 != this.blinkOnTime || 0 != this.blinkOffTime) {
            if (StarLifeState.FadeIn == this.state) {
                if (fadeTimeLeft >= 0 && blinkOffTime > 0) {
                    // Fade is computed before subtracting, so it reflects the start of this frame:
                    // with 500 ms fades and 500 ms left, a 100 ms frame gives 0 and leaves 400.
                    fade = (float)(blinkOffTime - fadeTimeLeft) / blinkOffTime;
                    this.fadeTimeLeft -= left;
                }

                if (this.fadeTimeLeft <= 0) {
                    this.state = StarLifeState.Bright;
                    // Any overshoot carries into the next phase: a fadeTimeLeft of -50 gives a
                    // bright time of blinkOnTime minus 50.
                    this.brightTimeLeft = this.blinkOnTime + this.fadeTimeLeft;
                }

                log("Update at %d, progress %f, fadeIn state (%d of %d), fade rate %f",
                        current, this.progress, this.fadeTimeLeft, this.blinkOffTime, fade);

            } else if (StarLifeState.Bright == this.state) {
                // With a non-positive blinkOnTime the star stays bright for good once it reaches
                // this state.
                if (this.blinkOnTime > 0) {
                    this.brightTimeLeft -= left;
                    if (this.brightTimeLeft <= 0) {
                        this.state = StarLifeState.FadeOut;
                        this.fadeTimeLeft = this.blinkOffTime + this.brightTimeLeft;
                    }
                }

                log("Update at %d, progress %f, bright state (%d of %d), fade rate %f",
                        current, this.progress, this.brightTimeLeft, this.blinkOnTime, 1f);

            } else if (StarLifeState.FadeOut == this.state) {
                if (this.fadeTimeLeft >= 0 && this.blinkOffTime > 0) {
                    fade = (float)this.fadeTimeLeft/this.blinkOffTime;
                    this.fadeTimeLeft -= left;
                }

                if (this.fadeTimeLeft <= 0) {
                    this.state = StarLifeState.FadeIn;
                    this.fadeTimeLeft = this.blinkOffTime + this.fadeTimeLeft;
                }

                log("Update at %d, progress %f, fadeout state (%d of %d), fade rate %f",
                        current, this.progress, this.fadeTimeLeft, this.blinkOffTime, fade);

            } else {
                log("Update at %d, progress %f, unknown state (%d, %d)",
                        current, this.progress, this.brightTimeLeft, this.fadeTimeLeft);
            }
        }

        // Multiplies the existing alpha instead of replacing it, so the blink scales whatever
        // alpha was already set.
        this.alpha *= fade;

        if (this.attached) {
            this.position = this.factory.getRenderSettings();
        }

        // radianSpeed is per second: 90 over a 16 ms frame adds 1.44.
        this.angle += (this.radianSpeed) * left/1000f;
        // Resets width without the size-curve factor that onProgress applied.
        this.width = this.baseSize * this.size;
        this.height = 0f;
        spawnTime = current;
    }

    @Override
    public void log(String format, Object... param) {
    }

    public void logInfo(String format, Object... param) {
    }
}
