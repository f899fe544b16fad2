/*
 * Spawns each particle at the emitter's current position and adds no attributes of its own. load
 * reads the shared attributes, runs the empty parse, builds and registers the emitter, then parses
 * its particles.
 */
package particle;

import java.util.Random;

import org.w3c.dom.Element;

public class PointEmitter extends BaseEmitter
{
    static public class PointEmitterConfig extends EmitterAttributes
    {

    }

    public PointEmitterConfig config;

    public PointEmitter (String name, PointEmitterConfig config, Random random) {
        super(name, EmitterType.Point, config, random);

        this.config = config;
    }

    @Override
    public void log (String template, Object... args) {
    }

    public static void parse (Element emitter, PointEmitterConfig config) {
    }

    public static void load (Element emitter, String particleName, ParticleEngine engine) {
        PointEmitterConfig config = new PointEmitterConfig();
        readAttributes(emitter, config);
        parse(emitter, config);

        PointEmitter emitterObject = new PointEmitter(particleName, config, engine.getRandom());
        engine.addEmitter(emitterObject);

        ParticleEmitter.parseParticles(emitter, emitterObject);
    }

    @Override
    public EmitterAttributes getAttributes () {
        return config;
    }

    @Override
    public Position getParticlePosition (int seq) {
        // No offset is applied and seq is ignored.
        return currentPosition();
    }
}
