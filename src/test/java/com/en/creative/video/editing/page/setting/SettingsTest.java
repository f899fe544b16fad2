package com.en.creative.video.editing.page.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dialog.InAppPackAdapter;
import app.settings.AppSettings;

/**
 * Settings: tapping the Ken Burns row flips the photo setting, which a new screen reads back; the
 * premium banner has its title and opens the subscription offer, whose plans and continue
 * button show their words.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void kenBurnsRowTogglesTheStoredSetting() {
        boolean before = new AppSettings().isKenBurnsEffect();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        activity.findViewById(R.id.settingImageKenBurns).performClick();

        assertNotEquals(before, new AppSettings().isKenBurnsEffect());
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat kenBurns = again.findViewById(R.id.settingImageKenBurnsSwitch);
        assertEquals(!before, kenBurns.isChecked());
    }

    /** The offer's repeating pack list tells its list each copy it drops or adds again. */
    @Test
    public void offerPackListTellsItsListWhenItStopsAndStartsRepeating() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.btn_banner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InAppPurchaseDialog offer = (InAppPurchaseDialog) activity.getSupportFragmentManager().findFragmentByTag("InAppPurchaseDialog");
        InAppPackAdapter packs = (InAppPackAdapter) ((RecyclerView) offer.getView().findViewById(R.id.pack_recycler_view)).getAdapter();
        int[] told = {packs.getItemCount()};
        packs.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                told[0] -= itemCount;
            }
        });

        packs.setLoopingAnimated(false, false);
        packs.setLoopingAnimated(false, true);
        assertEquals(packs.getItemCount(), told[0]);
        packs.setLoopingAnimated(true, false);
        assertEquals(2 * packs.items.size(), told[0]);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void premiumBannerIsWordedAndOpensTheOfferWithoutPlaceholders() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.banner_text_title);
        assertEquals("Go premium: no watermark, no ads, every effect", title.getText().toString());

        // The store knows no prices here, so the offer shows no yearly discount.
        activity.findViewById(R.id.btn_banner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InAppPurchaseDialog offer = (InAppPurchaseDialog) activity.getSupportFragmentManager().findFragmentByTag("InAppPurchaseDialog");
        assertEquals(View.GONE, offer.getView().findViewById(R.id.yearly_discount_text).getVisibility());
        // Without prices a plan shows its length alone, and each plan and continue show their word.
        assertEquals("12 months: ", ((TextView) offer.getView().findViewById(R.id.purchaseYearText)).getText().toString());
        for (int id : new int[]{R.id.purchaseYearText, R.id.purchaseMonthText, R.id.continue_text}) {
            assertTrue(offer.getView().findViewById(id).getHeight() > 0);
        }
    }
}
