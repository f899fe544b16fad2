/*
 * Binds an activity to the video conversion service and forwards conversion requests to it through
 * the VideoConverter binder interface. Service callbacks come back as ProgressTask calls on the UI
 * thread. bind() prepares the source and asks for the binding, and the connection callbacks then
 * set service and bound. convertFull, convertClip and cancelConversion do nothing until bound is
 * true. The activity is held only weakly, and unbind() stops any running conversion before it
 * releases the binding and clears the state.
 */
package video.converter.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torletro.service.VideoConverterService;

import app.media.cache.CacheEntry;
import app.media.cache.CacheFiles;
import app.audio.recorder.ProgressTask;
import app.audio.recorder.StringUtils;
import video.converter.ipc.ConverterListener;
import video.converter.ipc.VideoConverter;

import java.io.File;
import java.lang.ref.WeakReference;

public class ConverterClient {
    private final static String TAG = "d.c.h.c.a";
    /**
     * Held weakly so this client does not keep a destroyed activity alive; each use reads it and
     * gives up when it is null.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * True only from onServiceConnected until unbind or disconnection. While it is false, every
     * conversion call below is skipped without notice.
     */
    private boolean bound = false;
    /**
     * Kept apart from bound because bindService may have been called while the connection has not
     * arrived yet; unbind uses it to decide whether unbindService is needed.
     */
    private boolean bindRequested = false;
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface returns the service's own stub when it runs in this process, and a Proxy
            // that marshals calls otherwise.
            service = VideoConverter.VideoConverterStub.asInterface(binder);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
        }
    };
    /**
     * Only one of sourceFile and sourcePath carries the real source, depending on the constructor;
     * useFile says which one bind() prepares.
     */
    public final File sourceFile;
    public final String sourcePath;
    public final String targetPath;
    private VideoConverter service;
    public boolean useFile;

    public ConverterClient(Activity activity, String sourcePath, String targetPath) {
        this.activityRef = new WeakReference<>(activity);
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        // Not used while useFile is false.
        this.sourceFile = new File("");
        this.useFile = false;
    }

    public ConverterClient(Activity activity, File sourceFile, String targetPath) {
        this.activityRef = new WeakReference<>(activity);
        // Not used while useFile is true.
        this.sourcePath = "";
        this.sourceFile = sourceFile;
        this.targetPath = targetPath;
        this.useFile = true;
    }

    public void bind() {
        Activity activity = this.activityRef.get();
        if (activity == null) {
            return;
        }
        // Prepare the source for conversion before binding to the service
        if (useFile)
        {
            CacheFiles.ensureDir(sourceFile, targetPath);
        }
        else {
            CacheFiles.getExternalDir(sourcePath, targetPath);
        }
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running. The
        // bind completes asynchronously, so a convert call made right after bind() is dropped
        // while bound is still false.
        activity.bindService(new Intent(activity, VideoConverterService.class), this.connection, 1);
        // Set even before any connection arrives, so unbind() still calls unbindService for a
        // pending bind.
        this.bindRequested = true;
    }

    public void convertFull(CacheEntry dataInfo, ProgressTask<String, Integer, Integer> progressTask) {
        // Before the connection arrives the request is dropped, and progressTask is never called.
        if (this.bound) {
            try {
                this.service.startFullConversion(dataInfo, createListener(progressTask));
            } catch (RemoteException e) {
                // A binder failure is reported to the task with a fixed code, because the listener
                // will not fire for a request that never reached the service.
                progressTask.onError(41473);
            }
        }
    }

    public void convertClip(CacheEntry dataInfo, ProgressTask<String, Integer, Integer> progressTask) {
        if (this.bound) {
            try {
                this.service.startClipConversion(dataInfo, createListener(progressTask));
            } catch (RemoteException e) {
                progressTask.onError(41473);
            }
        }
    }

    public void cancelConversion() {
        if (this.bound) {
            try {
                this.service.stopConversion();
            } catch (RemoteException e) {
                // Only logged, because no task is at hand to notify.
                Log.e(TAG, "Cannot stop video conversion.", e);
            }
        }
    }

    /**
     * Each callback can arrive on a binder thread, so it is reposted to the activity's UI thread
     * and every ProgressTask method runs there. One listener serves one request, and the task sees
     * progress followed by either success or an error.
     */
    public final ConverterListener createListener(final ProgressTask<String, Integer, Integer> progressTask) {
        return new ConverterListener.ConverterListenerStub() {
            @Override
            public void onProgress(final int value) {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        progressTask.publishProgress(value);
                    }
                });
            }

            @Override
            public void onFinished(final String targetPath) {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result path counts as a failure with its own fixed code,
                        // not as success.
                        if (!StringUtils.isEmpty(targetPath)) {
                            progressTask.onSuccess(targetPath);
                        } else {
                            progressTask.onError(41217);
                        }
                    }
                });
            }

            @Override
            public void onError(final int code) {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        progressTask.onError(code);
                    }
                });
            }

            // If the activity has been collected, the event is dropped with a warning and the task
            // never hears of it.
            public final void postToUi(Runnable runnable) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    Log.w(TAG, "Activity reference is unavailable");
                    return;
                }
                activity.runOnUiThread(runnable);
            }
        };
    }

    public void unbind() {
        // Stops the remote conversion first, while the service binder is still held; after
        // unbindService the stop could no longer be sent.
        if (this.bound) {
            cancelConversion();
        }
        if (this.bindRequested) {
            Activity activity = this.activityRef.get();
            // When the activity is gone, unbindService is skipped but the flag is still cleared,
            // so a later unbind() does not try again.
            if (activity != null) {
                activity.unbindService(this.connection);
            }
            this.bindRequested = false;
        }
        // Cleared whether or not onServiceDisconnected ever fires, so convert calls are ignored
        // from here on.
        this.service = null;
        this.bound = false;
    }
}
