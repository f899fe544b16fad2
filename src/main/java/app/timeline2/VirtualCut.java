/*
 * Cut tied to a parent cut through previous, holding a frameTime that is mapped onto its timeline
 * span. Its Ken Burns TimeWarp is built lazily from frameTime, and initStabilizer combines the
 * parent's stabilizer with that TimeWarp. A monitor on lock lets a thread block in
 * waitForPreProcessing until another thread calls notifyPreProcessingReady.
 */
package app.timeline2;

import app.text.layout.TimeWarp;
import com.torletro.stabilizer.StabilizerGLFX;

import java.util.ArrayList;
import java.util.List;

public class VirtualCut extends Cut {

    public static final String TAG = VirtualCut.class.getSimpleName();

    public long frameTime = 0;
    /**
     * Guards preProcessingReady. notifyPreProcessingReady and waitForPreProcessing must both hold
     * this lock.
     */
    public final Object lock = new Object();
    /**
     * Only notifyPreProcessingReady sets this in this class, and nothing here resets it, so once
     * it is true every later wait returns at once.
     */
    public boolean preProcessingReady = false;

    @Override
    public TimeWarp getKenBurns()
    {
        // Built once and then cached: with frameTime 5000 and a timeline span of 1000 to 3000, the
        // TimeWarp covers 5000 to 5001 with duration 2000. Changing frameTime or the span later
        // does not rebuild it.
        if (kenBurns == null) {
            kenBurns = new TimeWarp(frameTime, frameTime + 1, false, false);
            kenBurns.setDuration(getTimelineEnd() - getTimelineStart());
        }
        return kenBurns;
    }

    @Override
    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();
        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", TimelineTime " + timelineStart + " ~ " +
                timelineEnd + ", FrameTime " + frameTime + ", Parent cut " + previous + ", Media " +
                getMedia() + "]\n");

        lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", rotation  " + rotation + "]\n");

        // Reads the stabilizer's data file name, so stabilized must be true only when a stabilizer
        // is present, as initStabilizer arranges.
        if (stabilized) {
            lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", stabilization " +
                    stabilizer + ", data file " +
                    stabilizer.getStabilizationDataFileName() + "]\n");
        }

        if (roiEffect != null) {
            lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", Begin ROI begin " +
                    roiEffect.getBegin() + "]\n");
            lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", End ROI " +
                    roiEffect.getEnd() + "]\n");
        }

        if (instaFill) {
            lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", InstaFill Blur enabled]\n");

        }

        if (instaFillBackground != null) {
            lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", InstaFill background=" +
                    instaFillBackground + "]\n");
        }

        if (effects != null) {
            lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", Effect count " + effects.size() + "]\n");

            // Each effect describes itself one level deeper, in list order.
            for (int i = 0; i < effects.size(); i++)
                lines.addAll(effects.get(i).describe(indent + 1));
        } else {
            lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", null EffectList]\n");
        }
        lines.add(indent_str + "[CutVirtual " + this.hashCode() + ", end]\n");

        return lines;
    }

    public long getFrameTime() {
        return frameTime;
    }

    public void setFrameTime(long frameTime) {
        this.frameTime = frameTime;
    }

    public void notifyPreProcessingReady() {
        synchronized (lock) {
            log2("setPreProcessingReady()");
            preProcessingReady = true;
            // notifyAll wakes every thread waiting in waitForPreProcessing on this cut, not just
            // one.
            lock.notifyAll();
        }
    }

    public void initStabilizer() {
        // previous must be non-null. The parent's stabilizer is combined with this cut's TimeWarp,
        // which getKenBurns creates here if needed, so frameTime and the timeline bounds should be
        // set before this call.
        if (this.previous.isStabilized()) {
            this.stabilized = true;
            StabilizerGLFX parentStabilizer = this.previous.stabilizer;
            this.stabilizer = new StabilizerGLFX(parentStabilizer, getKenBurns());
        } else {
            this.stabilized = false;
            // Both fields are cleared together, so describe does not see stabilized without a
            // stabilizer.
            this.stabilizer = null;
        }
    }

    public void waitForPreProcessing()
            throws InterruptedException {
        synchronized (lock) {
            // The loop re-checks the flag after each wake, which covers spurious wakeups and a
            // notify that came before the wait began.
            while (!preProcessingReady) {
                log2("waitForPreProcessing(), wait");
                lock.wait();
            }
        }
        // Logged after the lock has been released.
        log2("waitForPreProcessing(), done");
    }

    private void log2(String message, Object... args) {
    }

    @Override
    public String toString() {
        // previous is printed through its own toString, so a chain of virtual cuts prints each
        // ancestor in turn. getMedia must return non-null here.
        return "[CutVirtual " + this.hashCode() + ", TimelineTime " + timelineStart + " ~ " + timelineEnd +
                ", FrameTime " + frameTime + ", Parent cut " + previous + ", Media " + getMedia().getFileName() +
                "]";
    }
}
