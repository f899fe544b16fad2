/*
 * Base for the player and the exporter. It points MovieEditor at the app context, builds an engine
 * in the requested mode, then sets the process name. release sets the volatile released flag, so
 * other threads see it, and clears all eight engine listeners so the engine no longer calls back
 * into subclasses.
 */
package video.pipeline;

import com.en.creative.video.editing.App;

import app.editor.MovieEditor;

public abstract class PlayerBase {

    public final MovieEditor engine;

    public volatile boolean released = false;

    public PlayerBase(MovieEditor.PlaybackMode mode) {
        this(mode, false);
    }

    public PlayerBase(MovieEditor.PlaybackMode mode, boolean resetGraphics) {

        MovieEditor.setContext(App.getAppContext());
        engine = new MovieEditor(mode, resetGraphics, true);
        MovieEditor.setProcessName("ACD");

    }

    public void release() {
        released = true;
        engine.setPreparingListener(null);
        engine.setSeekListener(null);
        engine.setCompleteListener(null);
        engine.setErrorListener(null);
        engine.setStreamListener(null);
        engine.setProgressListener(null);
        engine.setPausedListener(null);
        engine.setStartedListener(null);
    }

    /**
     * The body is empty, so the error codes passed in by subclasses have no effect.
     */
    public static void setLogLevel(int level) {
    }

}
