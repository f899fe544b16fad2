/*
 * Static helpers for files, streams and content URIs. Deletion is built on isMissing and
 * deleteRecursively. deleteSafely first moves the entry aside under a time-tagged name.
 * ensureFile, ensureDirectory and copyStreamToFile call deleteSafely to clear a path whose entry
 * is of the wrong kind or must be replaced. openReader returns null on failure, and JsonUtils
 * passes that null on as "no result". closeQuietly is the shared cleanup for the stream helpers.
 * getFileUri and scanFile both build content URIs through a FileProvider whose authority is the
 * package name plus ".fileprovider".
 */
package app.image;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;

public class FileUtils
{
    /**
     * Shared static Logger2 in which every method forwards to the same-named Logs method, passing
     * this object as the first argument.
     */
    public static Logger2 logger = new Logger2()
    {
        @Override
        public String formatTime(String format, long time)
        {
            return Logs.formatTime(this, format, time);
        }

        @Override
        public void logInfo(String message)
        {
            Logs.logInfo(this, message);
        }

        @Override
        public void logErrorFormat(String format, Object... args)
        {
            Logs.logErrorFormat(this, format, args);
        }

        @Override
        public void logError(String message)
        {
            Logs.logError(this, message);
        }

        @Override
        public String getLogTag()
        {
            return Logs.getLogTag(this);
        }

        @Override
        public void logVerbose(String message)
        {
            Logs.logVerbose(this, message);
        }

        @Override
        public void logWarnThrowable(String message, Throwable exception)
        {
            Logs.logWarnThrowable(this, message, exception);
        }

        @Override
        public void logInfoFormat(String format, Object... args)
        {
            Logs.logInfoFormat(this, format, args);
        }

        @Override
        public String formatMessage(String format, Object... args)
        {
            return Logs.formatMessage(this, format, args);
        }

        @Override
        public void logVerboseFormat(String format, Object... args)
        {
            Logs.logVerboseFormat(this, format, args);
        }

        @Override
        public void logWarn(String message)
        {
            Logs.logWarn(this, message);
        }

        @Override
        public void logWarnFormat(String format, Object... args)
        {
            Logs.logWarnFormat(this, format, args);
        }

        @Override
        public void logErrorThrowable(String message, Throwable exception)
        {
            Logs.logErrorThrowable(this, message, exception);
        }

        @Override
        public String formatDate(String format, Date date)
        {
            return Logs.formatDate(this, format, date);
        }
    };

    /**
     * Closes each non-null argument in order. An IOException from one close is printed and the
     * loop goes on, so later closeables still get closed. A null array does nothing, and an
     * exception other than IOException propagates and skips the rest.
     */
    public static void closeQuietly(Closeable... closeables)
    {
        if (closeables == null) return;

        for (Closeable closeable : closeables)
        {
            if (closeable != null)
            {
                try
                {
                    closeable.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void ensureFile(File f)
    {
        if (f == null) return;
        // A directory at the path is removed first, with its contents, so that createNewFile can
        // put a regular file there; createNewFile leaves an existing file untouched.
        if (f.exists() && f.isDirectory())
        {
            FileUtils.deleteSafely(f);
        }
        if (!f.exists())
        {
            try
            {
                // A missing or unwritable parent directory makes this throw an IOException, which
                // is printed, and no file is created; the boolean result is ignored.
                f.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * return true if the file is deleted successfully or already does not exist
     * <p>
     * that is why use &amp; instead of &amp;&amp;. we want all children to be deleted
     */
    public static boolean deleteRecursively(File file)
    {
        boolean result = true;
        if (isMissing(file)) return true;
        if (file.isDirectory())
        {
            // listFiles returns null on an I/O error, and then no children are visited before the
            // delete below.
            File[] children = file.listFiles();
            if (children != null && children.length > 0)
                for (File child : children)
                {
                    result &= deleteRecursively(child);
                }
        }
        // Example: a directory holding two files, one of which can't be deleted, gives a false
        // result; the directory delete also fails because the directory is not empty, and false is
        // returned.
        return file.delete() & result;
    }

    /**
     * Renames the target to its absolute path with the current millisecond count appended (no
     * separator), then deletes the renamed entry. Returns the result of deleteRecursively on that
     * new path, or on the original path if the rename fails.
     */
    public static boolean deleteSafely(File file)
    {
        if (isMissing(file)) return true;

        long timeTag = System.currentTimeMillis();
        // The millisecond count is appended directly, so /cache/tmp at 12345 ms becomes
        // /cache/tmp12345. Once the rename succeeds the original path is free, and callers such as
        // ensureDirectory can recreate it straight away.
        File toDelete = new File(file.getAbsolutePath() + timeTag);
        // When the rename fails the entry is deleted where it is, so the path stays occupied if
        // that delete also fails.
        if (!file.renameTo(toDelete)) return FileUtils.deleteRecursively(file);

        return FileUtils.deleteRecursively(toDelete);
    }

    /**
     * Compute the digest for a file
     */
    public static String computeDigest(MessageDigest message, File file) throws
            IOException
    {
        // The stream is opened before the try, so a missing file throws FileNotFoundException to
        // the caller. Once the stream is open, the finally block closes it even if a read throws.
        FileInputStream fis = new FileInputStream(file);

        byte[] byteArray = new byte[1024];
        int bytesCount = 0;

        try
        {
            while ((bytesCount = fis.read(byteArray)) != -1)
            {
                // The digest accumulates across all chunks. Any bytes fed into message before this
                // call are hashed too, and digest() below resets the digest for reuse.
                message.update(byteArray, 0, bytesCount);
            }
        }
        finally
        {
            fis.close();
        }

        byte[] bytes = message.digest();

        StringBuilder sb = new StringBuilder();
        // Each byte becomes exactly two lowercase hex characters, so a 16-byte digest yields 32
        // characters; for example, byte 0x0A becomes 0x10A, then "10a", then "0a".
        for (int i = 0, length = bytes.length; i < length; i++)
        {
            int b = bytes[i] & 0xff; // The old trick: to unsigned int
            b += 0x100; // Add 2^8, so now we have 100~1FF in hex
            String s = Integer.toString(b, 16);
            s = s.substring(1);// Get rid of leading 1 to leave 00~FF
            sb.append(s);
        }

        return sb.toString();
    }

    public static Uri getFileUri(File theFile, Activity activity)
    {
        Uri uri;
        try
        {
            // Any exception, such as the IllegalArgumentException FileProvider throws for a path
            // outside its configured roots, is printed and gives a null result.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", theFile.getAbsoluteFile());
        }
        catch (Exception e)
        {
            uri = null;
            e.printStackTrace();
        }
        return uri;
    }

    public static void scanFile(final File theFile, final Activity activity,
                                final Callback<Uri> callback)
    {
        // callback must be non-null even on this path, because it receives the null URI
        // synchronously, before any scan starts.
        if (theFile == null || activity == null)
        {
            callback.onResult(null);
            return;
        }

        MediaScannerConnection.OnScanCompletedListener listener =
                new MediaScannerConnection.OnScanCompletedListener()
                {

                    @Override
                    public void onScanCompleted(String inpPath, Uri inpUri)
                    {
                        // Runs once the scan finishes. A null inpUri means the scanner returned no
                        // URI; the FileProvider fallback is then tried and may itself leave the
                        // result null.
                        Uri uri = inpUri;
                        // fall back to a FileProvider uri when the scanner gives none
                        if (uri == null)
                        {
                            File file = new File(inpPath);
                            try
                            {
                                uri = FileProvider.getUriForFile(activity,
                                                activity.getPackageName() + ".fileprovider",
                                                file);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        callback.onResult(uri);
                    }
                };
        // The MIME type passed is video/mp4 whatever the file is. The result arrives only through
        // the listener, after this method has returned.
        MediaScannerConnection.scanFile(activity,
                new String[]{theFile.getAbsolutePath()},
                new String[]{"video/mp4"},
                listener);
    }

    public interface Callback<T>
    {
        void onResult(T uri);
    }

    public static InputStreamReader openReader(File file)
    {
        try
        {
            // Decodes as UTF-8 whatever the platform default is. A missing or unreadable file
            // raises FileNotFoundException, which is caught and gives null. The caller owns the
            // returned reader and must close it.
            InputStreamReader is = new InputStreamReader(new FileInputStream(file),
                    Charset.forName("UTF-8"));
            return is;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isMissing(File file)
    {
        return file == null || !file.exists();
    }

    public static void ensureDirectory(File file)
    {
        if (file == null) return;
        // A regular file occupying the path is deleted so that mkdirs can create the directory.
        // mkdirs also creates missing parents, and a failure is not reported.
        if (file.exists() && !file.isDirectory()) deleteSafely(file);
        if (!file.exists()) file.mkdirs();
    }

    public static boolean copyStreamToFile(final InputStream is,
                                           final File fileToSave)
    {
        if (is == null || fileToSave == null) return false;
        boolean result = false;
        // An existing entry, whether a file or a directory, is cleared first; FileOutputStream
        // cannot open over a directory.
        if (fileToSave.exists())
        {
            deleteSafely(fileToSave);
        }
        BufferedOutputStream bos = null;
        byte[] buffer = new byte[64 * 1024];
        try
        {
            // reset rewinds to the stream's mark, so writing starts from that mark. A stream
            // without mark support throws IOException here, and the method returns false before
            // the file is opened.
            is.reset();
            bos = new BufferedOutputStream(new FileOutputStream(fileToSave));
            int count;
            while ((count = is.read(buffer)) >= 0)
            {
                bos.write(buffer, 0, count);
            }
            bos.flush();
            // result becomes true only after every byte has been written and flushed. If a read or
            // write fails midway, a partial file is left on disk.
            result = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The input stream is closed as well as the file, so the caller must not reuse is
            // afterwards; the early return for a null argument closes nothing.
            closeQuietly(bos, is);
        }
        return result;
    }
}
