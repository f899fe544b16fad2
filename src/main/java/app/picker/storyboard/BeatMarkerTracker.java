/*
 * Works out which beat interval the playback position falls in and tells a PlaybackHost when that
 * interval changes. All times are microseconds. The progress, seek and buffer callbacks each pass
 * the current time to updateBeat. updateBeat calls findBeatIndex on a sorted copy of the beat
 * times. The index field holds the last reported interval and is also the first guess for the next
 * lookup. jumpTo sets that index directly and makes the next update be skipped.
 */
package app.picker.storyboard;

import app.image.MathUtils;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.PlaybackUtils;

import java.util.Arrays;
import java.util.Locale;

public class BeatMarkerTracker implements PlaybackCallback {

    /**
     * -1 means no interval has been reported yet; findBeatIndex starts its guess at 0 in that case
     * when the time is non-negative.
     */
    public int index = -1;
    public long[] beats;
    public boolean suppressNext = false;
    public PlaybackHost playback;

    // -- enabled

    public boolean enabled;

    // -- constructor

    public BeatMarkerTracker(PlaybackHost playback) {
        this.playback = playback;
        this.enabled = true;
    }

    // -- model

    /** @param beats, SORTED ascending */
    public void setBeats(final long[] beats) {
        // The copy keeps later changes to the caller's array from affecting lookups; the binary
        // search in findBeatIndex only works if the array is ascending. A null argument makes
        // Arrays.copyOf throw NullPointerException.
        this.beats = Arrays.copyOf(beats, beats.length);
    }

    public int getIndexAt(final long currentTime) {
        return this.findBeatIndex(currentTime);
    }

    public void jumpTo(int index) {
        // The next updateBeat call is used up without a lookup, so the chosen index holds even if
        // the next reported time still lies in the old interval.
        suppressNext = true;
        this.index = index;
    }

    // -- view

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    // -- playback

    @Override
    public void onProgress(final long currentTime, final long duration) {
        this.updateBeat(currentTime);
    }

    @Override
    public void onSeek(final long currentTime, final long duration) {
        this.updateBeat(currentTime);
    }

    @Override
    public void onBuffer(final long currentTime, long buffered) {
        this.updateBeat(currentTime);
    }

    @Override
    public void onComplete() { }

    @Override
    public boolean isPrepared() {
        return true;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void onSpeedChanged(int speed) {
        PlaybackUtils.onVolume(this, speed);
    }

    // -- events

    public void notifyPlaybackEnded() {
        this.playback.onEnded();
    }

    public void updateBeat(final long currentTime) {
        if (!this.enabled) return;
        if (this.suppressNext) {
            this.suppressNext = false; // User jumped to another beat
            return;
        }
        int newIndex = this.findBeatIndex(currentTime);
        // -1 comes back only when no beat starts at or before the time, so an empty or early
        // lookup never clears the reported index; an unchanged index fires no callback.
        if (newIndex != this.index && newIndex != -1) {
            this.index = newIndex;
            this.playback.onBeatChanged(this.index);
        }
    }

    /** us */
    public final int findBeatIndex(final long currentTime) {
        if (this.beats == null || this.beats.length == 0) return -1;

        // Before searching, the code tests the interval at the last index, then the one before it,
        // then the one after it, which covers steady playback and small seeks.
        int i = this.index;
        if (currentTime >= 0 && i == -1)
            i = 0;

        final int len = this.beats.length;
        // Example: beats {0, 1000000, 2000000, 3000000}, index 1, time 1500000 lies in [1000000,
        // 2000000], so 1 is returned again with no search.
        if (i + 1 < len &&
            this.isWithinBeat(currentTime, this.beats[i], this.beats[i+1]))
            return i; // Still in beat
        if (i > 0 && i < len &&
            this.isWithinBeat(currentTime, this.beats[i-1], this.beats[i]))
            return i-1; // Went back
        if (i + 2 < len &&
            this.isWithinBeat(currentTime, this.beats[i+1], this.beats[i+2]))
            return i+1; // Went forward

        // At or within 0.5 s after the last beat
        if (currentTime == this.beats[len-1] ||
            this.isWithinBeat(currentTime, this.beats[len-1], this.beats[len-1] + 500000))
            return len-2;

        // us: playbackTime, beats[]
        i = Arrays.binarySearch(this.beats, currentTime);
        if (i < 0)
            i = -i-2; // insertion point - 1

        return i;
    }

    /** us: beginUs, endUs */
    public final boolean isWithinBeat(final long playTime, long begin, long end) {
        return MathUtils.inRangeLong(playTime, begin, end);
    }

    // -- debug

    /** @return the beats formatted as "[mm:ss.SSS, ...]". */
    public String describeBeats() {
        // A null array prints as "null" here; an empty array prints as the array's identity
        // string.
        if (this.beats == null || this.beats.length == 0)
            return "N/A time = " + this.beats;
        String s = "[" + formatTime(this.beats[0]);
        for (int i = 1; i < this.beats.length; i++)
            s += ", " + formatTime(this.beats[i]);
        return s + "]";
    }

    /** @param timeUs, microseconds
     * @return "00:00.000" */
    public static String formatTime(final long timeUs) {
        // A negative time is formatted as a minus sign followed by its absolute value.
        if (timeUs < 0)
            return "-" + formatTime(-timeUs);
        // The time is first truncated to whole milliseconds. Example: 83456000 us becomes 83456
        // ms, so millis is 456, seconds 83, minutes 1 and seconds 23, giving "01:23.456".
        long seconds = timeUs / 1000, millis = seconds % 1000;
        seconds = seconds / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, millis);
    }

}
