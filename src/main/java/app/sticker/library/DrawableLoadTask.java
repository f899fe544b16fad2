/*
 * Resolves an AnimationDrawable for a named effect off the main thread and hands it to a listener.
 * Callers chain setDrawable, setEffectName and setListener before execute. A supplied
 * AnimationDrawable is reused as is; otherwise one is loaded from the effect's thumbnail path
 * through AnimationAssets. The listener hears only about a non-null result, posted through
 * App.runOnUiThread.
 */
package app.sticker.library;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.en.creative.video.editing.App;

import app.core.AnimationAssets;

public class DrawableLoadTask extends AsyncTask {
    public AnimationDrawable animation;
    public Drawable drawable;
    public String effectName;
    public OnLoadedListener listener;

    public interface OnLoadedListener {
        void onLoaded(String effectName, AnimationDrawable animationDrawable);
    }

    private void notifyLoaded() {
        this.listener.onLoaded(this.effectName, this.animation);
    }

    public DrawableLoadTask setDrawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public DrawableLoadTask setListener(OnLoadedListener onLoadedListener) {
        this.listener = onLoadedListener;
        return this;
    }

    public DrawableLoadTask setEffectName(String effectName) {
        this.effectName = effectName;
        return this;
    }

    @Override
    public Void doInBackground(Object[] params) {
        // A null effect name or an early cancel leaves animation null, which later suppresses the
        // callback.
        if (!isCancelled() && this.effectName != null) {
            Drawable drawable = this.drawable;
            if (drawable instanceof AnimationDrawable) {
                this.animation = (AnimationDrawable) drawable;
            } else {
                this.animation = AnimationAssets.loadAnimation(App.getAnimationThumbnailPath(this.effectName));
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // Each of these cases ends without notifying, and a missing listener is not treated as an
        // error.
        if (isCancelled() || this.listener == null || this.effectName == null) {
            return;
        }
        if (this.animation != null) {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyLoaded();
                }
            });
        }
    }
}
