/*
 * Runs one file download at a time behind a horizontal progress dialog and hands the resulting
 * file, or null, to a caller's callback on the main thread. download() checks the network and free
 * space, builds a fresh dialog on the held activity, recreates the output file and submits a
 * DownloadTask. The inner listener receives the task's events and posts dialog and callback steps
 * to the main thread through MainScope coroutines. The shared isDownloading flag and
 * progressDialog field tie each listener to its own download, and setActivityRef must be called
 * first or nothing starts.
 */
package app.launcher

import android.app.Activity
import android.app.ProgressDialog
import android.view.View
import app.asynctask.DebugLog
import app.dialog.AlertDialogs
import app.dialog.StabilizeProgressDialog
import app.download2.DownloadNotifier
import app.download2.DownloadTarget
import app.download2.DownloadTask
import app.image.ActivityUtils
import app.text.layout.StorageUtils
import com.en.creative.video.editing.App
import com.en.creative.video.editing.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import kotlin.math.ceil

/**
 * The constructor is private and only getInstance creates the object, so every caller shares one
 * dialog field, one flag and one executor.
 */
class DownloadProgressDialog private constructor() {
    /**
     * This is replaced on each accepted download(), and listeners compare against it to tell
     * whether their download is still the current one.
     */
    private var progressDialog: StabilizeProgressDialog? = null
    private var downloadTask: DownloadTask? = null
    /**
     * While this is true, download() returns without doing anything; cancelDownload or the current
     * listener's onFinish clears it.
     */
    private var isDownloading: Boolean = false
    /**
     * The reference is weak so the singleton does not keep an activity alive; if it is null or
     * cleared, download() starts nothing.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * This is used only when download() gets a null executor; with its single thread, such tasks
     * run in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    companion object {
        @Volatile private var INSTANCE: DownloadProgressDialog? = null

        @JvmStatic
        fun getInstance(): DownloadProgressDialog {
            // Double-check locking
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                return INSTANCE ?: DownloadProgressDialog().also { INSTANCE = it }
            }
        }
    }

    private val logger = DebugLog(DownloadProgressDialog::class.java.name, false)
    private val minFreeBytes = 50L * 1024 * 1024  // Tối thiểu 50MB dung lượng trống

    /**
     * isHasProgressViewListener selects whether the callback is handed to the dialog's
     * runWhenReady or runs right after dismissing the dialog.
     */
    inner class DownloadListener(
        private val downloadTarget: DownloadTarget,
        private val callback: (File?) -> Unit,
        private val isHasProgressViewListener: Boolean
    ) : DownloadTask.DownloadListener {

        /**
         * This is only read and written inside main-thread coroutines, so the dialog is shown
         * once, on the first progress event.
         */
        private var isShowProgressView = false

        /** The dialog created for this download; a later download gets its own. */
        private val dialog = progressDialog

        /**
         * Listener methods may be called off the main thread, so the dismissal is posted to it.
         */
        private fun dismissMainThread() {
            MainScope().launch { dialog?.dismiss() }
        }

        override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
            // For 1,500 of 10,000 bytes this gives 15; for 1,501 it gives 15.01, which is rounded
            // up to 16.
            val newProgress = ceil(downloadedBytes * 100.0f / totalBytes)
            logger.log("progress: $newProgress")
            MainScope().launch {
                // A later download() may have replaced the dialog; progress from an older task
                // then leaves the new dialog untouched.
                if (progressDialog !== dialog) return@launch
                if (!isShowProgressView) {
                    isShowProgressView = true
                    dialog?.show()
                }
                dialog?.progress = newProgress.toInt()
            }
        }

        override fun onStart() {
            logger.log("prepare download from: ${downloadTarget.uri}")
        }

        override fun onComplete(downloadedFile: File?) {
            logger.log("download complete file: ${downloadedFile?.absolutePath}")
            if (downloadedFile != null && downloadedFile.exists()) {
                // When no activity is held, only the dialog is dismissed and the callback is not invoked.
                activityRef?.get()?.let { activity ->
                    if (ActivityUtils.isActivityUnusable(activity)) {
                        dismissMainThread()
                        callbackMainThread(callback, null)
                    } else {
                        MainScope().launch {
                            if (!isHasProgressViewListener) {
                                dialog?.dismiss()
                                callback(downloadedFile)
                            } else {
                                dialog?.runWhenReady { callback(downloadedFile) }
                            }
                        }
                    }
                } ?: dismissMainThread()
            } else {
                dismissMainThread()
                callbackMainThread(callback, null)
            }
        }

        override fun onError(e: Exception?) {
            logger.log("error when download from ${downloadTarget.uri}: $e")
            MainScope().launch {
                dialog?.dismiss()
                // With an exception given, the error handler chooses a message by exception type
                // and shows it before the callback receives null.
                handleDownloadError(null, e)
                callback(null)
            }
        }

        override fun onFinish() {
            MainScope().launch {
                // The flag is cleared on the main thread, only while this download's dialog is the
                // current one. A download() call made before this coroutine runs is still ignored.
                if (progressDialog === dialog) isDownloading = false
            }
        }

        override fun cancel() {
            // The cancel request is forwarded to DownloadNotifier with this listener as the
            // argument.
            DownloadNotifier.notifyCancel(this)
        }
    }

    private fun callbackMainThread(callback: (File?) -> Unit, file: File?) {
        MainScope().launch {
            callback(file)
        }
    }

    /**
     * The flag is cleared at once, so a new download() can start before the old task reports
     * onFinish.
     */
    fun cancelDownload() {
        downloadTask?.requestCancel()
        progressDialog?.dismiss()
        isDownloading = false
    }

    fun download(
        downloadTarget: DownloadTarget?,
        callback: (File?) -> Unit,
        isHasProgressViewListener: Boolean,
        downloadExecutor: ExecutorService?
    ) {
        // A null target, uri or file ends the call without invoking the callback.
        val fileUrl = downloadTarget?.uri ?: return
        val outputFile = downloadTarget.file ?: return

        if (!isDownloading) {
            // On a failed network or space check, a message is shown and the call ends without
            // invoking the callback.
            if (handleDownloadError(downloadTarget)) return

            activityRef?.get()?.let { activity ->
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // While a dialog is still showing, the call is dropped.
                    if (progressDialog?.isShowing == true) return

                    progressDialog = StabilizeProgressDialog(
                        activity,
                        R.style.ThemeTransparent,
                        true
                    ).apply {
                        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    }
                    progressDialog?.setTitleText(App.getStringRes(R.string.downloading))
                    progressDialog?.setProgress(0)
                    progressDialog?.max = 100
                    progressDialog?.setProgressNumberFormat(null)
                    // The back key cannot close the dialog; the cancel click dismisses it and asks
                    // the task to stop, leaving the flag for onFinish to clear.
                    progressDialog?.setCancelable(false)
                    progressDialog?.setCancelClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            progressDialog?.dismiss()
                            downloadTask?.requestCancel()
                        }

                    })
                    // Any existing file is replaced by an empty one before the task writes into
                    // it; an IOException from createNewFile reaches the caller.
                    if (outputFile.exists()) {
                        outputFile.delete()
                    }
                    outputFile.createNewFile()
                    // The flag is set before submitting, so a repeat call is rejected even before
                    // the task starts.
                    isDownloading = true
                    val listener = DownloadListener(downloadTarget, callback, isHasProgressViewListener)
                    downloadTask = DownloadTask(fileUrl, outputFile, listener)
                    // The caller's executor takes precedence; the private one is used only when it
                    // is null.
                    downloadExecutor?.submit(downloadTask) ?: executor.submit(downloadTask)
                }
            }
        }
    }

    fun isDownloading(): Boolean {
        return isDownloading
    }

    /**
     * For example, requiring 100 MB needs at least 150 MB available, because minFreeBytes is added
     * to the request.
     */
    fun hasEnoughSpace(requiredBytes: Long): Boolean {
        val availableBytes = StorageUtils.getAvailableBytes(App.getStoragePath())
        return requiredBytes + minFreeBytes <= availableBytes
    }

    /**
     * With an error, it picks a message by exception type, shows it and returns true. Without one,
     * it runs the network and space checks and returns true on the first failure, or false if both
     * pass. Messages appear only on an activity that is neither finishing nor destroyed.
     */
    private fun handleDownloadError(downloadTarget: DownloadTarget? = null, error: Exception? = null): Boolean {
        return if (error != null) {
            val message = when (error) {
                is SSLException -> {
                    App.getStringRes(R.string.network_not_available)
                }

                is IOException -> {
                    error.message?.let { message ->
                        if (message.contains("ENOSPC")) {
                            App.getStringRes(R.string.out_of_device_space_msg_download_from_google_drive_failed)
                        } else {
                            App.getStringRes(R.string.google_drive_download_failed)
                        }
                    } ?: App.getStringRes(R.string.google_drive_download_failed)
                }

                else -> {
                    App.getStringRes(R.string.google_drive_download_failed)
                }
            }
            activityRef?.get()?.let { activity ->
                if (message != null && !activity.isFinishing && !activity.isDestroyed) {
                    AlertDialogs.MessageDialogBuilder(activity, message).showOnUiThread()
                }
            }
            true
        } else {
            if (!App.isNetworkAvailable()) {
                activityRef?.get()?.let { activity ->
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        AlertDialogs.MessageDialogBuilder(activity, App.getStringRes(R.string.network_not_available)).showOnUiThread()
                    }
                }
                return true
            }
            if (downloadTarget != null) {
                // The target's length is taken as the number of bytes the download needs.
                if (!hasEnoughSpace(downloadTarget.length)) {
                    activityRef?.get()?.let { activity ->
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            AlertDialogs.MessageDialogBuilder(
                                activity,
                                App.getStringRes(R.string.project_space_not_enough)
                            ).showOnUiThread()
                        }
                    }
                    return true
                }
            }
            return false
        }
    }

    fun getActivityRef(): WeakReference<Activity>? {
        return activityRef
    }

    /**
     * The listener reads this again on completion, so replacing it mid-download changes which
     * activity receives the result.
     */
    fun setActivityRef(activityRef: WeakReference<Activity>?) {
        this.activityRef = activityRef
    }
}
