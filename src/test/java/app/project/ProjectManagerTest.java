/*
 * Writes 13 bytes of text that are not a project, touches the file, and checks that its length is
 * unchanged.
 */
package app.project;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * Touching a project file that cannot be read leaves it as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {

    @Test
    public void unreadableProjectIsLeftAsItIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File broken = new File(app.getCacheDir(), "broken.prj");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("not a project");
        }

        ProjectManager.touchProject(broken);

        // "not a project" is 13 ASCII characters: 3 + 1 + 1 + 1 + 7. A length of 13 means
        // touchProject neither rewrote nor truncated the file.
        assertEquals(13, broken.length());
    }
}
