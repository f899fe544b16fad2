/*
 * Holds one particle's timed state and advances it in update: lifetime, size ramp, animation
 * frame, alpha and colour. The constructor takes the lifetime and animation settings from the
 * owning emitter. Each update on a live particle recomputes progress, size, alpha and frame, then
 * calls onFrame and then onProgress. copyFrom duplicates every field, making new Position objects
 * but sharing the emitter and Random.
 */
package particle;

import android.graphics.Color;

import java.util.Random;

public abstract class Particle
{
    public enum ShapeType
    {
        Bubble,
        Star,
        ParaCurve,
        Spiral,
        Spring
    }

    public enum SizeChange
    {
        NoChange,
        SmallToLarge,
        LargeToSmall,
        Random
    }

    public ParticleEmitter emitter;

    public Random random;

    public ShapeType shapeType;

    /**
     * Lifetime before variation; life holds the value that update actually checks against.
     */
    public long baseLife;

    public long life;
    public long spawnTime;
    public long startTime;

    public Position startPosition;
    public Position position;
	public float startSize;
    public float endSize;
    public float size;
    public float angle;
    public float progress;
    public int frame;
    public int frameCount;
    public long frameDuration;
	public boolean loopFrames = true;
	public int frameMode = 0;
    public int color;

	/**
	 * Fade factor that getColor multiplies into the colour's alpha; update sets it from the
	 * emitter's scale on every call.
	 */
	public float alpha;
	public float width;
	public float height;

    public boolean dead;

    public Particle (int particleID, ParticleEmitter emitter, long spawnTime, int firstFrame, int frameCount, Random random) {
        this.emitter = emitter;
        ParticleEmitter.EmitterConfig config = emitter.createConfig();

        baseLife = emitter.getLife();
        if (baseLife > 0) {
            // Variation only lengthens life, e.g. base 1000, variation 20 and a draw of 0.5 give
            // 1000 * (1 + 0.5 * 20 / 100) = 1100. A base of 0 or less uses the emitter's duration
            // instead.
            this.life = (long)(baseLife * (1 + random.nextFloat() * emitter.getLifeVariation() / 100));
        } else {
            this.life = this.emitter.getDuration();
        }
        this.progress = 0.0f;
        this.startTime = spawnTime;
        this.spawnTime = spawnTime;
        dead = false;

        this.random = random;

        SizeChange style = SizeChange.NoChange;
        if (style == SizeChange.Random) {
            if (randomRange(0.0f, 1.0f) > 0.5f) {
                style = SizeChange.SmallToLarge;
            }
            else {
                style = SizeChange.LargeToSmall;
            }
        }

        if (style == SizeChange.NoChange) {
            startSize = 1.0f;
            endSize = 1.0f;
        }
        else if (style == SizeChange.SmallToLarge) {
            this.startSize = randomRange(0.0f, 1.0f);
            this.endSize = startSize + config.baseScale * randomRange(0.0f, 1.0f);
        }
        else if (style == SizeChange.LargeToSmall) {
            endSize = randomRange(0.0f, 1.0f);
            startSize = endSize + config.baseScale * randomRange(0.0f, 1.0f);
        }

        this.frame = firstFrame  ;
        this.frameCount = frameCount;
        this.frameDuration = config.animationDuration ;
        this.loopFrames = config.animationLoop;
        this.frameMode = config.animationTailStillType;

        angle = 0.0f;

        color = Color.WHITE;
    }

    public float randomRange(float min, float max) {
        return min + (max - min) * random.nextFloat();
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue, e.g. alpha 255 with factor 0.5
     * becomes 127.
     */
    static public int applyAlpha(int color, float alpha) {
        return Color.argb((int)(Color.alpha(color)*alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Linear between startSize and endSize, e.g. 1 to 2 at progress 0.25 gives 1.25.
     */
    public final void updateSize() {
        float deltaSize = endSize - startSize;
        size = startSize + deltaSize * progress;
    }

    public int getColor()
    {
        return applyAlpha(color, alpha);
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Both positions of other must be set, since each is passed to the Position copy constructor.
     */
    public void copyFrom(Particle other) {
        shapeType = other.shapeType;
        baseLife = other.baseLife;
        life = other.life;
        spawnTime = other.spawnTime;
        startTime = other.startTime;

        progress = other.progress;
        size = other.size;
        startSize = other.startSize;
        endSize = other.endSize;
        angle = other.angle;
        frame = other.frame;
        frameCount = other.frameCount;
        frameDuration = other.frameDuration;
        loopFrames = other.loopFrames;
        frameMode = other.frameMode;

        startPosition = new Position(other.startPosition);
        position = new Position(other.position);

        color = other.color;

        dead = other.dead;

        width = other.width;

        height = other.height;

        alpha = other.alpha;

        this.emitter = other.emitter;

        this.random = other.random;
    }

    public abstract void onFrame (long elapsedMillisecond);
    public abstract void onProgress(float progress);
	public abstract void log (String template, Object... args);

    public final void update(long elapsedTime)
    {
        // The check is strict, so at exactly life the update still runs, with progress 1.0.
        if (elapsedTime - startTime > life) {
            dead = true;
            log ("Update at %d, dead (life %d, elapsed time %d)", elapsedTime, life, elapsedTime - startTime);
        }
        else {
            this.progress = (float) (elapsedTime - startTime) / life;

            updateSize();

            // Alpha is taken from the emitter on every update, before the frame rules below may
            // override it.
            alpha = emitter.getScale();

            if (frameDuration > 0 && frameCount > 1) {
				// Integer arithmetic, truncated: with 8 frames over 400, elapsed 250 gives 8 * 250
				// / 400 = 5. Elapsed 500 gives 10, which looping wraps to 2.
				frame = (int)(frameCount * (elapsedTime - startTime) / frameDuration);
				if (loopFrames) {
					while (frame >= frameCount) {
						frame -= frameCount;
					}
				}
				else {
					// Past the last frame: 0 holds the last frame, 1 restarts, otherwise hold the last frame and hide
					if (frame >= frameCount) {
						if (frameMode == 0) {
							frame = frameCount - 1;
						}
						else if (1 == frameMode){
							frame = 0;
						}
						else {
							frame = frameCount - 1;
							alpha = 0;
						}
					}
				}
            }

            // The hooks run only on live updates, after the shared fields are current.
            onFrame(elapsedTime);
            onProgress(progress);
			log ("Update at %d, progress %f, position (%f, %f, %f), color 0x%08X, angle %f, fade rate %f", elapsedTime, progress, position.posX, position.posY, position.posZ, color, angle, alpha);
        }
    }
}
