/*
 * Relays the outcome of saving a downloaded clip to the database back to the download listener's
 * user callback. A result becomes onComplete with that listener's clip, an error becomes onFailed,
 * and a cancel becomes cancel. Each relay is skipped when the callback is null.
 */
package app.audio.clip;

import app.database.AsyncCallbackTask;

public class SoundDownloadCompleteListener implements AsyncCallbackTask.Callback<Void>
{
    public final SoundDownloadListener outer;

    public SoundDownloadCompleteListener(SoundDownloadListener outer)
    {
        this.outer = outer;
    }


    @Override
    public void onCancel(Void param)
    {
        if (outer.callback != null)
        {
            outer.callback.cancel();
        }
    }

    @Override
    public void onResult(Void param)
    {
        if (outer.callback != null)
        {
            outer.callback.onComplete(outer.clip);
        }
    }

    @Override
    public void onError(Exception ex)
    {
        if (outer.callback != null)
        {
            outer.callback.onFailed(ex);
        }
    }
}
