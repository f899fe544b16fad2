/*
 * Turns a deeplink folder into an editor launch: it picks the folder's project file, builds that
 * project's summary with its modified time set to its creation time, and puts the summary, the
 * folder path, the transition flag and the clip index into an Intent for EditorActivity. A null
 * context, a missing folder or a folder without a project file gives null.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import com.en.creative.video.editing.page.editor.EditorActivity;
import com.google.gson.annotations.SerializedName;

import app.audio.recorder.FileUtils;
import app.project.ProjectManager;
import app.project.ProjectSummary;

import java.io.File;

/**
 * A deeplink config ("navigation_page": "transition") that opens a sample project in the editor
 * at the transition of one clip of the main track, as TitleItem does for a title.
 */
public class TransitionDeeplink extends NavigationItem {

    /**
     * Gson leaves this at 0 when the key is absent, so the first clip is meant.
     */
    @SerializedName("transition_index_on_track")
    public int transitionClipIndex;

    @Override
    public Intent createIntent(Context context, File projectFolder) {
        if (context == null || !projectFolder.exists()) {
            return null;
        }
        File projectFile = null;
        // With several matching files, the last one listed wins.
        for (File f : projectFolder.listFiles()) {
            if (FileUtils.getFileExtension(f).equals("acdproj")) {
                projectFile = f;
            }
        }
        if (projectFile == null) {
            return null;
        }
        ProjectSummary projInfo = ProjectManager.buildEntry(projectFile, projectFile.getName());
        projInfo.setModified(projInfo.getCreated());

        Intent result = new Intent(context, EditorActivity.class);
        result.putExtra(EditorActivity.EXTRA_PROJECT_INFO, projInfo);
        result.putExtra(EditorActivity.EXTRA_DEEPLINK_FOLDER, projectFolder.getAbsolutePath());
        result.putExtra(EditorActivity.TBB_TRANSITION, true);
        result.putExtra("intent.deeplink.transition.track.index", transitionClipIndex);
        return result;
    }
}
