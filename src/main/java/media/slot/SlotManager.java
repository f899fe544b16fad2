/*
 * Keeps a registry of media slots under integer ids and routes playback calls to each slot by its
 * concrete type. Each add method builds a slot, registers it under the next id from a counter
 * shared by all managers, and returns that id. Later calls look up the slot and act only if it is
 * the expected kind. Otherwise they return null or false, do nothing, or throw
 * InvalidParameterException. Frame work runs either on the caller's thread through isReady or
 * requestFrame, or on a pool thread through submitSlot. shutdown stops the pool before releasing
 * the slots.
 */
package media.slot;

import android.content.Context;
import android.media.MediaFormat;
import android.util.SparseArray;

import app.media.playback.MediaFactory;
import app.media.playback.SampleSink;
import app.timeline2.ColorPattern;
import app.timeline2.MotionGraphicsMedia;
import app.timeline2.ParticleMedia;
import app.media.playback.FrameRequest;
import app.text.layout.TaskExecutor;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SlotManager {
    /**
     * The counter is static, so ids are unique across every manager in the process. They start at
     * 1 and are never reused after release.
     */
    public static final AtomicInteger nextSlotId = new AtomicInteger(1);
    public final SparseArray<Slot> slots = new SparseArray<>();
    public final TaskExecutor executor;
    public final Context context;

    public SlotManager(Context context) {
        // There are no core threads and the queue only hands tasks over. Each submitted task goes
        // straight to an idle thread or a new one, and idle threads exit after 60 seconds.
        this.executor = new TaskExecutor(0, Integer.MAX_VALUE, 60L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        // Rejected tasks, which after shutdown means every new one, are dropped without an
        // exception.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        this.context = context;
    }

    public int addAudioStream(String path, long inUs, long outUs, boolean production) throws IOException {
        // Each audio slot gets its own flag that starts true, while video slots share the flag the
        // caller passes in.
        StreamSlot slot = new StreamSlot(path, inUs, outUs, MediaFactory.SampleType.AUDIO,
                new AtomicBoolean(true), production);
        int slotId = nextSlotId.getAndIncrement();
        slots.append(slotId, slot);
        return slotId;
    }

    public int addColorPattern(ColorPattern pattern, int maxSide) {
        ColorPatternSlot slot = new ColorPatternSlot(pattern, maxSide);
        int slotId = nextSlotId.getAndIncrement();
        slots.append(slotId, slot);
        return slotId;
    }

    public int addImageResource(String rcName, int maxSide) {
        ResourceImageSlot slot = new ResourceImageSlot(context, rcName, maxSide);
        int slotId = nextSlotId.getAndIncrement();
        slots.append(slotId, slot);
        return slotId;
    }

    public int addImageFile(String path, int maxSide, boolean production) {
        ImageFileSlot slot = new ImageFileSlot(path, maxSide, production);
        int slotId = nextSlotId.getAndIncrement();
        slots.append(slotId, slot);
        return slotId;
    }

    public int addImageSequence(List<String> paths, int maxSide, long durationUs, boolean production) {
        ImageFileSlot slot = new ImageFileSlot(paths, maxSide, durationUs, production);
        int slotId = nextSlotId.getAndIncrement();
        slots.append(slotId, slot);
        return slotId;
    }

    public int addMotionGraphics(MotionGraphicsMedia media, long duration) {
        MotionGraphicsSlot slot = new MotionGraphicsSlot(media, duration);
        int slotId = nextSlotId.getAndIncrement();
        slots.append(slotId, slot);
        return slotId;
    }

    public int addParticles(ParticleMedia media, long currentTimeUs, int frameRate) {
        ParticleSlot slot = new ParticleSlot(media, currentTimeUs, frameRate);
        int slotId = nextSlotId.getAndIncrement();
        slots.append(slotId, slot);
        return slotId;
    }

    public int addVideoStream(String path, long inUs, long outUs, AtomicBoolean active, boolean production, double playbackRate) throws IOException {
        StreamSlot slot = new StreamSlot(path, inUs, outUs, MediaFactory.SampleType.VIDEO, active,
                production, playbackRate);
        int slotId = nextSlotId.getAndIncrement();
        slots.append(slotId, slot);
        return slotId;
    }

    public MediaFormat getFormat(int slotId) {
        Slot slot = slots.get(slotId);
        // An unknown id yields null from the array, which fails instanceof, so it gets the same
        // null as a slot that is not a stream.
        if (slot instanceof StreamSlot) {
            return ((StreamSlot) slot).getFormat();
        } else {
            return null;
        }
    }

    public SampleSink getChannel(int slotId) {
        Slot slot = slots.get(slotId);
        if (slot instanceof StreamSlot) {
            return ((StreamSlot) slot).getChannel();
        } else {
            return null;
        }
    }

    /**
     * Runs nextFrame on the caller's thread, so it advances the slot rather than only checking it.
     * What the result means depends on the slot type; for example, a color pattern returns true
     * only when it was redrawn.
     */
    public boolean isReady(int slotId) throws IOException {
        Slot slot = slots.get(slotId);
        if (slot != null) {
            return slot.nextFrame();
        }
        return false;
    }

    public Future<Boolean> submitSlot(int slotId) {
        Slot slot = slots.get(slotId);
        if (slot != null) {
            // Runs the same nextFrame call as isReady, but on a pool thread; an unknown id gets
            // null.
            return executor.submit(slot.toCallable());
        } else {
            return null;
        }
    }

    public void prepareSlot(int slotId) {
        Slot slot = this.slots.get(slotId);
        // Only particle and motion-graphics slots are prepared; any other kind, or an unknown id,
        // throws.
        if (slot instanceof ParticleSlot) {
            ((ParticleSlot) slot).prepare();
        } else if (slot instanceof MotionGraphicsSlot) {
            ((MotionGraphicsSlot) slot).prepare();
        } else {
            throw new InvalidParameterException("The specified slotID is not a stream slot.");
        }
    }

    public void connectStream(int slotId, SampleSink sink, Runnable initializer) throws IOException {
        Slot slot = this.slots.get(slotId);
        if (slot instanceof StreamSlot) {
            StreamSlot streamSlot = (StreamSlot) slot;
            streamSlot.connect(sink, initializer);
        } else {
            throw new InvalidParameterException("The specified slotID is not a stream slot.");
        }
    }

    public void setSink(int slotId, BitmapSink sink) {
        Slot slot = this.slots.get(slotId);
        if (slot instanceof ImageFileSlot) {
            ((ImageFileSlot) slot).setSink(sink);
        } else if (slot instanceof ColorPatternSlot) {
            ((ColorPatternSlot) slot).setSink(sink);
        } else if (slot instanceof ResourceImageSlot) {
            ((ResourceImageSlot) slot).setSink(sink);
        } else {
            throw new InvalidParameterException("The specified slotID is not a image slot.");
        }
    }

    /**
     * Interrupts running tasks and waits for them to finish, then releases every slot. Work
     * submitted after this is discarded.
     */
    public synchronized void shutdown() {
        // shutdownNow interrupts running tasks. The wait has practically no limit; if the thread
        // is interrupted during it, the interrupt flag is restored and the slots are still
        // released.
        executor.shutdownNow();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        releaseAll();
    }

    /**
     * The slot is released before it is removed, and an unknown id does nothing. Only this method,
     * releaseAll and shutdown hold the manager's lock.
     */
    synchronized public void releaseSlot(int slotId) {
        Slot slot = slots.get(slotId);
        if (slot != null) {
            slot.release();
            slots.delete(slotId);
        }
    }

    public final synchronized void releaseAll() {
        // Walks the stored values by index, then clears the array so every id becomes unknown.
        for (int i = 0, slotCount = slots.size(); i < slotCount; i++) {
            Slot slot = slots.valueAt(i);
            if (slot != null) {
                slot.release();
            }
        }
        slots.clear();
    }

    /**
     * Each slot kind reads a different part of the request. Streams get the whole request; image
     * files, particles and motion graphics get only its start time. Color patterns ignore the
     * request and redraw only if dirty. Resource image slots and unknown ids give false.
     */
    public boolean requestFrame(int slotId, FrameRequest frameRequest) throws IOException {
        Slot slot = this.slots.get(slotId);
        if (slot instanceof StreamSlot) {
            return ((StreamSlot) slot).render(frameRequest);
        } else if (slot instanceof ImageFileSlot) {
            return ((ImageFileSlot) slot).seekFrame(frameRequest.startTimeUs);
        } else if (slot instanceof ParticleSlot) {
            return ((ParticleSlot) slot).requestFrame(frameRequest.startTimeUs);
        } else if (slot instanceof MotionGraphicsSlot) {
            return ((MotionGraphicsSlot) slot).requestFrame(frameRequest.startTimeUs);
        } else if (slot instanceof ColorPatternSlot) {
            return ((ColorPatternSlot) slot).nextFrame();
        } else {
            return false;
        }
    }

    /**
     * Ignored for slots that are not streams, as is setTrimRange.
     */
    public void seekStream(int slotId, long timeUs) throws IOException {
        Slot slot = this.slots.get(slotId);
        if (slot instanceof StreamSlot) {
            ((StreamSlot) slot).seek(timeUs);
        }
    }

    public void setTrimRange(int slotId, long inUs, long outUs) {
        Slot slot = this.slots.get(slotId);
        if (slot instanceof StreamSlot) {
            ((StreamSlot) slot).setTrimRange(inUs, outUs);
        }
    }
}
