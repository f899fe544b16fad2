/*
 * Describes how a trimmed range, from in to out in microseconds, is played back: speed, easing at
 * either end, reverse, how many plays and whether repeats alternate direction. One pass is timed
 * by TimeWarp with easing and speed applied, and the total adds the raw trimmed length for every
 * extra play. Equality and hashing look only at speed, easing, plays and reverse, so timings over
 * different ranges compare equal.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import app.text.layout.TimeWarp;

public class ClipTiming implements Cloneable {

  public static final String TAG = ClipTiming.class.getSimpleName();

  @SerializedName("inTimeUs")
  private long inTimeUs;

  @SerializedName("outTimeUs")
  private long outTimeUs;

  @SerializedName("speed")
  private double speed = 1;

  @SerializedName("easeIn")
  private boolean easeIn = false;

  @SerializedName("easeOut")
  private boolean easeOut = false;

  @SerializedName("speedAtLast")
  private boolean speedAtLast = true;

  @SerializedName("reverse")
  private boolean reverse = false;

  /**
   * A count of 0 or below still yields one pass in getTotalDurationUs, because Math.max clamps the
   * extra plays at zero.
   */
  @SerializedName("plays")
  private int plays = 1;

  @SerializedName("replayWithReverse")
  private boolean replayWithReverse = false;

  @SerializedName("reverseVideoPath")
  private String reverseVideoPath;

  public ClipTiming() {

  }

  public void setPlays(int plays) {
    this.plays = plays;
  }

  public void setReplayWithReverse(boolean replayWithReverse) {
    this.replayWithReverse = replayWithReverse;
  }

  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  public void setReverseVideoPath(String reverseVideoPath) {
    this.reverseVideoPath = reverseVideoPath;
  }

  public void setSpeedAtLast(boolean speedAtLast) {
    this.speedAtLast = speedAtLast;
  }

  public void setSpeed(double speed) {
    this.speed = speed;
  }

  /**
   * Object.clone does not throw for a Cloneable class, so the null return is not reached.
   */
  public ClipTiming copy() {
    try {
      return (ClipTiming) this.clone();
    } catch (CloneNotSupportedException e) {
    }
    return null;
  }

  /**
   * With in 0, out 2,000,000, plays 3 and replayWithReverse set, the extra term is 2,000,000 × (2
   * × 2) = 8,000,000, added to the eased and sped-up first pass.
   */
  public long getTotalDurationUs() {
    return getEffectiveDurationUs() +
        getDurationUs() * (Math.max(plays - 1, 0) * (isReplayWithReverse() ? 2 : 1));
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public long getInTimeUs() {
    return inTimeUs;
  }

  @Override
  public boolean equals(Object obj) {
    // Ignores the trim range, speedAtLast, replayWithReverse and reverseVideoPath; a null argument
    // fails the instanceof check.
    if (!(obj instanceof ClipTiming)) return false;
    ClipTiming other = (ClipTiming) obj;
    return this.speed == other.speed &&
        this.easeIn == other.easeIn &&
        this.easeOut == other.easeOut &&
        this.plays == other.plays &&
        this.reverse == other.reverse;
  }

  @Override
  public int hashCode() {
    // Adding 0.0 maps -0.0 to 0.0, which equals treats as the same speed.
    return Objects.hash(speed + 0.0, easeIn, easeOut, plays, reverse);
  }

  public long getDurationUs() {
    return this.outTimeUs - this.inTimeUs;
  }

  public long getOutTimeUs() {
    return outTimeUs;
  }

  public int getPlays() {
    return plays;
  }

  public String getReverseVideoPath() {
    return reverseVideoPath;
  }

  public long getEffectiveDurationUs() {
    return TimeWarp.getTimeWarpDuration(inTimeUs, outTimeUs, easeIn, easeOut, speed);
  }

  public double getSpeed() {
    return speed;
  }

  /**
   * Exact comparison, so only a speed of exactly 1 counts as unchanged.
   */
  public boolean isSpeedChanged() {
    return speed != 1;
  }

  public boolean isEaseIn() {
    return easeIn;
  }

  public boolean isEaseOut() {
    return easeOut;
  }

  public boolean isReplayWithReverse() {
    return replayWithReverse;
  }

  public boolean isReverse() {
    return reverse;
  }

  public boolean isSpeedAtLast() {
    return speedAtLast;
  }

  public void setEaseIn(boolean easeIn) {
    this.easeIn = easeIn;
  }

  public void setEaseOut(boolean easeOut) {
    this.easeOut = easeOut;
  }

  public void setInTimeUs(long inTimeUs) {
    this.inTimeUs = inTimeUs;
  }

  public void setOutTimeUs(long outTimeUs) {
    this.outTimeUs = outTimeUs;
  }
}
