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
 * Job 21, Getty tab, searched on the stand-in server: without stock access an item stays locked
 * (a tap, or its download icon, opens the purchase and downloads nothing); with it, the download
 * icon puts the clip on disk where the picker looks for it, and a tap adds it to the storyboard.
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

        first.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("InAppPurchaseDialog"));

        first.leftTopView.performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ContentFiles.INSTANCE.getContentFile(first.asset).exists());
        assertFalse(((ShutterVideoAdapter) picker.gettyRecycler.getAdapter()).getItem(0).isEnabled());
    }

    @Test
    public void downloadLandsWhereThePickerLooks() throws Exception {
        String monthly = PurchaseManager.getSubscriptionSkuInfos().get(1).sku;
        BillingClient.OWNED_SUBS.add(new Purchase(Collections.singletonList(monthly), 1L, "token", true));
        queryPurchases();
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

    /** Opens the picker on a device online, and its Getty tab; first is the first result. */
    private void openGettyTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile().getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(ProjectManager.getProjectsDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        LocalServerProcess.start();
        // A device on the internet, so that only the lock can hold a download back.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("mediapicker.Show_Storyboard", true)
                .putExtra("mediapicker.Project_aspect_ratio", AspectRatio.SIXTEEN_NINE.toJson3());
        picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();

        picker.findViewById(R.id.pickerGetty).performClick();
        RecyclerView list = picker.gettyRecycler;
        LocalServerProcess.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            return list.findViewHolderForAdapterPosition(0) != null;
        });
        first = (ShutterVideoAdapter.ShutterViewHolder) list.findViewHolderForAdapterPosition(0);
    }
}
