/*
 * Checks which storage folders UploadTask records for a project's clips, using a project file that
 * names one clip directly at the storage root.
 */
package app.drive;

import static org.junit.Assert.assertTrue;

import com.en.creative.video.editing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * The folders of the app's storage that an uploaded project's file names.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    @Test
    public void clipAtTheStorageRootAddsNoFolder() throws Exception {
        File projectFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "root.acdproj");
        try (FileWriter out = new FileWriter(projectFile)) {
            // The project JSON holds one path, a clip directly in the storage root with no
            // subfolder.
            out.write("{\"path\":\"" + new File(App.getStoragePath(), "clip.mp4").getPath() + "\"}");
        }
        // No listener is given, and projectFile is set by hand because collectExternalFiles reads
        // the clip paths from it.
        UploadTask task = new UploadTask(null);
        task.projectFile = projectFile;

        task.collectExternalFiles();

        // No folder is created for a clip at the root.
        assertTrue(task.createdFiles.isEmpty());
    }
}
