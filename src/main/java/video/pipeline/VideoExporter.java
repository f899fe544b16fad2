/*
 * Runs exports on its own HandlerThread. exportVideo and cancel only post messages, and
 * MessageHandler executes them one at a time on that thread. doExport attaches an ExportListener
 * and starts production into a hidden temp file beside the output. On completion the temp file is
 * renamed to the output; on a stream error it is deleted. Each callback to the caller is posted to
 * the UI thread. release queues a quit message that clears listeners, stops production and ends
 * the looper.
 */
package video.pipeline;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.en.creative.video.editing.App;

import app.audio.recorder.Size;
import app.editor.MovieEditor;
import app.movie.render.ErrorHandler;
import app.timeline2.Movie;
import app.export.settings.ExportSpec;
import app.timeline.Project;

import java.io.File;

public class VideoExporter extends PlayerBase {
    public File tempFile;

    public File outputFile;

    /**
     * Bound to the thread started in createHandler. Every export, cancel and quit step runs there,
     * never on the caller's thread.
     */
    public final Handler handler;

    public VideoExporter() {
        super(MovieEditor.PlaybackMode.PRODUCTION);
        handler = createHandler();
    }

    @Override
    public void release() {
        // Queued export and cancel messages are dropped first, so quit is the next thing handled.
        // An export that is already running is not interrupted.
        handler.removeMessages(MSG_EXPORT);
        handler.removeMessages(MSG_CANCEL);
        handler.sendMessage(handler.obtainMessage(MSG_QUIT));
    }

    private static final int MSG_EXPORT  = 0;
    private static final int MSG_CANCEL = 1;
    private static final int MSG_QUIT   = 2;

    public final Handler createHandler() {
        HandlerThread thread = new HandlerThread("ProducerHandler");
        thread.start();
        return new Handler(thread.getLooper(), new MessageHandler());
    }

    public class MessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Once quitHandlerThread has set released, through super.release, any remaining
            // message is left unhandled.
            if(released) {
                return false;
            }
            switch (msg.what) {
                case MSG_EXPORT:
                    doExport((ExportRequest) msg.obj);
                    return true;

                case MSG_CANCEL:
                    cleanupTempFile();
                    return true;

                case MSG_QUIT:
                    quitHandlerThread();
                    break;
            }
            return false;
        }
    }

    public final void quitHandlerThread() {
        super.release();
        cleanupTempFile();

        // Anything still queued is removed before the looper stops. quitSafely exists only from
        // API 18, so older releases use quit.
        handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handler.getLooper().quitSafely();
        } else {
            handler.getLooper().quit();
        }
    }

    public final void doExport(ExportRequest request) {
        ExportListener listener = new ExportListener(request.callback);

        engine.setPreparingListener(listener);
        engine.setCompleteListener(listener);
        engine.setStreamListener(listener);
        engine.setProgressListener(listener);
        engine.setMirrored(request.includeAudio);

        Project proj = request.project;
        // The project's output size comes from the Size passed as timeRange; startProduction below
        // gets width and height separately.
        proj.setOutputSize(request.timeRange.width, request.timeRange.height);

        this.outputFile = request.outputFile;
        // The temp file has a fixed name in the output's directory, so renameTo later moves it
        // within the same directory.
        this.tempFile = new File(outputFile.getParentFile(), ".TmpMovie.tmp");
        // This is posted before production starts, so the caller sees it ahead of any progress
        // posted from the listener.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request.callback.onExportStarted();
            }
        });

        // The first two dimensions, the sample rate and the channel count come from the
        // ExportSpec. The next two come from the request. Output goes to the temp path.
        engine.startProduction(proj.buildDefaultPlan(), request.audioSource.getWidth(),
                request.audioSource.getHeight(), request.width, request.height,
                request.audioSource.getSampleRate(), request.audioSource.getChannelCount(),
                tempFile.getAbsolutePath(), request.highQuality);
    }

    /**
     * Shared by cancel and quit. Production is stopped first, so the engine is no longer writing
     * the temp file when it is deleted.
     */
    public final void cleanupTempFile() {
        engine.stopProduction();
        if(tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    public class ExportListener implements
            MovieEditor.PreparingListener,
            MovieEditor.ProgressListener,
            MovieEditor.CompleteListener,
            MovieEditor.StreamListener {

        /**
         * Makes onStream act on the first stream error only; later ones return at once.
         */
        public boolean finished = false;

        public ExportCallback callback;

        public ExportListener(ExportCallback cb) {
            // Rejected here because each event dereferences callback later on the UI thread, where
            // a null would fail away from the caller.
            if(cb == null) {
                throw new IllegalArgumentException();
            }
            callback = cb;
        }

        @Override
        public boolean onPreparingProgress(MovieEditor me, Movie source, final int percent) {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(percent);
                }
            });
            return false;
        }

        @Override
        public boolean onProgress(MovieEditor me, Movie source, final int percent) {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(percent);
                }
            });
            return false;
        }

        @Override
        public void onPrepared(MovieEditor me, Movie source) {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onPrepared();
                }
            });
        }

        @Override
        public void onComplete(MovieEditor me, Movie source) {
            // The boolean result of renameTo is not checked, and onFinished is posted either way.
            if(tempFile != null && tempFile.exists()) {
                tempFile.renameTo(outputFile);
            }

            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished();
                }
            });
        }

        @Override
        public boolean onStream(MovieEditor me, final ErrorHandler.MovieError e) {
            if(finished) {
                return false;
            }
            finished = true;

            setLogLevel(e.type.getCode());
            engine.stopProduction();

            if(tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }

            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
            return false;
        }

        /**
         * Left empty; preparing progress reaches the caller through onPreparingProgress instead.
         */
        @Override
        public void onPreparing(MovieEditor me, Movie source, int percent) {
        }
    }

    public interface ExportCallback {
        void onPrepared();

        void onProgress(int percent);

        void onError(ErrorHandler.MovieError e);

        void onFinished();

        void onExportStarted();
    }

    /**
     * Carries every export argument in one object through Message.obj, from the calling thread to
     * the handler thread.
     */
    public static final class ExportRequest {
        public final Project project;
        public final ExportSpec audioSource;
        public final Size timeRange;
        public final File outputFile;

        public final ExportCallback callback;

        public final int width;
        public final int height;

        public final boolean includeAudio;
        public final boolean highQuality;

        public ExportRequest(Project project,
                             ExportSpec audioSource,
                             int width,
                             int height,
                             Size timeRange,
                             boolean includeAudio,
                             boolean highQuality,
                             File destFile,
                             ExportCallback callback) {
            this.project = project;
            this.audioSource = audioSource;

            this.width = width;
            this.height = height;
            this.timeRange = timeRange;

            this.includeAudio = includeAudio;
            this.highQuality = highQuality;
            this.outputFile = destFile;
            this.callback = callback;
        }
    }

    /**
     * Returns as soon as the message is queued; the work and all callbacks happen later.
     */
    public void exportVideo(Project proj,
                            ExportSpec audioSource,
                            int width,
                            int height,
                            Size timeRange,
                            boolean includeAudio,
                            boolean highQuality,
                            File outputFile,
                            ExportCallback callback) {
        ExportRequest request = new ExportRequest(proj, audioSource,
                width,
                height,
                timeRange,
                includeAudio,
                highQuality,
                outputFile,
                callback);

        handler.sendMessage(handler.obtainMessage(MSG_EXPORT, request));
    }

    /**
     * Removes exports not yet started, then queues a cancel that stops production and deletes the
     * temp file. cancel itself posts no callback.
     */
    public void cancel() {
        handler.removeMessages(MSG_EXPORT);
        handler.sendMessage(handler.obtainMessage(MSG_CANCEL));
    }
}
