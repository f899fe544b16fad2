/*
 * Base for timeline items that keep trim points in microseconds, serialized by Gson, with a
 * duration worked out as out time minus in time rather than stored. Subclasses supply a title and
 * a file path. Every FlyerService logging and formatting method forwards to a static helper in
 * Logs or TimeFormatter, passing this clip as the first argument. Cloning is a field-by-field copy
 * from Object.clone.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import app.core.TimeFormatter;
import app.flyer.base.FlyerService;
import d.e.a.logging.Logs;

import java.util.Date;

public abstract class Clip implements Cloneable, FlyerService {

  /**
   * Trim start; getDurationUs subtracts it from outTimeUs, and no setter checks that the out time
   * stays at or after the in time.
   */
  @SerializedName("inTimeUs")
  private long inTimeUs;

  /**
   * Stored apart from the trim points; nothing here keeps it in step with them.
   */
  @SerializedName("originalDurationUs")
  private long originalDurationUs;

  @SerializedName("outTimeUs")
  private long outTimeUs;

  @SerializedName("type")
  private int type;

  public Clip() {

  }

  /**
   * Reads through the getters, so subclass overrides change the result; in 2,000,000 and out
   * 5,500,000 give 3,500,000 µs, and an out time before the in time gives a negative value.
   */
  public long getDurationUs() {
    return getOutTimeUs() - getInTimeUs();
  }

  public long getInTimeUs() {
    return inTimeUs;
  }

  public long getOriginalDurationUs() {
    return originalDurationUs;
  }

  public long getOutTimeUs() {
    return outTimeUs;
  }

  @Override
  public void logErrorFormatted(String format, Object... args) {
    Logs.logErrorFormatted(this, format, args);
  }

  @Override
  public void logError(String message) {
    Logs.logError(this, message);
  }

  @Override
  public String getTag() {
    return Logs.getTag(this);
  }

  @Override
  public void logVerbose(String message) {
    Logs.logVerbose(this, message);
  }

  @Override
  public void logWarnThrowable(String message, Throwable throwable) {
    Logs.logWarnThrowable(this, message, throwable);
  }

  @Override
  public void logInfoFormatted(String format, Object... args) {
    Logs.logInfoFormatted(this, format, args);
  }

  @Override
  public String format2(String format, Object... args) {
    return Logs.format3(this, format, args);
  }

  @Override
  public void logVerboseFormatted(String format, Object... args) {
    Logs.logVerboseFormatted(this, format, args);
  }

  @Override
  public void logInfo(String message) {
    Logs.logInfo(this, message);
  }

  @Override
  public void logWarn(String message) {
    Logs.logWarn(this, message);
  }

  /**
   * These time helpers take milliseconds while this class stores microseconds, so a clip time of
   * 3,500,000 µs must be passed as 3,500.
   */
  @Override
  public int toSeconds(long timeMs) {
    return TimeFormatter.toSeconds(this, timeMs);
  }

  @Override
  public void logWarnFormatted(String format, Object... args) {
    Logs.logWarnFormatted(this, format, args);
  }

  @Override
  public void logErrorThrowable(String message, Throwable throwable) {
    Logs.logErrorThrowable(this, message, throwable);
  }

  @Override
  public String formatMillis(long timeMs) {
    return TimeFormatter.formatMillis(this, timeMs);
  }

  @Override
  public String formatTime(String format, long timeMs) {
    return Logs.formatTime(this, format, timeMs);
  }

  @Override
  public String formatHms(long timeMs) {
    return TimeFormatter.formatHms(this, timeMs);
  }

  @Override
  public String formatDate(String format, Date date) {
    return Logs.formatDate(this, format, date);
  }

  @Override
  public String formatMinSec(long timeMs) {
    return TimeFormatter.formatMinSec(this, timeMs);
  }

  @Override
  public String formatMinSecTenth(long timeMs) {
    return TimeFormatter.formatMinSecTenth(this, timeMs);
  }

  public abstract String getTitle();

  public void setInTimeUs(long inTimeUs) {
    this.inTimeUs = inTimeUs;
  }

  public void setOriginalDurationUs(long originalDurationUs) {
    this.originalDurationUs = originalDurationUs;
  }

  public void setOutTimeUs(long outTimeUs) {
    this.outTimeUs = outTimeUs;
  }

  public abstract void setFilePath(String filePath);

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Clip's own fields are primitives, so the copy's trim points can change without affecting the
   * original.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
