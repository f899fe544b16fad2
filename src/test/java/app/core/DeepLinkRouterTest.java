package app.core;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Deep links: a plain web link passes the download inspectors by and reaches the catch-all
 * view inspector, so nothing is downloaded for it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    @Test
    public void webLinkGetsNoDownload() {
        DeepLinkRouter router = new DeepLinkRouter();
        String link = "https://www.example.com/news";
        assertNull(router.getProvider(link));
        assertNull(router.getExecutor(link));
    }
}
