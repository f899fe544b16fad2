/*
 * Tests that FcmFirebaseMessagingService turns a data-only message into exactly one posted
 * notification, and that the notification's tap intent opens SplashActivity, which then starts
 * NoticeActivity carrying the message's NoticeId. A second test shows that a message with only a
 * title and text, without an id or button list, is still posted.
 */
package com.en.creative.video.editing.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.en.creative.video.editing.page.notice.NoticeActivity;
import com.en.creative.video.editing.page.splash.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications: a data message becomes a notification with its title and text;
 * tapping it opens the splash screen, which goes on to the notice it names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void tappedPushOpensTheNotice() throws Exception {
        // The map is the message's data payload; "buttonlist" carries an empty JSON array.
        Map<String, String> data = new HashMap<>();
        data.put("Title", "New colour presets");
        data.put("Msg", "Two packs are in the store");
        data.put("NoticeId", "7");
        data.put("buttonlist", "[]");
        // create runs the service's onCreate, so it receives the message in the state the system
        // would have started it in.
        FcmFirebaseMessagingService service = Robolectric.buildService(FcmFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // Runs anything the service posted to the main thread before the posted notifications are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New colour presets", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The shadow of the PendingIntent gives back the intent a tap on the notification would
        // send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // The splash goes on once its start tasks, run on other threads, have posted their ends.
        Intent next = null;
        // Polls up to 200 times, 25 ms apart, so about 5 s, draining the main looper each time so
        // the start tasks' results can be delivered.
        for (int wait = 0; next == null && wait < 200; wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
        // The payload's NoticeId "7" arrives as a string extra under this key.
        assertEquals("7", next.getStringExtra("intentExtraPushNotificationId"));
    }

    @Test
    public void pushWithoutButtonsIsPosted() {
        // Only a title and text, with no NoticeId and no buttonlist.
        Map<String, String> data = new HashMap<>();
        data.put("Title", "New colour presets");
        data.put("Msg", "Two packs are in the store");
        FcmFirebaseMessagingService service = Robolectric.buildService(FcmFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
