/*
 * Reports whether a fixed config file exists under the external storage root; it only checks that
 * the file exists and never reads it.
 */
package app.audio.recorder;

import android.os.Environment;

import java.io.File;

public class DebugConfig {
    public static boolean hasLogcatConfig() {
        String fileName = "PowerDirector/logcat.config";
        File logcatConfig = new File(new File(Environment.getExternalStorageDirectory(), fileName).getAbsolutePath());
        return logcatConfig.exists();
    }
}
