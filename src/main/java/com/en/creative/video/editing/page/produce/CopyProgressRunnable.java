/*
 * Every 10 ms, publishes the copy task's current percentage and schedules itself again on the
 * task's handler.
 */
package com.en.creative.video.editing.page.produce;

class CopyProgressRunnable implements Runnable {

    private final ProduceListener.CopyTask task;

    public CopyProgressRunnable(ProduceListener.CopyTask task){

        this.task = task;
    }

    @Override
    public void run() {
        task.publishCopyProgress((int)task.progressPercent);
        task.handler.postDelayed(task.progressRunnable, 10);

        // This check runs after rescheduling, so removeCallbacks cancels the run just posted once
        // the copy ends or the dialog is hidden.
        if(task.finished || !task.listener.activity.progressDialog.isShowing()){
            task.handler.removeCallbacks(task.progressRunnable);
        }

    }
}
