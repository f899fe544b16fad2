package app.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A clip is landscape when it is wider than tall as shown, after its rotation.
 */
public class MediaItemInfoTest {

    @Test
    public void landscapeFollowsTheShownOrientation() {
        MediaItemInfo wide = new MediaItemInfo();
        wide.setWidth(1920);
        wide.setHeight(1080);
        assertTrue(wide.isLandscape());

        MediaItemInfo turned = new MediaItemInfo();
        turned.setWidth(1920);
        turned.setHeight(1080);
        turned.setRotation(90);
        assertFalse(turned.isLandscape());
    }
}
