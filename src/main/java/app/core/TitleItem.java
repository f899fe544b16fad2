/*
 * Deep-link target that opens the editor on a project and points it at a title pack and a title
 * position on the track. createIntent finds the project file in the given folder, builds its
 * summary, and packs it with the title fields into an EditorActivity Intent. It returns null when
 * the context, the folder or the project file is missing.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import com.en.creative.video.editing.page.editor.EditorActivity;
import com.google.gson.annotations.SerializedName;

import app.asynctask.DebugLog;
import app.audio.recorder.FileUtils;
import app.project.ProjectManager;
import app.project.ProjectSummary;

import java.io.File;

public class TitleItem extends NavigationItem {
    public static final String TAG = "d.c.a.e0.j";
    /**
     * transient keeps the logger out of Gson's serialization and parsing.
     */
    public transient DebugLog logger = new DebugLog(TAG, false);

    @SerializedName("title_pack")
    public String titlePack;

    @SerializedName("title_index_on_track")
    public int titleIndex;

    @Override
    public Intent createIntent(Context context, File projectFolder) {
        Intent result = null;
        if (context != null && projectFolder.exists()) {
            File[] projFiles = projectFolder.listFiles();
            File projectFile = null;
            for (File f : projFiles) {
                if (FileUtils.getFileExtension(f).equals("acdproj")) {
                    // There is no break, so if several files end in acdproj the last one in
                    // listFiles order wins.
                    projectFile = f;
                }
            }
            if (projectFile != null && projectFile.exists()) {
                ProjectSummary projInfo = ProjectManager.buildEntry(projectFile, projectFile.getName());
                // The summary's modified time is overwritten with its created time before it is
                // handed to the editor.
                projInfo.setModified(projInfo.getCreated());

                result = new Intent(context, EditorActivity.class);
                result.putExtra("intent.project_info", projInfo);
                result.putExtra("intent.deeplink_folder", projectFile.getParentFile().getAbsolutePath());
                result.putExtra("intent.deeplink.title.pack", titlePack);
                result.putExtra("intent.deeplink.title.track.index", titleIndex);
                logger.log("return a valid title deeplink intent");
            }
        }
        return result;

    }
}
