/*
 * Pairs a PiPEffect with a used flag and orders headers by the effect's position, so a sorted list
 * follows effect positions. Every logging and formatting method passes this object to the matching
 * static Logs method.
 */
package d.c.a.y.presets.model;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.timeline.PiPEffect;

import java.util.Date;

public class EffectHeader implements Comparable<EffectHeader>, Logger2{

    public boolean used;
    /**
     * May be null, in which case compareTo treats this header as equal to any other.
     */
    public PiPEffect effect;

    public EffectHeader(boolean used, PiPEffect fx) {
        this.used = used;
        this.effect = fx;
    }

    @Override
    public int compareTo(EffectHeader o) {
        // A null argument ranks below this header, and a missing effect on either side compares as
        // equal. Positions 0.2 and 0.5 give -1, but a header with a null effect gives 0 against
        // every header.
        if (o == null) return 1;
        if (this.effect != null && o.effect != null) {
            return Float.compare(effect.getPosition(), o.effect.getPosition());
        }
        return 0;
    }

    @Override
    public String toString() {
        // Prints as Header{use = true, fx = ...}, using the effect's own toString, or null.
        return "Header{" +
                "use = " + used +
                ", fx = " + effect + '}';
    }

    /**
     * This and the remaining overrides keep no state and add nothing to what Logs does.
     */
    @Override
    public String formatTimestamp(String format, long time) {
        return Logs.formatTimestamp(this, format, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logErrorFormat(String format, Object... args) {
        Logs.logErrorFormat(this, format, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logDebug(String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public void logWarningCause(String message, Throwable e) {
        Logs.logWarningCause(this, message, e);
    }

    @Override
    public void logInfoFormat(String format, Object... args) {
        Logs.logInfoFormat(this, format, args);
    }

    @Override
    public String formatMessage(String format, Object... args) {
        return Logs.formatMessage(this, format, args);
    }

    @Override
    public void logDebugFormat(String format, Object... args) {
        Logs.logDebugFormat(this, format, args);
    }

    @Override
    public void logWarning(String message) {
        Logs.logWarning(this, message);
    }

    @Override
    public void logWarningFormat(String format, Object... args) {
        Logs.logWarningFormat(this, format, args);
    }

    @Override
    public void logErrorCause(String message, Throwable e) {
        Logs.logErrorCause(this, message, e);
    }

    @Override
    public String formatDate(String format, Date date) {
        return Logs.formatDate(this, format, date);
    }
}
