package core.video.app;

import android.content.Context;
import android.net.Uri;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.util.FileProvider;

import app.audio.recorder.FileUtils;

import java.io.File;

/**
 * Files as content Uris other apps may open (through the app's FileProvider), and content Uris
 * back to file paths.
 */
public final class FileUris {

    private FileUris() {
    }

    public static Uri getFileUri(File file) {
        Context context = App.getAppContext();
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Uri fromFile(File file) {
        return getFileUri(file);
    }

    /** The file path behind a content, document or file Uri; null when there is none. */
    public static String getPathFromUri(Context context, Uri uri) {
        return FileUtils.getPathFromUri(context, uri);
    }
}
