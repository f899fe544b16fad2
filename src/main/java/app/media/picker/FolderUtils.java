/*
 * Shared static state for the picker package. It holds a preference holder, a Logger2 instance for
 * code that has no Logger2 of its own, a BitmapProcessor, a filter that accepts only directories,
 * and two maps keyed by path. The class has no methods; each field is set up once when the class
 * loads.
 */
package app.media.picker;

import app.image.BitmapProcessor;
import d.e.a.logging.Logger2;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FolderUtils {
    public static final ReadTabLogHolder readTabLog = new ReadTabLogHolder();

    /**
     * Anonymous Logger2 for static contexts; every member forwards to Logger2.DefaultImpls with
     * this instance as the receiver.
     */
    public static final Logger2 logger = new Logger2() {
        @Override
        public String formatTime(String pattern, long time) {
            return Logger2.DefaultImpls.formatTime(this, pattern, time);
        }

        @Override
        public void logInfo(String s) {
            Logger2.DefaultImpls.logInfo(this, s);
        }

        @Override
        public void logErrorFormatted(String format, Object... objects) {
            Logger2.DefaultImpls.logErrorFormatted(this, format, objects);
        }

        @Override
        public void logError(String s) {
            Logger2.DefaultImpls.logError(this, s);
        }

        @Override
        public String getTag() {
            return Logger2.DefaultImpls.getTag(this);
        }

        @Override
        public void logVerbose(String s) {
            Logger2.DefaultImpls.logVerbose(this, s);
        }

        @Override
        public void logWarnThrowable(String s, Throwable throwable) {
            Logger2.DefaultImpls.logWarnThrowable(this, s, throwable);
        }

        @Override
        public void logInfoFormatted(String format, Object... objects) {
            Logger2.DefaultImpls.logInfoFormatted(this, format, objects);
        }

        @Override
        public String format2(String format, Object... objects) {
            return Logger2.DefaultImpls.format2(this, format, objects);
        }

        @Override
        public void logVerboseFormatted(String format, Object... objects) {
            Logger2.DefaultImpls.logVerboseFormatted(this, format, objects);
        }

        @Override
        public void logWarn(String s) {
            Logger2.DefaultImpls.logWarn(this, s);
        }

        @Override
        public void logWarnFormatted(String format, Object... objects) {
            Logger2.DefaultImpls.logWarnFormatted(this, format, objects);
        }

        @Override
        public void logErrorThrowable(String s, Throwable throwable) {
            Logger2.DefaultImpls.logErrorThrowable(this, s, throwable);
        }

        @Override
        public String formatDate(String pattern, Date date) {
            return Logger2.DefaultImpls.formatDate(this, pattern, date);
        }
    };

    public static final BitmapProcessor fileHelper = new BitmapProcessor();
    /**
     * The method reference fits FileFilter.accept and lets only directories through. The field is
     * not final, so it can be replaced.
     */
    public static FileFilter directoryFilter = File::isDirectory;
    /**
     * A plain HashMap that is not synchronized and is shared by every user of this class.
     */
    public static final Map<String, Integer> countsByPath = new HashMap<>();
    /**
     * Also a plain, unsynchronized HashMap, shared by every user of this class.
     */
    public static final Map<String, Integer> indexByPath = new HashMap<>();
}
