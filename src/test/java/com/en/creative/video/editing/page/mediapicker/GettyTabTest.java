package com.en.creative.video.editing.page.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.en.creative.video.editing.R;
import com.google.gson.Gson;

import app.api.model.VideoClip;
import app.audio.query.ShutterAdapter;
import app.cache2.MediaFiles;
import app.content.files.ContentFiles;
import app.content.files.ShutterVideoAdapter;
import app.core.PurchaseManager;
import app.download.LocalServerProcess;
import app.movie.controller.AspectRatio;
import app.project.ProjectManager;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stock tabs searched on the stand-in server. Getty: without stock access an item stays
 * locked (a tap, or its download icon, opens the purchase and downloads nothing); with it, the
 * download icon puts the clip on disk where the picker looks for it, and a tap adds it to the
 * storyboard. Shutterstock, paid: a tap fetches the item, the next one adds it.
 */
@RunWith(RobolectricTestRunner.class)
public class GettyTabTest {

    private MediaPickerActivity picker;
    private ShutterVideoAdapter.ShutterViewHolder first;

    @After
    public void forgetPurchases() throws InterruptedException {
        BillingClient.OWNED_SUBS.clear();
        queryPurchases();
    }

    @Test
    public void lockedItemAsksForThePurchaseAndDownloadsNothing() throws Exception {
        openGettyTab();
        // the clip's length as the search gives it ("00:00:12:00")
        assertEquals("0:12", first.durationText.getText().toString());

        first.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("InAppPurchaseDialog"));

        first.leftTopView.performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ContentFiles.INSTANCE.getContentFile(first.asset).exists());
        assertFalse(((ShutterVideoAdapter) picker.gettyRecycler.getAdapter()).getItem(0).isEnabled());
    }

    /** A clip's length ends in frames, at its download's frame rate or, without one, at 100 a second. */
    @Test
    public void clipLengthCountsItsFrames() {
        Gson gson = new Gson();
        assertEquals(12500, gson.fromJson("{\"clip_length\": \"00:00:12:15\", \"download_sizes\": [{\"frame_rate\": \"30\"}]}",
                VideoClip.class).getDurationMillis());
        assertEquals(12150, gson.fromJson("{\"clip_length\": \"00:00:12:15\", \"download_sizes\": []}",
                VideoClip.class).getDurationMillis());
    }

    @Test
    public void downloadLandsWhereThePickerLooks() throws Exception {
        subscribe();
        openGettyTab();

        first.leftTopView.performClick();
        // The file a tap on the item opens (MediaPickerActivity's onItemOpened).
        File clip = ContentFiles.INSTANCE.getContentFile(first.asset);
        LocalServerProcess.await(clip::exists);
        assertTrue(clip.length() > 0);

        // A tap on the downloaded item puts it on the storyboard.
        MediaPickerActivity.lastClickTime = 0;
        first.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(clip.getAbsolutePath(), picker.storyboardItems.get(0).mediaItem.getFilePath());
    }

    @Test
    public void shutterstockTapDownloadsThenAddsToTheStoryboard() throws Exception {
        subscribe();
        ShutterAdapter.ShutterHolder item = (ShutterAdapter.ShutterHolder) openTab(R.id.pickerShutter, false);

        // The first tap fetches the clip to where the tab looks for it, the next one adds it.
        item.itemView.performClick();
        File clip = MediaFiles.fileForMedia(item.item.media);
        LocalServerProcess.await(clip::exists);
        assertTrue(clip.length() > 0);
        MediaPickerActivity.lastClickTime = 0;
        item.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(clip.getAbsolutePath(), picker.storyboardItems.get(0).mediaItem.getFilePath());
    }

    @Test
    public void shutterstockItemOffTheStoryboardShowsNoCheck() throws Exception {
        ShutterAdapter.ShutterHolder item = (ShutterAdapter.ShutterHolder) openTab(R.id.pickerShutter, false);
        assertEquals(View.GONE, item.checkView.getVisibility());
        assertEquals(View.GONE, item.maskView.getVisibility());
    }

    /** The monthly subscription, which gives stock access, as bought. */
    private void subscribe() throws InterruptedException {
        String monthly = PurchaseManager.getSubscriptionSkuInfos().get(1).sku;
        BillingClient.OWNED_SUBS.add(new Purchase(Collections.singletonList(monthly), 1L, "token", true));
        queryPurchases();
    }

    private void queryPurchases() throws InterruptedException {
        boolean[] done = {false};
        PurchaseManager.getInstance().queryPurchases(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                new PurchaseManager.QueryListener() {
                    @Override
                    public void onQueried() {
                        done[0] = true;
                    }
                });
        LocalServerProcess.await(() -> done[0]);
    }

    private void openGettyTab() throws Exception {
        first = (ShutterVideoAdapter.ShutterViewHolder) openTab(R.id.pickerGetty, true);
    }

    /** Opens the picker on a device online, and its Getty or Shutterstock tab; returns the first result. */
    private RecyclerView.ViewHolder openTab(int tabId, boolean getty) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile().getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(ProjectManager.getProjectsDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        LocalServerProcess.start();
        // A device on the internet, so that only the lock can hold a download back.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("mediapicker.Show_Storyboard", true)
                .putExtra("mediapicker.Project_aspect_ratio", AspectRatio.SIXTEEN_NINE.toJson());
        picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();

        picker.findViewById(tabId).performClick();
        RecyclerView list = getty ? picker.gettyRecycler : picker.shutterRecycler;
        LocalServerProcess.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            return list.findViewHolderForAdapterPosition(0) != null;
        });
        return list.findViewHolderForAdapterPosition(0);
    }
}
