/*
 * Holds the result of probing one media file as plain public fields: path, MIME type, coded and
 * display size, duration, rotation and a usable flag. A probe creates an instance and fills it,
 * and the two file stamps are set just before it is stored, so a later lookup can tell whether the
 * stored values still match the file on disk. Every Logger2 method forwards to Logs with this
 * instance as the source.
 */
package app.capability;

import java.util.Date;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

public class MediaInfo implements Logger2 {
    public String path;
    public String mimeType;
    /**
     * Coded size as read from the track or image; the display pair below can differ from it and
     * stays 0 when the probe finds no display size.
     */
    public int width, height;
    public int displayWidth, displayHeight;
    public long durationUs;
    /**
     * Starts at -1 rather than 0, and the video and image probes also leave -1 when they find no
     * rotation, so a caller cannot read -1 as a real angle.
     */
    public int rotation = -1;
    /**
     * Defaults to true; a blacklisted video gets a fresh instance with only this flag cleared and
     * every other field left at its default.
     */
    public boolean valid = true;

    /**
     * Stamps of the probed file, set when the info is stored in {@link MediaInfoDatabase}
     */
    public long fileSize;
    public long lastModified;


    @Override
    public String toString() {
        // Puts the MIME type first and the path last, with the coded size before the display size
        // in parentheses.
        return format2("%s, %sx%s (%sx%s), %s, %s", mimeType, width, height, displayWidth, displayHeight, durationUs, path);
    }

    @Override
    public String format2(String format, Object... args) {
        return Logs.format2(this, format, args);
    }

    @Override
    public String getTag() {
        return Logs.getTag(this);
    }

    @Override
    public String formatTime(String prefix, long millis) {
        return Logs.formatTime(this, prefix, millis);
    }

    @Override
    public String formatDate(String prefix, Date date) {
        return Logs.formatDate(this, prefix, date);
    }

    @Override
    public void logInfoFormatted(String msg, Object... args) {
        Logs.logInfoFormatted(this, msg, args);
    }

    @Override
    public void logErrorFormatted(String msg, Object... args) {
        Logs.logErrorFormatted(this, msg, args);
    }

    @Override
    public void logVerboseFormatted(String msg, Object... args) {
        Logs.logVerboseFormatted(this, msg, args);
    }

    @Override
    public void logWarnFormatted(String msg, Object... args) {
        Logs.logWarnFormatted(this, msg, args);
    }

    @Override
    public void logInfo(String msg) {
        Logs.logInfo(this, msg);
    }

    @Override
    public void logError(String msg) {
        Logs.logError(this, msg);
    }

    @Override
    public void logVerbose(String msg) {
        Logs.logVerbose(this, msg);
    }

    @Override
    public void logWarn(String msg) {
        Logs.logWarn(this, msg);
    }

    @Override
    public void logErrorThrowable(String msg, Throwable throwable) {
        Logs.logErrorThrowable(this, msg, throwable);
    }

    @Override
    public void logWarnThrowable(String msg, Throwable throwable) {
        Logs.logWarnThrowable(this,msg,throwable);
    }
}
