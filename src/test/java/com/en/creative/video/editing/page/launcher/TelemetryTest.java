package com.en.creative.video.editing.page.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.produce.ProduceActivity;
import com.torletro.clgdpr.GDPRConfirmActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.analytics.UnoTracker;
import app.analytics3.UnoAnalytics;
import app.download.LocalServerProcess;
import app.editor.actioneffect.EditorProjects;
import app.telemetry.core.Session;
import app.telemetry.core.UnoCore;

/**
 * Telemetry: the events of a first start (launch, new user) and of the way on to the
 * editor and produce are uploaded to the telemetry server when the app leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void eventsReachTheServer() throws Exception {
        LocalServerProcess server = LocalServerProcess.start();
        int before = received(server);
        newProcess();
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent consent = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(GDPRConfirmActivity.class, consent).setup().get()
                .findViewById(R.id.gdpr_accept_button).performClick();

        EditorActivity editor = projects.open(null);
        editor.produce();
        ActivityController<ProduceActivity> produce = Robolectric.buildActivity(ProduceActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup();
        EditorProjects.drain();
        // The user leaves the app: the session ends and what it recorded is sent.
        produce.pause().stop();
        projects.close();
        assertTrue(received(server) > before);
    }

    /** The events the server has counted so far. */
    private static int received(LocalServerProcess server) throws Exception {
        try (InputStream in = new URL(server.base + "/tracker/count").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("received");
        }
    }

    /** Telemetry starts once a process; an earlier test's start aimed it at another server. */
    private static void newProcess() throws Exception {
        LauncherActivity.initialized = false;
        UnoTracker.productName = "";
        UnoCore core = UnoCore.provider.getImpl();
        core.recorder = null;
        core.session = new Session();
        core.activityCount = 0;
        Field sink = UnoAnalytics.class.getDeclaredField("sink");
        sink.setAccessible(true);
        sink.set(null, null);
    }
}
