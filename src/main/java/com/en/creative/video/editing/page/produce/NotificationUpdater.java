/*
 * Posts the completion notification, reading the activity's notification id and shared builder
 * through the delay runnable's chain of references.
 */
package com.en.creative.video.editing.page.produce;

import android.app.NotificationManager;
import android.content.Context;

class NotificationUpdater implements Runnable {

    private final NotifyDelayRunnable delay;

    public NotificationUpdater(NotifyDelayRunnable delay){

        this.delay = delay;
    }

    @Override
    public void run() {
        NotificationManager manager = (NotificationManager)delay.scanListener.saveResult.listener.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the notification service is unavailable, nothing is posted.
        if (manager != null) {
            manager.notify(delay.scanListener.saveResult.listener.activity.notificationId, delay.scanListener.saveResult.listener.activity.notificationBuilder.build());
        }
    }
}
