/*
 * Holds an audio gain with a mute flag, fade-in and fade-out ranges, and a list mapping times to
 * weights. The five-argument constructor turns each non-empty fade range into two keyframes
 * ramping between 0 and the gain. Every getter and setKeyFrame take the shared ReentrantLock, and
 * lock()/unlock() hand that lock to callers who need several reads to agree. weightUpdated goes
 * true whenever a keyframe is stored and false only through resetWeightUpdated, so a consumer can
 * poll it for changes.
 */
package app.effect;

import app.effect2.KeyframeList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AudioEffect {
    public double gain;
    public long fadeInStart;
    public long fadeInEnd;
    public long fadeOutStart;
    public long fadeOutEnd;
    public boolean muted;
    public boolean weightUpdated;

    public KeyframeList<Long, Double> keyFrames = new KeyframeList<>();
    public int effectType = 0;
    public boolean loaded = false;

    public AudioEffect(double g) {
        gain = g;
        // -1 marks each fade bound as unset, the same sentinel the other constructor tests before
        // it adds keyframes.
        fadeInStart = -1;
        fadeInEnd = -1;
        fadeOutStart = -1;
        fadeOutEnd = -1;
        muted = false;
        weightUpdated = true;
    }

    public AudioEffect(double g, long fadeInStart, long fadeInDuration,long fadeOutStart, long fadeOutDuration) {
        gain = g;
        this.fadeInStart = fadeInStart;
        // Each end is start plus duration: a start of 1000 with a duration of 500 gives an end of
        // 1500, so the keyframes become (1000, 0.0) and (1500, g).
        this.fadeInEnd = fadeInStart + fadeInDuration;
        this.fadeOutStart = fadeOutStart;
        this.fadeOutEnd = fadeOutStart + fadeOutDuration;
        log("AudioFX(gain %f), fadeIn %d~%d, fadeOut %d~%d",
                g,
                this.fadeInStart,
                this.fadeInEnd,
                this.fadeOutStart,
                this.fadeOutEnd);
        // A zero duration makes the end equal the start and adds no ramp. A start of -1 skips the
        // range entirely.
        if(fadeInStart != -1 && fadeInEnd != fadeInStart){
            keyFrames.put(fadeInStart, 0.0);
            keyFrames.put(fadeInEnd,  g);
        }
        if(fadeOutStart != -1 && fadeOutEnd != fadeOutStart){
            keyFrames.put(fadeOutStart, g);
            keyFrames.put(fadeOutEnd, 0.0);
        }
        muted = false;
        weightUpdated = true;
    }

    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Keyframes are copied through setKeyFrame, so the adjacency check applies and the copy starts
     * with weightUpdated true. muted, effectType, loaded, version and pending are not copied and
     * keep the defaults set by the constructor and the field initialisers.
     */
    public AudioEffect copy() {
        AudioEffect newFx = new AudioEffect(gain);
        newFx.fadeInStart = fadeInStart;
        newFx.fadeInEnd = fadeInEnd;
        newFx.fadeOutStart = fadeOutStart;
        newFx.fadeOutEnd = fadeOutEnd;
        int size = keyFrames.size();
        for(int i=0; i<size; i++) {
            newFx.setKeyFrame(keyFrames.getKey(i), keyFrames.getValue(i));
        }
        return newFx;
    }

    public int version = 0;

    public boolean pending = false;

    public int getVersion() {
        lock.lock();
        try{
            return version;

        }finally {
            lock.unlock();
        }
    }

    public int getEffectType() {
        lock.lock();
        try{
            return effectType;

        }finally {
            lock.unlock();
        }
    }

    public double getEffectiveGain() {
        lock.lock();
        try{
            return muted?0.0:gain;

        }finally {
            lock.unlock();
        }
    }

    public int getKeyFrameCount() {
        lock.lock();
        try{
            return keyFrames.size();

        }finally {
            lock.unlock();
        }
    }

    public long getKeyFrameTime(int idx) {
        lock.lock();
        try{
            return keyFrames.getKey(idx);

        }finally {
            lock.unlock();
        }
    }

    public double getKeyFrameWeight(int idx) {
        lock.lock();
        try{
            return keyFrames.getValue(idx);

        }finally {
            lock.unlock();
        }
    }

    public boolean isPending() {
        lock.lock();
        try{
            return pending;

        }finally {
            lock.unlock();
        }
    }

    public boolean isMuted() {
        lock.lock();
        try{
            return muted;

        }finally {
            lock.unlock();
        }
    }

    public boolean isLoaded() {
        lock.lock();
        try{
            return this.loaded;

        }finally {
            lock.unlock();
        }
    }

    public boolean isWeightUpdated() {
        lock.lock();
        try{
            return weightUpdated;

        }finally {
            lock.unlock();
        }
    }

    /**
     * Exposes the same reentrant lock the getters use, so the getters still work while a caller
     * holds it. Each lock() needs a matching unlock().
     */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void resetWeightUpdated() {
        lock.lock();
        try{
            log("resetWeightUpdatedStatus()");
            weightUpdated = false;

        }finally {
            lock.unlock();
        }
    }

    public void setKeyFrame(long uSecs, double weight) {

        // A keyframe is dropped when one already sits exactly one unit before or after it. With a
        // key at 1000, setting 1001 is ignored but 1002 is stored. An equal time passes this check
        // and goes to put.
        if(keyFrames.keys().contains(uSecs - 1) ||
                keyFrames.keys().contains(uSecs + 1)){
            //
            // a key frame right next to this time is already there
            //
            return;
        }

        lock.lock();
        try{
            log("setKeyFrame(time %d, weight %f)", uSecs, weight);

            keyFrames.put(uSecs, weight);
            weightUpdated = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return String.format("[AudioFX %d, gain %f, muted %b, fadeIn %d~%d, fadeOut %d~%d, Effect %s]",
                hashCode(),
                gain,
                muted,
                fadeInStart,
                fadeInEnd,
                fadeOutStart,
                fadeOutEnd,
                effectType);
    }

    /**
     * Each indent level adds "..", so level 2 prefixes "....". The keyframe and end lines end in
     * "\n" but the header line does not.
     */
    public List<String> describe(int indentLevel) {
        List<String> lines = new ArrayList<>();

        String indent = "";
        for(int i=0; i<indentLevel; i++) {
            indent += "..";
        }
        lines.add(indent + this.toString());

        for(int i=0; i<keyFrames.size(); i++) {
            lines.add(indent + ".[KeyFrame " + keyFrames.getKey(i) + ", value " + keyFrames.getValue(i) + "]\n");
        }

        lines.add(indent + "[AudioFX " + this.hashCode() + ", end]\n");

        return lines;
    }

    /**
     * The body is empty, so log calls print nothing; only their arguments are evaluated.
     */
    public final void log(String format, Object... args) {
    }

}
