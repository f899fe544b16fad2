package com.en.creative.video.editing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.remoteconfig.RemoteConfig;

/**
 * The application Robolectric creates from the manifest is App, and App.onCreate ran to its end:
 * the instance and main handler that the static helpers need, the remote config defaults, and
 * the device preferences it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsAndOnCreateDoesItsWork() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        assertSame(context, App.getInstance());
        assertNotNull(App.getHandler());
        assertSame(Looper.getMainLooper(), App.getHandler().getLooper());
        assertNotNull(App.getContextProvider());
        assertSame(context, App.getContextProvider().getContext());
        assertTrue(RemoteConfig.fetched);

        // The total memory is stored once, on the first start (the step before the last).
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        assertTrue(prefs.contains("TotalMemory"));
    }

    @Test
    public void pathsWithExternalStorageNotMountedUseTheFilesDir() {
        // Scoped storage whose external storage never comes up: the root is the app's files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals(new File(files, "fonts").getAbsolutePath(), App.getFontsPath());
    }
}
