package com.en.creative.video.editing.page.mediapicker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.content.files.ContentFiles;
import app.content.files.ShutterVideoAdapter;
import app.download.LocalServerProcess;
import app.movie.controller.AspectRatio;
import app.project.ProjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job 21, Getty tab: for a user without stock access the search lists the stand-in server's
 * items locked; tapping one, or its download icon, downloads nothing and opens the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class GettyLockTest {

    @Test
    public void lockedItemAsksForThePurchaseAndDownloadsNothing() throws Exception {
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
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();

        picker.findViewById(R.id.pickerGetty).performClick();
        RecyclerView list = picker.gettyRecycler;
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < 500 && holder == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            holder = list.findViewHolderForAdapterPosition(0);
            if (holder == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(holder);
        ShutterVideoAdapter adapter = (ShutterVideoAdapter) list.getAdapter();

        holder.itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("InAppPurchaseDialog"));

        ((ShutterVideoAdapter.ShutterViewHolder) holder).leftTopView.performClick();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ContentFiles.INSTANCE.getContentFile(adapter.getItem(0).getTarget()).exists());
        assertFalse(adapter.getItem(0).isEnabled());
    }
}
