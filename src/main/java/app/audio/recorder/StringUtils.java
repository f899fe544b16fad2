package app.audio.recorder;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Text helpers: sizes, durations and times for display, cache keys built from several values,
 * and one-line memory reports for logs and out-of-memory messages.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Both null, or equal strings. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String toDisplayString(Object value) {
        return String.valueOf(value);
    }

    /** Bytes as B, KB, MB or GB with one decimal, for example "3.5 GB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** A duration in seconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** A time in milliseconds as mm:ss, or h:mm:ss from one hour on. */
    public static String formatTime(long millis) {
        long totalSeconds = millis / 1000;
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** MD5 hex of the values joined with '|': a file-name-safe key that changes with any value. */
    public static String digest(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(v);
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always present; keep a usable key all the same
            return Integer.toHexString(sb.toString().hashCode());
        }
    }

    public static String hashKey(String... values) {
        return digest((Object[]) values);
    }

    public static String buildKey(String... values) {
        return digest((Object[]) values);
    }

    /** This process's heap: used, free and the limit, in MB. */
    public static String getMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        return String.format(Locale.US, "Heap used %s, free %s, max %s",
                formatSize(rt.totalMemory() - rt.freeMemory()), formatSize(rt.freeMemory()),
                formatSize(rt.maxMemory()));
    }

    public static String getMemoryInfo() {
        return getMemoryUsage();
    }

    public static String memoryInfo() {
        return getMemoryUsage();
    }

    /** Logs the free space left when a write failed for want of it. */
    public static void reportFreeSpace(long availableBytes) {
        Log.w("StringUtils", "Free space: " + formatSize(availableBytes));
    }
}
