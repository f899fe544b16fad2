package particle;

import java.util.Random;

/**
 * Particle of a ParticleSpringEmitter. It is launched from its template position along its
 * direction and hangs on a damped spring whose rest length is the configured distance: it
 * overshoots, swings back and settles there. Bounce is the share of the swing kept on each turn,
 * so 0 settles without overshooting and values near 1 keep swinging. It spins at its radian speed
 * and fades in and out over its life like the other particles.
 */
public class SpringParticle extends Particle {
    public ParticleSpringEmitter factory;
    public Vector3 direction;
    public float baseSize;
    /** Rest length of the spring, in position units. */
    public float restDistance;
    /** Current stretch of the spring along direction, and its rate per second. */
    public float stretch;
    public float velocity;
    public float stiffness;
    public float damping;
    public float radianSpeed;
    public float fadeIn;
    public float fadeOut;
    public int baseColor;
    public long lastFrameTime;

    public SpringParticle(ParticleSpringEmitter factory, int templateIndex, long startTime, int sourceIndex, int sourceCount, Random random) {
        super(templateIndex, factory, startTime, sourceIndex, sourceCount, random);
        this.factory = factory;
        this.shapeType = ShapeType.Spring;

        ParticleSpringEmitter.SpringAttributes attrs = factory.attributes;

        this.startPosition = factory.getTemplate(templateIndex);
        this.position = new Position(this.startPosition);
        this.direction = factory.getPrototype(templateIndex);

        // Variations are percentages that only enlarge the value, as for the other particles.
        this.baseSize = attrs.size * (1.0f + random.nextFloat() * factory.getCurrentSize() / 100.0f);
        this.width = this.baseSize;
        this.height = 0.0f;
        this.restDistance = attrs.distance * (1.0f + random.nextFloat() * attrs.distanceVariation / 100.0f);
        // The 0.01 factor turns the configured speed and acceleration into position units per
        // second, as ParticleBubble does.
        this.velocity = attrs.speed * (1.0f + random.nextFloat() * factory.getSpeedVariation() / 100.0f) * 0.01f;
        this.stiffness = attrs.acceleration * (1.0f + random.nextFloat() * attrs.accelerationVariation / 100.0f);
        // Critical damping is 2 * sqrt(k); bounce 0 gives it, bounce 1 gives none.
        float bounce = Math.max(0.0f, Math.min(1.0f, attrs.bounce));
        this.damping = 2.0f * (float) Math.sqrt(Math.max(0.0f, this.stiffness)) * (1.0f - bounce);
        this.stretch = 0.0f;
        this.radianSpeed = attrs.radianSpeed * (1.0f + random.nextFloat() * attrs.radianSpeedVariation / 100.0f);
        this.angle = attrs.angle;

        this.fadeIn = attrs.fadeInEnd;
        this.fadeOut = attrs.fadeOutStart;
        if (this.fadeIn < 0 || this.fadeIn > 1) {
            this.fadeIn = 0.0f;
        }
        if (this.fadeOut < 0 || this.fadeOut > 1) {
            this.fadeOut = 1.0f;
        }
        this.baseColor = this.color;
        this.lastFrameTime = startTime;

        onProgress(0.0f);
    }

    @Override
    public void copyFrom(Particle particle) {
        super.copyFrom(particle);
        SpringParticle other = (SpringParticle) particle;
        this.direction = new Vector3(other.direction);
        this.baseSize = other.baseSize;
        this.restDistance = other.restDistance;
        this.stretch = other.stretch;
        this.velocity = other.velocity;
        this.stiffness = other.stiffness;
        this.damping = other.damping;
        this.radianSpeed = other.radianSpeed;
        this.fadeIn = other.fadeIn;
        this.fadeOut = other.fadeOut;
        this.baseColor = other.baseColor;
        this.lastFrameTime = other.lastFrameTime;
    }

    /** Advances the spring to the given time and applies the fades. */
    @Override
    public void onFrame(long timestamp) {
        float elapsed = Math.max(0L, timestamp - lastFrameTime) / 1000.0f;
        lastFrameTime = timestamp;
        angle += radianSpeed * elapsed;
        float seconds = elapsed;
        // Small fixed steps keep the spring stable when frames are far apart.
        while (seconds > 0.0f) {
            float step = Math.min(seconds, 0.01f);
            float force = -stiffness * (stretch - restDistance) - damping * velocity;
            velocity += force * step;
            stretch += velocity * step;
            seconds -= step;
        }
        position = new Position(startPosition);
        position.translate(direction.valueX * stretch, direction.valueY * stretch, direction.valueZ * stretch);

        float fade = 1.0f;
        if (fadeIn > 0.0f && progress < fadeIn) {
            fade = progress / fadeIn;
        } else if (fadeOut < 1.0f && progress > fadeOut) {
            fade = (1.0f - progress) / (1.0f - fadeOut);
        }
        alpha *= fade * factory.attributes.alphaTrack.valueAt(progress, 1.0f);
        log("Update at %d, progress %f, stretch %f of %f, fade %f", timestamp, progress, stretch, restDistance, fade);
    }

    /** Colour, angle and size follow the emitter's curves; empty curves keep the current values. */
    @Override
    public void onProgress(float progress) {
        if (baseLife <= 0 || !factory.isReady()) {
            return;
        }
        color = factory.getColor(progress, baseColor);
        angle = factory.getAngle(progress, angle);
        width = baseSize * factory.getSizeScale(progress, 1.0f) * size;
        height = 0.0f;
    }

    @Override
    public void log(String format, Object... args) {
    }
}
