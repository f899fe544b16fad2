package particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * Particle emission as the engine drives it: a point emitter with one spring particle kind, read
 * from template XML, emits one particle per interval up to its cap, drops particles past their
 * life, and its particles settle on their spring length.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticleEmissionTest {

    private static final String EMITTER =
            "<Emitter ID=\"point\" Type=\"Point\">"
            + "<EmitterAttrib PosX=\"0.5\" PosY=\"0.5\"/>"
            + "<Particle ID=\"spring\" Type=\"Spring\">"
            + "<ParticleAttrib ParticleMaxCount=\"4\" EmitInterval=\"100\" Life=\"1000\" LifeVariation=\"0\"/>"
            + "<ParticleAttribExt Distance=\"0.2\" Speed=\"0\" Acceleration=\"40\" Bounce=\"0\"/>"
            + "<Image RGBFile=\"Particles\\dot.png\"/>"
            + "</Particle>"
            + "</Emitter>";

    private final ParticleEngine engine = new ParticleEngine();

    @After
    public void stopEngine() {
        engine.stop();
    }

    private ParticleEmitter loadSpringEmitter() throws Exception {
        return loadSpringEmitter(EMITTER);
    }

    private ParticleEmitter loadSpringEmitter(String xml) throws Exception {
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        // The same steps as PointEmitter.load, keeping a handle on the emitter.
        PointEmitter.PointEmitterConfig config = new PointEmitter.PointEmitterConfig();
        BaseEmitter.readAttributes(element, config);
        PointEmitter emitter = new PointEmitter("point", config, engine.getRandom());
        engine.addEmitter(emitter);
        ParticleEmitter.parseParticles(element, emitter);
        engine.setViewSize(1000, 1000);
        engine.setEmitRate(10);
        engine.setFrameRate(10);
        engine.prepare();
        assertEquals(1, emitter.particles.size());
        return emitter.particles.get(0);
    }

    private static List<Long> spawnTimes(ParticleEmitter factory) {
        List<Long> times = new ArrayList<>();
        for (Particle particle : factory.particles) {
            times.add(particle.startTime);
        }
        return times;
    }

    @Test
    public void emitsOnePerIntervalUpToTheCapAndDropsExpiredParticles() throws Exception {
        ParticleEmitter springs = loadSpringEmitter();

        // Engine time is in microseconds, emitters run in milliseconds: steps at 0, 100, ..., 400
        // ms would emit five, but the cap is four.
        engine.updateParticles(400_000L);
        assertEquals(List.of(0L, 100L, 200L, 300L), spawnTimes(springs));

        // At 1100 ms the particle from 0 ms has outlived its 1000 ms, which frees one place.
        engine.updateParticles(1_100_000L);
        assertEquals(List.of(100L, 200L, 300L, 1100L), spawnTimes(springs));
    }

    @Test
    public void withoutAnIntervalTheEmitterFillsUpToTheCapAtOnce() throws Exception {
        ParticleEmitter springs = loadSpringEmitter(
                EMITTER.replace("EmitInterval=\"100\"", "EmitInterval=\"0\""));

        engine.updateParticles(0L);
        assertEquals(4, springs.particles.size());
    }

    @Test
    public void springParticlesSettleAtTheirDistance() throws Exception {
        ParticleEmitter springs = loadSpringEmitter();

        engine.updateParticles(900_000L);
        SpringParticle first = (SpringParticle) springs.particles.get(0);
        assertTrue(first instanceof SpringParticle);
        assertEquals(0L, first.startTime);
        // Without bounce the spring is critically damped: after 0.9 s it has nearly reached its
        // 0.2 length along its direction and has not gone past it.
        float movedY = first.position.posY - first.startPosition.posY;
        float along = movedY / first.direction.valueY;
        assertTrue("moved " + along, along > 0.19f && along <= 0.2f);
    }

    @Test
    public void relativeEmitterWithoutFadeInIsFullyShownAtItsStart() {
        PointEmitter.PointEmitterConfig config = new PointEmitter.PointEmitterConfig();
        config.renderStyle = BaseEmitter.RenderStyle.ALL_RELATIVE;
        config.duration = 1000;
        config.fadeInEnd = 0f;
        PointEmitter emitter = new PointEmitter("point", config, engine.getRandom());

        emitter.update(0L);
        assertEquals(1f, emitter.getFadeRate(), 0f);
    }
}
