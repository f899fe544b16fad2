/*
 * Receives VideoExporter callbacks for one activity and turns them into the produce flow.
 * onExportStarted resets state and, for SD card saves, creates the output document. onPrepared
 * arms a CopyTask for that case, and onProgress maps raw progress into one percentage that never
 * goes down. onFinished either runs the copy or goes straight to completeExport, which clears the
 * in-progress state and hands off to moving, scanning and sharing. Failures from the exporter and
 * from the copy both go through onError.
 */
package com.en.creative.video.editing.page.produce;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.en.creative.video.editing.App;

import app.image.WakeLockUtil;
import analytics.DurationBucket;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.dialog.WaitingDialog;
import video.pipeline.VideoExporter;
import app.movie.render.ErrorHandler;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProduceListener implements VideoExporter.ExportCallback {

    final ProduceActivity activity;
    /**
     * Set by onPrepared; before it, two-phase progress counts toward the first 10%.
     */
    private boolean prepared;
    /**
     * Set when progress above zero arrives before onPrepared, which selects the two-phase scale in
     * computeProgress.
     */
    private boolean progressStarted;
    /**
     * Set at export start for SD card saves and reserves the last 10% for the copy; resetState
     * leaves it as it is.
     */
    private boolean savingToUri;
    /**
     * Set by onFinished; together with savingToUri it maps copy progress into 90–100. This is
     * separate from CopyTask.finished.
     */
    private boolean finished;
    /**
     * The highest value returned so far, so the shown percentage never drops between resets.
     */
    private int lastProgress;
    private long startTime;
    /**
     * Created only for SD card saves; when it is null, onFinished completes directly.
     */
    private CopyTask copyTask;

    public ProduceListener(ProduceActivity activity) {
        this.activity = activity;
        prepared = false;
        progressStarted = false;
        savingToUri = false;
        finished = false;
        lastProgress = 0;
        startTime = 0;
    }

    @Override
    public void onPrepared() {
        App.logVerbose(ProduceActivity.TAG, "Produce prepared");

        prepared = true;

        // A new task is made per prepare, since an AsyncTask can execute only once.
        if (activity.isSavingToSdCard()){
            copyTask = new CopyTask();
        }
    }

    @Override
    public void onError(ErrorHandler.MovieError movieError) {
        // Records the failure time, releases the wake lock, and stops with keepFile true so a
        // fresh exporter is ready for the dialog's Try again.
        resetState();

        activity.settings.lastProduceFailTime.setValue(System.currentTimeMillis()); // record when failed
        WakeLockUtil.release(activity.wakeLock);

        activity.finishProduction(true);
        activity.showExportError(movieError);
    }

    @Override
    public void onFinished() {
        Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();
        // Time since onExportStarted set startTime, reported as a duration bucket.
        params.put(ParamName.DURATION, DurationBucket.format(
                (System.currentTimeMillis() - startTime)));
        FlurryAgentUtils.logEvent2(EventName.PRODUCE_SPENT_TIME, params);

        // resetState runs before finished is set, so copy progress starts from 0 and goes through
        // the 90–100 branch of computeProgress.
        resetState();
        finished = true;

        if (copyTask != null)
            copyTask.execute();
        else
            completeExport();

    }

    /**
     * Clears the in-progress flag, counts a success, releases the wake lock and opens a waiting
     * dialog that MediaScanListener later dismisses. It then recreates the exporter and moves the
     * file. After a copy it runs from onPostExecute on the main thread.
     */
    public final void completeExport(){
        activity.settings.productionInProgress.setValue(false);
        activity.settings.producedSuccessCount.add(1);
        WakeLockUtil.release(activity.wakeLock);

        App.logVerbose(ProduceActivity.TAG, "Produce complete");

        WaitingDialog waitingDialog = new WaitingDialog.Builder(activity).show2();
        activity.stopExport(true);

        activity.moveToPublicMovies(new SaveResultListener(this, waitingDialog));
    }

    /**
     * finished and savingToUri are left untouched.
     */
    public final void resetState() {

        prepared = false;
        progressStarted = false;
        lastProgress = 0;
    }

    /**
     * In the two-phase case, raw 50 gives 5 before prepare and 55 after (50 × 0.9 + 10). With
     * savingToUri the prepared phase uses 0.8, topping out at 90, so the copy fills 90–100.
     * Otherwise the value is raw × 0.9, or 90 + raw × 0.1 for a finished SD save. The result never
     * drops below lastProgress.
     */
    public final int computeProgress(int currentProgress) {
        int finalProgress = 1;

        if (progressStarted) {
            if (!savingToUri)
                finalProgress = prepared ?
                        (int) (currentProgress * 0.9f) + 10 : (int) (currentProgress * 0.1f);
            else
                finalProgress = finished ?
                        (int) (currentProgress * 0.1f) + 90 : (prepared ?
                        (int) (currentProgress * 0.8f) + 10 : (int) (currentProgress * 0.1f));

        } else {
            finalProgress = (int) (finished && savingToUri ?
                    (int) (currentProgress * 0.1f) + 90 : currentProgress * 0.9);
        }

        lastProgress = Math.max(finalProgress, lastProgress);
        return lastProgress;
    }

    @Override
    public void onProgress(int currentProgress) {
        // Progress before onPrepared marks the two-phase case.
        if (currentProgress > 0 && !prepared) {
            progressStarted = true;
        }

        int finalProgress = computeProgress(currentProgress);
        WakeLockUtil.acquire(activity.wakeLock);

        activity.updateProgress(finalProgress);
    }

    /**
     * Sets the start time that onFinished measures from. For SD card saves it then creates the
     * output uri; if that fails, the export goes on and the copy reports the error.
     */
    @Override
    public void onExportStarted() {
        // License requests are sent on every export start, including retries.
        activity.requestLicensesForMedia();

        resetState();
        startTime = System.currentTimeMillis();

        if (activity.isSavingToSdCard()) {
            savingToUri = true;

            // Create output uri first
            activity.outputUri = activity.createSafOutputUri();
            if (activity.outputUri == null) {
                Log.e(ProduceActivity.TAG, "create output file doc uri failed");
                return;
            }
        }
    }

    /**
     * Runs after the export finishes. onPostExecute completes the export once the copy succeeded,
     * and otherwise reports it as an export error.
     */
    public class CopyTask extends AsyncTask<Void, Integer, Void> {

        /**
         * The outer listener; CopyProgressRunnable reaches the activity through it.
         */
        final ProduceListener listener = ProduceListener.this;
        /**
         * Written by the copy loop in the background and read by CopyProgressRunnable through the
         * handler.
         */
        public double progressPercent = 0.0;
        /**
         * Once set, CopyProgressRunnable stops rescheduling.
         */
        public boolean finished = false;
        /**
         * onPostExecute reads it to choose between completeExport and onError.
         */
        public boolean copied = false;
        /**
         * Binds to the looper of the thread that constructs the task, which is the thread running
         * onPrepared.
         */
        public Handler handler = new Handler();

        public CopyTask(){
        }

        public Runnable progressRunnable = new CopyProgressRunnable(this);

        /**
         * Exposes the protected publishProgress to CopyProgressRunnable; each value arrives in
         * onProgressUpdate on the main thread.
         */
        void publishCopyProgress(Integer... values) {
            publishProgress(values);
        }

        @Override
        public Void doInBackground(Void... params) {
            // The exporter's outputFile is the source copied into outputUri.
            copyFile(activity.outputFile.getPath());
            return null;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Void results) {
            super.onPostExecute(results);

            // A cancelled AsyncTask runs onCancelled instead, so this branch is skipped after a
            // cancel.
            if (copied)
                completeExport();
            else
                onError(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_IO,
                        ErrorHandler.ErrorExtra.EXTRA_NONE, "copy to document uri failed", null));
        }

        @Override
        public void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            // With the listener's finished flag set, the result is 90 + copy × 0.1; for example, a
            // 50% copy shows 95.
            int progress = computeProgress(values[0]);
            activity.updateProgress(progress);
        }

        /**
         * Copies in 1 KiB chunks, stopping when cancelled or when the progress dialog is hidden.
         * The streams are always closed; after the loop the cache file is deleted unless the copy
         * was cancelled, and an exception skips that. Setting finished stops CopyProgressRunnable.
         */
        public final void copyFile(String cacheFilePath) {
            Log.e(ProduceActivity.TAG, "start copy file");
            FileOutputStream fout = null;
            ParcelFileDescriptor pfd = null;
            FileInputStream fin = null;
            // size stays 0 when there is no output uri. Nothing is copied then, copied stays
            // false, and onPostExecute reports an error.
            long size = 0;
            long startAt = 0;
            long endAt = 0;

            // create output stream
            if (activity.outputUri != null){
                try {
                    startAt = System.currentTimeMillis();
                    File cacheFile = new File(cacheFilePath);

                    // load uri file
                    pfd = activity.getContentResolver().openFileDescriptor(activity.outputUri, "w");
                    fout = new FileOutputStream(pfd.getFileDescriptor());

                    // create input stream
                    fin = new FileInputStream(cacheFile);

                    // copy the cache file in pdr folder
                    size = cacheFile.length();
                    int length;
                    int progress = 0;
                    byte buf[] = new byte[1024];

                    // setting up handler to publish progress
                    handler.removeCallbacks(progressRunnable);
                    // Any earlier polling is removed first, and polling starts before the loop so
                    // progress shows from the first chunk.
                    handler.postDelayed(progressRunnable,10);

                    // read returns -1 at end of file, which ends the loop.
                    while ((length = fin.read(buf)) > 0) {

                        // A hidden dialog means the user left; cancelling makes the next check
                        // break the loop.
                        if(!activity.progressDialog.isShowing()){ // force cancel asyncTask
                            cancel(true);
                        }

                        if (isCancelled())
                            break;

                        fout.write(buf, 0, length);
                        progress += length;
                        // For example, 512 of 2048 bytes gives 25.0.
                        progressPercent = (((double)progress / (double)size) * 100);
                        Log.e(ProduceActivity.TAG, "copyFile write (len, progress): " + length + ", " + progressPercent + " total size: " + size);
                    }
                    fout.close();
                    fin.close();
                    pfd.close();
                    copied = true;
                    if (!isCancelled())
                        cacheFile.delete(); // delete the cache video file

                } catch (FileNotFoundException e) {
                    Log.e(ProduceActivity.TAG, "File not found.");
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e(ProduceActivity.TAG, "IO Exception.");
                    e.printStackTrace();
                } finally {
                    // These run after the explicit closes, or alone after an exception; close
                    // errors are ignored.
                    closeQuietly(fout);
                    closeQuietly(fin);
                    closeQuietly(pfd);
                }
            }

            // Runs even after an exception, so CopyProgressRunnable always stops.
            finished = true;
            endAt = System.currentTimeMillis();
            handler.removeCallbacks(progressRunnable);
            Log.e(ProduceActivity.TAG, "end copy file");
            Log.e(ProduceActivity.TAG, "size: " + size + " bytes; it takes " + (endAt - startAt) + "ms");
        }

        private void closeQuietly(Closeable c) {
            if (c == null)
                return;
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
