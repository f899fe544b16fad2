/*
 * Runs on the UI thread and schedules NotificationUpdater one second later on that thread's
 * looper.
 */
package com.en.creative.video.editing.page.produce;

import android.os.Handler;

class NotifyDelayRunnable implements Runnable{

    final MediaScanListener scanListener;

    public NotifyDelayRunnable(MediaScanListener scanListener){

        this.scanListener = scanListener;
    }


    @Override
    public void run() {
        new Handler().postDelayed(new NotificationUpdater(this), 1000);
    }
}
