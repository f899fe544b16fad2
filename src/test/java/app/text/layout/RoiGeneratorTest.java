package app.text.layout;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pan and zoom regions for a clip, picked from its frame size.
 */
@RunWith(RobolectricTestRunner.class)
public class RoiGeneratorTest {

    @Test
    public void videoWithoutSizeMetadataGetsNoRegion() {
        assertNull(RoiGenerator.getRoiDecode("/sdcard/Movies/clip.mp4", 1.0f, true));
    }
}
