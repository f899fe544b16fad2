package media.slot;

import anim.curve.Renderer;
import app.timeline2.MotionGraphicsMedia;

import java.util.concurrent.Callable;

/**
 * Drives a renderer by normalized time. nextFrame has nothing to advance and always reports true.
 */
public class MotionGraphicsSlot implements Slot {
    public Renderer graphics = null;
    public long duration;

    public MotionGraphicsSlot(MotionGraphicsMedia media, long duration) {
        log("MediaSlotMotionGraphics(" + media.getPath() + ")");
        graphics = media.getGraphics();
        this.duration = duration;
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
     * Prepare to reproduce the motion-graphics track slot.
     */
    public void prepare() {
        log("prepare");
        // Reached through SlotManager.prepareSlot.
        graphics.initialize();
    }

    /**
     * Request a frame on the motion graphics with given timeUs.
     *
     * @param timeUs
     * @return true when successfully get frame out.
     */
    public boolean requestFrame(long timeUs) {
        log("requestFrame(" + timeUs + "), update mCLGraphics");
        // Time is passed as a fraction of duration: 1,500,000 us out of 3,000,000 gives 0.5. A
        // zero duration yields infinity, or NaN at time 0.
        graphics.render((float) timeUs / duration);
        return true;
    }

    public void stop() {
        log("stop");
    }

    /**
     * Stops and drops the graphics; the slot is not reusable afterwards.
     */
    @Override
    public void release() {
        log("release");
        stop();
        graphics = null;
    }

    /**
     * logging
     */
    public final void log(String msg, Object... args) {}
}
