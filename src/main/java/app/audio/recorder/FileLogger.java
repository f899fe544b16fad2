/*
 * Buffers log records in memory and writes them in batches to timestamped text files, and also
 * sends them to logcat when logging is allowed. verbose, debug and error add to one shared queue
 * only while file logging is on. A record with a throwable is written at once; other records wait
 * for a self-repeating task posted to the handler given to setHandler. Each write opens a file on
 * demand through initLogFile, and any write or flush error closes the writers so the next write
 * starts a fresh file. All queue and writer state is static and shared across the process.
 */
package app.audio.recorder;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class FileLogger {
    /**
     * Delay in milliseconds between the periodic flushes that scheduleFlush posts.
     */
    public static int flushDelayMs = 1000;
    /**
     * The current file and its two writers are opened together in initLogFile. After a write or
     * flush error all three are set back to null, so the next flush opens a new file.
     */
    public static FileWriter fileWriter = null;
    public static BufferedWriter bufferedWriter = null;
    public static File logFile = null;
    /**
     * When null, getLogDirectory uses a "log" folder under the external storage root.
     */
    public static String logDirectory = null;
    public static String logFilePrefix = "Log";
    public static boolean logToFile = false;
    /**
     * Created lazily by enqueue and read or changed only inside the synchronized enqueue and
     * flushQueueToFile.
     */
    public static Queue<LogEntry> queue = null;
    public static Handler handler = null;
    /**
     * When true, logcat output is sent even if the isLoggable check in shouldSkipLog fails.
     */
    public static boolean forceLog = false;

    /**
     * One pending record. writeEntry prints each non-null field in declaration order, followed by
     * a tab.
     */
    public static class LogEntry {
        public String time = null;
        public String tag = null;
        public String message = null;
        public String extra = null;
        public Throwable throwable = null;

        public LogEntry(String time, String tag, String message, String extra, Throwable throwable) {
            this.time = time;
            this.tag = tag;
            this.message = message;
            this.extra = extra;
            this.throwable = throwable;
        }
    }

    /**
     * Only controls whether new records are queued; records already queued are still flushed, and
     * an open file stays open.
     */
    public static void setLogToFile(boolean enable) {
        Log.d("com.torletro.utility.Log", "setEnableLogToFile() bEnable=" + enable);
        logToFile = enable;
    }

    public static String getLogDirectory() {
        if (logDirectory != null) {
            return logDirectory;
        }
        return Environment.getExternalStorageDirectory() + File.separator + "log";
    }

    /**
     * The stack trace comes last and can span several lines. On a write error the shared static
     * writers are closed and cleared; this also ends the drain loop in flushQueueToFile, so later
     * records stay queued.
     */
    public static void writeEntry(LogEntry entry, BufferedWriter bWriter) {
        StringBuilder logline = new StringBuilder();
        if (entry.time != null) {
            logline.append(entry.time + "\t");
        }
        if (entry.tag != null) {
            logline.append(entry.tag + "\t");
        }
        if (entry.message != null) {
            logline.append(entry.message + "\t");
        }
        if (entry.extra != null) {
            logline.append(entry.extra + "\t");
        }
        if (entry.throwable != null) {
            logline.append(getStackTrace(entry.throwable));
        }
        if (bWriter != null) {
            try {
                bWriter.write(logline.toString());
                bWriter.newLine();
            } catch (Exception e) {
                Log.e("com.torletro.utility.Log", "writeDataToFile(), write fail. " + e.toString());
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                        bufferedWriter = null;
                    }
                    if (fileWriter != null) {
                        fileWriter.close();
                        fileWriter = null;
                    }
                    logFile = null;
                } catch (Exception ee) {
                    Log.e("com.torletro.utility.Log", "writeDataToFile(), close fail, " + e.toString());
                }
            }
        }
    }

    /**
     * File queueing does not depend on shouldSkipLog, so records reach the file even when logcat
     * output is suppressed. Returns 0 when skipped, otherwise the result of Log.v.
     */
    public static int verbose(String TAG, String MESSAGE) {
        if (logToFile) {
            enqueue("VERBOSE", TAG, MESSAGE, null);
        }
        if (shouldSkipLog()) {
            return 0;
        }
        return Log.v(TAG, MESSAGE);
    }

    public static int debug(String TAG, String MESSAGE) {
        if (logToFile) {
            enqueue("DEBUG", TAG, MESSAGE, null);
        }
        if (shouldSkipLog()) {
            return 0;
        }
        return Log.d(TAG, MESSAGE);
    }

    public static int error(String TAG, String MESSAGE, Throwable tr) {
        if (logToFile) {
            enqueue("ERROR", TAG, MESSAGE, tr);
        }
        if (shouldSkipLog()) {
            return 0;
        }
        return Log.e(TAG, MESSAGE, tr);
    }

    public static int error(String TAG, String MESSAGE) {
        if (logToFile) {
            enqueue("ERROR", TAG, MESSAGE, null);
        }
        if (shouldSkipLog()) {
            return 0;
        }
        return Log.e(TAG, MESSAGE);
    }

    /**
     * isLoggable checks the level set for the literal tag "LOG_TAG", not the caller's tag. With no
     * level configured, Android's default of INFO makes VERBOSE not loggable, so output is skipped
     * unless forceLog is set.
     */
    public static boolean shouldSkipLog() {
        if (forceLog) {
            return false;
        }
        return !Log.isLoggable("LOG_TAG", Log.VERBOSE);
    }

    public static String getStackTrace(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    /**
     * Keeps the five most recently modified entries of the folder and deletes the oldest ones;
     * with 8 files, the 3 oldest go. It counts every entry in the folder, and it runs before the
     * new file is created, so six can exist afterwards.
     */
    public static void checkLogFiles() {
        Log.d("com.torletro.utility.Log", "checkLogFiles()");
        String folderName = getLogDirectory();
        File folder = new File(folderName);
        if (!folder.exists()) {
            folder.mkdir();
        }
        File[] files = folder.listFiles();
        int nLength = 0;
        if (files != null) {
            nLength = files.length;
        }
        Log.d("com.torletro.utility.Log", "checkLogFiles(), " + nLength + " files in folder " + folderName);
        int nThreshold = 5;
        if (nLength > nThreshold) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File lhs, File rhs) {
                    return Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
                }
            });
            for (int index = 0; index < nLength - nThreshold; index++) {
                Log.d("com.torletro.utility.Log", "checkLogFiles(), delete " + files[index].toString());
                files[index].delete();
            }
        }
    }

    /**
     * Stamps the record with the current time to the millisecond. The level goes into the entry's
     * tag slot, the tag into message and the message into extra, so the written line reads time,
     * level, tag, message.
     */
    public static synchronized void enqueue(String logLevel, String tag, String message, Throwable throwable) {
        if (queue == null) {
            queue = new LinkedList<>();
        }
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.getDefault()).format(new Date());
        LogEntry entry = new LogEntry(time, logLevel, tag, message, throwable);
        queue.add(entry);
        // Passing false writes the record now without starting a second periodic flush chain.
        if (throwable != null) {
            flushQueueToFile(false);
        }
    }

    /**
     * If the file cannot be opened, the queue is kept for a later attempt. The early return still
     * reschedules when requested, so the periodic flush chain continues.
     */
    public static synchronized void flushQueueToFile(boolean scheduleFlush) {
        Log.d("com.torletro.utility.Log", "flushQueueToFile() enter");
        if (queue != null && queue.size() > 0) {
            if (!initLogFile()) {
                if (scheduleFlush) {
                    scheduleFlush();
                }
                return;
            }
            // Stops early if writeEntry cleared the writer after a failed write; the unwritten
            // records stay in the queue for the next flush.
            while (queue.size() > 0 && bufferedWriter != null) {
                LogEntry entry = queue.poll();
                if (entry != null) {
                    writeEntry(entry, bufferedWriter);
                }
            }
            // On a flush failure, both writers are closed and all three fields are cleared so that
            // initLogFile opens a new file next time.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.flush();
                } catch (Exception e) {
                    Log.e("com.torletro.utility.Log", "flushQueueToFile() failed. flush failed, " + e.toString());
                    try {
                        bufferedWriter.close();
                    } catch (Exception ee) {
                        Log.e("com.torletro.utility.Log", "flushQueueToFile(), close fail, " + ee.toString());
                    }
                    try {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (Exception ee) {
                        Log.e("com.torletro.utility.Log", "flushQueueToFile(), close fail, " + ee.toString());
                    }
                    bufferedWriter = null;
                    fileWriter = null;
                    logFile = null;
                }
            }
        }
        // True keeps the periodic chain running; the immediate flush from enqueue passes false, so
        // no extra chain appears.
        if (scheduleFlush) {
            scheduleFlush();
        }
    }

    /**
     * Returns true at once when the file and both writers are open. Otherwise it tries up to 10
     * timestamped names, skipping any path that already exists, and a later successful attempt
     * sets success back to true. flushQueueToFile calls it while holding the class lock.
     */
    public static boolean initLogFile() {
        boolean success = true;
        if (logFile == null || fileWriter == null || bufferedWriter == null) {
            // Old files are pruned only when no current file is set.
            if (logFile == null) {
                checkLogFiles();
            }
            int tryCount = 0;
            while (logFile == null && tryCount < 10) {
                File file = new File(getFileNameByTime());
                // The name carries milliseconds, so a retry after a clash normally gets a new
                // name. An existing directory with that name also counts as taken.
                if (!file.exists() || !file.isFile()) {
                    try {
                        if (file.createNewFile()) {
                            logFile = file;
                            fileWriter = new FileWriter(logFile);
                            bufferedWriter = new BufferedWriter(fileWriter);
                            success = true;
                        } else {
                            Log.e("com.torletro.utility.Log", "initLogFile(), createNewFile() failed.");
                        }
                    } catch (Exception e) {
                        Log.e("com.torletro.utility.Log", "initLogFile() fail, " + e.toString());
                        success = false;
                    }
                } else {
                    Log.d("com.torletro.utility.Log", "initLogFile(), try again.");
                    success = false;
                }
                tryCount++;
            }
        }
        if (!success) {
            Log.e("com.torletro.utility.Log", "initLogFile() failed.");
        }
        return success;
    }

    public static void setLogFilePrefix(String prefix) {
        logFilePrefix = prefix;
    }

    /**
     * Builds directory, separator, prefix, "#", then year_month_day#hour:minute:second:millis and
     * ".txt", in the default locale.
     */
    public static String getFileNameByTime() {
        String time = new SimpleDateFormat("yyyy_MM_dd#HH:mm:ss:SSS", Locale.getDefault()).format(new Date());
        StringBuilder fileName = new StringBuilder();
        fileName.append(getLogDirectory());
        fileName.append(File.separator);
        fileName.append(logFilePrefix + "#" + time);
        fileName.append(".txt");
        Log.d("com.torletro.utility.Log", "getFileNameByTime(): " + fileName.toString());
        return fileName.toString();
    }

    /**
     * Each call posts its own self-repeating flush task, so calling it again adds another chain
     * rather than replacing the first.
     */
    public static synchronized void setHandler(Handler h) {
        handler = h;
        scheduleFlush();
    }

    /**
     * With no handler nothing is scheduled, and records without a throwable wait until a record
     * with a throwable forces a flush.
     */
    public static void scheduleFlush() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    FileLogger.flushQueueToFile(true);
                }
            }, flushDelayMs);
        }
    }

    public static void setForceLog(boolean force) {
        forceLog = force;
    }
}
