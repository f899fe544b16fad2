package d.e.a.logging;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared bodies of the Logger2 methods; each takes the implementing instance as self.
 */
public final class Logs {

    public static String getTag(Logger2 self) {
        // The tag is rebuilt through reflection on every call; nothing is cached.
        final Class<?> cls = self.getClass();
        String tag = cls.isAnonymousClass()
                ? cls.getName() : cls.getSimpleName();
        // anonymous classes have no simple name, so strip the package from the binary name
        if (cls.isAnonymousClass()) {
            // For example "d.e.a.base.Outer$1" becomes "Outer$1".
            final int extraIndex = tag.lastIndexOf(".");
            if (extraIndex > 0) {
                tag = tag.substring(extraIndex + 1);
            }
        }
        // Falls back to a fixed tag if the name is null or empty.
        return TextUtils.isEmpty(tag) ? "Loggable" : tag;
    }

    public static String formatTime(Logger2 self, String format, long time) {
        // The time is in epoch milliseconds; going through self means an overridden formatDate is
        // used.
        return self.formatDate(format, new Date(time));
    }

    public static String formatDate(Logger2 self, String format, Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; Locale.US
        // keeps output the same on every device locale.
        final SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(date);
    }

    public static String format3(Logger2 self, String format, Object... args) {
        // With Locale.US, "%.2f" always uses a dot as the decimal separator.
        return String.format(Locale.US, format, args);
    }

    public static void logInfo(Logger2 self, String message ) {
        Log.i(self.getTag(), message);
    }

    public static void logVerbose(Logger2 self, String message) {
        Log.v(self.getTag(), message);
    }

    public static void logVerboseFormatted(Logger2 self, String format, Object... args) {
        // The formatted variants call back through self, so overrides of format2 and the plain log
        // methods apply.
        self.logVerbose(self.format2(format, args));
    }

    public static void logError(Logger2 self, String message) {
        Log.e(self.getTag(), message);
    }

    public static void logErrorThrowable(Logger2 self, String message, Throwable exception) {
        Log.e(self.getTag(), message, exception);
    }

    public static void logErrorFormatted(Logger2 self, String format, Object... args) {
        self.logError(self.format2(format, args));
    }


    public static void logInfoFormatted(Logger2 self, String format, Object... args) {
        self.logInfo(self.format2(format, args));
    }

    public static void logWarn(Logger2 self, String message) {
        Log.w(self.getTag(), message);
    }

    public static void logWarnThrowable(Logger2 self, String message, Throwable exception) {
        Log.w(self.getTag(), message, exception);
    }

    public static void logWarnFormatted(Logger2 self, String format, Object... args) {
        self.logWarn(self.format2(format, args));
    }
}
