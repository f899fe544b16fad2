package media.slot;

import particle.ParticleEngine;
import app.timeline2.ParticleMedia;

import java.util.concurrent.Callable;

/**
 * Steps a particle engine by time. nextFrame always reports true because frames come from
 * requestFrame.
 */
public class ParticleSlot implements Slot {
    public ParticleEngine particles = null;

    public ParticleSlot(ParticleMedia media, long currentTimeUs, int fps) {
        log("MediaSlotParticle(" + media.getPath() + ")");
        particles = media.getColorPatternEffect();
        // Microseconds become milliseconds by integer division, so 2,500,700 becomes 2500.
        particles.setCurrentTime(currentTimeUs / 1000L);
        particles.setFrameRate(fps);
    }

    @Override
    public boolean nextFrame() {
        log("nextSample()");
        return true;
    }

    @Override
    public Callable<Boolean> toCallable() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nextFrame();
            }
        };
    }

    /**
     * Prepare to reproduce the particle track slot.
     */
    public void prepare() {
        log("prepare");
        particles.prepare();
    }

    /**
     * Request a frame on the particle engine with given timeUs.
     *
     * @param timeUs
     * @return true when successfully get frame out.
     */
    public boolean requestFrame(long timeUs) {
        log("requestFrame(" + timeUs + "), update particleManager");

        // Receives microseconds unchanged, unlike setCurrentTime in the constructor.
        particles.updateParticles(timeUs);

        return true;
    }

    public void stop() {
        log("stop");
        particles.stop();
    }

    /**
     * Stops and drops the particle engine; the slot is not reusable afterwards.
     */
    @Override
    public void release() {
        log("release");
        stop();
        particles = null;
    }

    /**
     * logging
     */
    public final void log(String msg, Object... args) {}
}
