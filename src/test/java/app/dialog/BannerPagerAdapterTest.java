/*
 * Builds a BannerPagerAdapter over a Preset whose meta names one picture, banner.jpg. It checks
 * that the adapter reports one page and that instantiating page 0 adds exactly one child to the
 * container.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import d.c.a.y.presets.model.Preset;
import d.c.a.y.presets.model.PresetMeta;

/**
 * The pack dialog's banner pages over the pack's pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerPagerAdapterTest {

    @Test
    public void packWithOnePictureShowsIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout pager = new FrameLayout(activity);
        BannerPagerAdapter adapter = new BannerPagerAdapter(new Preset("Pack", 1L, "film", "",
                new PresetMeta("banner", "", "", "banner.jpg")));

        assertEquals(1, adapter.getCount());
        adapter.instantiateItem(pager, 0);
        assertEquals(1, pager.getChildCount());
    }
}
