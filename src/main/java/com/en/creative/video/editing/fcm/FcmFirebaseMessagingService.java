/*
 * Receives Firebase push messages and token refreshes. onMessageReceived decides from the
 * notification setting, the message's background-only flag and foreground state whether to notify.
 * showNotification then builds one notification: it downloads an optional image synchronously and
 * resolves the main link and each button's actionURL through DeepLinkRouter. Each resolution
 * raises a shared PendingTasks count and is finished on a single-thread executor that attaches a
 * PendingIntent and calls done; the notification is posted from the onAllDone callback.
 * PendingIntent request codes derive from the message's NoticeId.
 */
package com.en.creative.video.editing.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.splash.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import lib.common.app.helper.AppState;
import app.audio.recorder.AppPreferences;
import app.core.DeepLinkRouter;
import app.notification.DeepLinkParams;
import lib.common.app.push.PushTokenManager;
import app.settings.NotificationSettings;
import lib.common.platform.storage.StorageMode;
import lib.common.util.NotificationIds;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import lib.toolkit.core.support.PendingTasks;

import kotlin.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Its notificationOn switch gates every notification in onMessageReceived.
     */
    public static final NotificationSettings loggerHelper = new NotificationSettings();
    public static final String TAG = FcmFirebaseMessagingService.class.getSimpleName();
    /**
     * Has one worker thread, so the tasks that attach intents to a builder run one after another.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Receives the resolved Intent, or null when the link was not resolved.
     */
    public interface IntentCallback {
        public abstract void accept(Intent intent);
    }

    public static void logInfo(String format, Object... args) {
        log.logInfo(format, args);
    }

    public static final Logger2 log = new Logger2() {
        @Override
        public String formatTime(String format, long time) {
            return Logs.formatTime(this, format, time);
        }

        @Override
        public void logInfo(String message) {
            Logs.logInfo(this, message);
        }

        @Override
        public void logError(String format, Object... args) {
            Logs.logError(this, format, args);
        }

        @Override
        public void logError(String message) {
            Logs.logError(this, message);
        }

        @Override
        public String getLogTag() {
            return Logs.getLogTag(this);
        }

        @Override
        public void logDebug(String message) {
            Logs.logDebug(this, message);
        }

        @Override
        public void logWarn(String message, Throwable throwable) {
            Logs.logWarn(this, message, throwable);
        }

        @Override
        public void logInfo(String format, Object... args) {
            Logs.logInfo(this, format, args);
        }

        @Override
        public String formatMessage(String format, Object... args) {
            return Logs.formatMessage(this, format, args);
        }

        @Override
        public void logDebug(String format, Object... args) {
            Logs.logDebug(this, format, args);
        }

        @Override
        public void logWarn(String message) {
            Logs.logWarn(this, message);
        }

        @Override
        public void logWarn(String format, Object... args) {
            Logs.logWarn(this, format, args);
        }

        @Override
        public void logError(String message, Throwable throwable) {
            Logs.logError(this, message, throwable);
        }

        @Override
        public String formatDate(String format, Date date) {
            return Logs.formatDate(this, format, date);
        }
    };
    /**
     * Overwritten by every data message, so it holds the latest message's id. The notification
     * path uses the value passed to it as a parameter.
     */
    public String noticeId;

    public class ButtonList {
        public ArrayList<NotificationButton> buttons = new ArrayList<>();

        /**
         * Parses a JSON array of objects that have text and actionURL; for example,
         * [{"text":"Open","actionURL":"x"}] gives one button. Null input gives an empty list. A
         * malformed array or entry stops parsing, and buttons already added stay.
         */
        public ButtonList(String jsonString) {
            if (jsonString == null) {
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    NotificationButton btn = new NotificationButton();
                    btn.title = jsonObject.getString("text");
                    btn.actionUrl = jsonObject.getString("actionURL");
                    this.buttons.add(btn);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class NotificationButton {
        public String actionUrl;
        public String title;

        public NotificationButton() {
        }
    }

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        // Messages without a data map are ignored.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> messageData = remoteMessage.getData();
            DeepLinkParams notificationParams = new DeepLinkParams(messageData);
            // Notifies only when the setting is on and, for background-only messages, only while
            // the app is not in the foreground. Other messages notify whatever the foreground
            // state.
            boolean doNotify = loggerHelper.notificationOn.isEnabled() && (!notificationParams.isBackgroundOnly() || !AppState.isForeground());
            logInfo("send Notify = %s", Boolean.valueOf(doNotify));
            this.noticeId = getNoticeId(messageData);
            if (doNotify) {
                String title = messageData.get("Title");
                String content = messageData.get("Msg");
                String tickerText = messageData.get("TickerText");
                String link = messageData.get("Link");
                String image = messageData.get("image");
                String buttons = messageData.get("buttonlist");
                // The image download inside showNotification runs on this same callback thread, so
                // a slow image URL delays the notification.
                showNotification(title, content, tickerText, link, image, new ButtonList(buttons), notificationParams, this.noticeId);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        logInfo("New token : %s", token);
        // Hands the new registration token to PushTokenManager.
        PushTokenManager.getInstance().updateToken(token);
    }

    public final String getNoticeId(Map<String, String> map) {
        // A missing or empty NoticeId becomes "0", which parseRequestCode turns into request code
        // 0.
        if (map.get("NoticeId") == null || map.get("NoticeId").isEmpty()) {
            return "0";
        }
        return map.get("NoticeId");
    }

    public static Unit openNotificationLink(String link, IntentCallback intentCallback, Intent intent) {
        // Marks a resolved intent as coming from a notification and carries the original link. The
        // intent, possibly null, is then passed to the callback, and null is returned in place of
        // a Unit value.
        if (intent != null) {
            intent.putExtra("INTENT_EXTRA_FROM_NOTIFICATION", true);
            intent.putExtra("INTENT_EXTRA_NOTIFICATION_LINK", link);
        }
        intentCallback.accept(intent);
        return null;
    }

    public final void fetchAndResolveLink(final String link, final IntentCallback intentCallback) {
        // On a scoped-storage device whose migration has not succeeded, links are not resolved and
        // the callback gets null. The action or content intent is then left off, but the pending
        // count still completes.
        if (!AppPreferences.getBoolean("ScopedStorageMigrateSucceed", false, getApplicationContext()) && StorageMode.isScoped()) {
            intentCallback.accept(null);
        } else {
            new DeepLinkRouter().openDeepLink(getApplicationContext(), link, intent -> openNotificationLink(link, intentCallback, intent));
        }
    }

    public static Unit notifyBuilder(NotificationManager notifyMgr, NotificationCompat.Builder notifyBuilder) {
        // The id comes from NotificationIds.next rather than from NoticeId.
        notifyMgr.notify(NotificationIds.next(), notifyBuilder.build());
        return null;
    }

    public final void showNotification(String title, String content, String tickerText, String linkUrl, String iconUrl, ButtonList buttons, DeepLinkParams notificationParams, String noticeId) {
        String channelId;
        boolean fromNotification;
        // Without params, the intent is marked as coming from a notification.
        if (notificationParams == null) {
            fromNotification = true;
        } else {
            fromNotification = notificationParams.isFromNotification();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (notificationManager != null) {
            // On API 26 and later, the channel is created on first use, named after the
            // notice-settings title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel("default_channel") == null) {
                    String channelName = getString(R.string.activity_setting_title_notice);
                    NotificationChannel mChannel = new NotificationChannel("default_channel", channelName, 4);
                    notificationManager.createNotificationChannel(mChannel);
                }
                channelId = "default_channel";
            } else {
                channelId = "default_channel";
            }
            // Counts the pending link lookups; the notification is posted once all of them are done.
            final PendingTasks animationChain = new PendingTasks();
            // This builder is shared with every link callback, which add actions or the content
            // intent before the post.
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, channelId).setSmallIcon(R.mipmap.ic_stat_notification).setColor(getResources().getColor(R.color.notification_background_color)).setAutoCancel(true).setDefaults(-1).setContentTitle(title).setContentText(content).setTicker(tickerText);
            if (!isBlank(iconUrl)) {
                Bitmap bitmap = null;
                try {
                    // May block through up to five attempts with 10 s pauses between them. Any
                    // exception leaves bitmap null, which falls back to big text.
                    bitmap = downloadBitmap(iconUrl);
                } catch (Exception e) {
                }
                if (bitmap == null) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(content);
                    notifyBuilder.setStyle(bigTextStyle);
                } else {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(bitmap).bigLargeIcon(bitmap);
                    notifyBuilder.setStyle(bigPictureStyle);
                }
                ArrayList<NotificationButton> buttonList = buttons.buttons;
                if (!buttonList.isEmpty()) {
                    int i = 0;
                    while (i < buttonList.size()) {
                        final NotificationButton btn = buttonList.get(i);
                        // Copied to a final local so that each lambda captures its own index.
                        final int buttonIndex = i;
                        // Each add is matched by one done, either from addButtonAction or from the
                        // null-intent branch of submitPendingIntentTask.
                        animationChain.add();
                        fetchAndResolveLink(btn.actionUrl, intent -> onButtonLinkResolved(noticeId, buttonIndex, notifyBuilder, btn, animationChain, intent));
                        i++;
                    }
                }
            } else {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(content);
                notifyBuilder.setStyle(bigTextStyle);
            }
            if (!isBlank(linkUrl)) {
                // Balanced by the single done that submitActivityIntentTask always schedules.
                animationChain.add();
                fetchAndResolveLink(linkUrl, intent -> submitActivityIntentTask(noticeId, notifyBuilder, animationChain, intent));
            } else {
                // Without a link, tapping opens SplashActivity with the params and notice id, so
                // routing happens there.
                Intent intent = new Intent(this, SplashActivity.class);
                intent.putExtra("INTENT_FROM_NOTIFICATION", fromNotification);
                intent.putExtra("EXTRA_NOTIFICATION_DATA", notificationParams);
                intent.putExtra("SPLASH_TARGET_NOTIFICATION_ID", noticeId);
                // The notice id is the request code, and a non-numeric id gives 0.
                notifyBuilder.setContentIntent(PendingIntent.getActivity(this, parseRequestCode(noticeId), intent, 335544320));
            }
            // Posting waits for every add above to be matched by its done.
            animationChain.onAllDone(() -> notifyBuilder(notificationManager, notifyBuilder));
        }
    }

    private void submitPendingIntentTask(final String noticeId, final int buttonIndex, final NotificationCompat.Builder notifyBuilder, final NotificationButton button, final PendingTasks animationChain, final Intent resolvedIntent) {
        // Submits exactly one task that ends in done, so the count balances whether or not the
        // link was resolved.
        if (resolvedIntent != null) {
            backgroundExecutor.submit(() -> addButtonAction(noticeId, buttonIndex, resolvedIntent, notifyBuilder, button, animationChain));
        } else {
            backgroundExecutor.submit(animationChain::done);
        }
    }

    private void addButtonAction(String noticeId, int buttonIndex, Intent resolvedIntent, NotificationCompat.Builder notifyBuilder, NotificationButton button, PendingTasks animationChain) {
        int requestCode;
        try {
            // Each button gets its own request code after the notice id.
            requestCode = Integer.parseInt(noticeId) + buttonIndex + 1;
        } catch (NumberFormatException ignore) {
            requestCode = 0;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, resolvedIntent, 335544320);
        notifyBuilder.addAction(0, button.title, pendingIntent);
        animationChain.done();
    }

    private void submitActivityIntentTask(final String noticeId, final NotificationCompat.Builder notifyBuilder, final PendingTasks animationChain, final Intent resolvedIntent) {
        // As with buttons, exactly one task is submitted and it always calls done.
        if (resolvedIntent != null) {
            backgroundExecutor.submit(() -> applyContentIntent(noticeId, resolvedIntent, notifyBuilder, animationChain));
        } else {
            backgroundExecutor.submit(animationChain::done);
        }
    }

    private void applyContentIntent(String noticeId, Intent resolvedIntent, NotificationCompat.Builder notifyBuilder, PendingTasks animationChain) {
        notifyBuilder.setContentIntent(PendingIntent.getActivity(this, parseRequestCode(noticeId), resolvedIntent, 335544320));
        animationChain.done();
    }

    private int parseRequestCode(String noticeId) {
        try {
            return Integer.parseInt(noticeId);
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    public final Bitmap downloadBitmap(String path) {
        // Tries up to five times, waiting 10 s before each retry. A null decode, as for a
        // non-image response, also counts as a failure, so a bad URL costs four waits. Only
        // IOException is caught here; other exceptions reach the caller.
        int downloadCnt = 5;
        Bitmap retBitmap = null;
        do {
            // The first pass skips the wait because the counter is still 5.
            if (downloadCnt < 5) {
                SystemClock.sleep(10000);
            }
            InputStream is = null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(path).openConnection();
                con.setDoInput(true);
                con.connect();
                is = con.getInputStream();
                retBitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                Log.e(TAG, "decode stream image exception: " + e.getLocalizedMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            downloadCnt--;
        } while (retBitmap == null && downloadCnt > 0);
        return retBitmap;
    }

    public final boolean isBlank(String s) {
        // A string of only whitespace is not blank here.
        return s == null || s.isEmpty();
    }

    public void onButtonLinkResolved(String noticeId, int buttonIndex, NotificationCompat.Builder notifyBuilder, NotificationButton button, PendingTasks animationChain, Intent resolvedIntent) {
        submitPendingIntentTask(noticeId, buttonIndex, notifyBuilder, button, animationChain, resolvedIntent);
    }
}
