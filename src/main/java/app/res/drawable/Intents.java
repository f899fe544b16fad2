/*
 * Helpers that build content URIs through the app's FileProvider, check whether a package is
 * installed, and open a URL with an ACTION_VIEW intent. getFileUri and isPackageInstalled use the
 * application context from App, while openUrl uses the context its caller passes in.
 */
package app.res.drawable;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.util.FileProvider;

import java.io.File;

public class Intents {
    public static final String TAG = "d";

    public static Uri getFileUri(File file) {
        // The authority is the app's package name plus ".fileprovider", which must match the
        // provider authority the app declares.
        return FileProvider.getUriForFile(App.getApplicationInstance().getApplicationContext(),
                App.getApplicationInstance().getApplicationContext().getPackageName() + ".fileprovider",
                file);
    }

    public static boolean isPackageInstalled(String packagename) {
        // Returns false when there is no app context yet or when the package manager throws
        // NameNotFoundException for the name.
        if (App.getAppContext() == null) return false;
        PackageManager pm = App.getAppContext().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns false instead of throwing when no installed activity can handle the URL, after
     * logging the URL under the tag "d".
     */
    public static boolean openUrl(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        try {
            context.startActivity(browserIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Fail to view " + url);
            e.printStackTrace();
        }
        return false;
    }
}
