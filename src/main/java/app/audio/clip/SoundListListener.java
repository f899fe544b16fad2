/*
 * Handles the stored clips of one sound type on the way to a category list. When a remote
 * catalogue for the type is already cached and was fetched under the current language code, it
 * merges and groups at once. Otherwise it fetches every remote page first and lets
 * SoundSyncListener finish the job.
 */
package app.audio.clip;

import app.audio.recorder.LocaleUtils;

import java.util.ArrayList;

public class SoundListListener implements SoundLibrary.SoundListCallback
{
    public final SoundLibrary library;
    public final SoundLibrary.CategoryCallback callback;
    public final SoundLibrary.SoundType type;


    public SoundListListener(SoundLibrary library, SoundLibrary.CategoryCallback callback, SoundLibrary.SoundType type)
    {
        this.library = library;
        this.callback = callback;
        this.type = type;
    }

    @Override
    public void onProgress(int resourceId)
    {
        callback.onProgress(resourceId);
    }

    @Override
    public void onError(Exception ex)
    {
        if (callback != null)
        {
            callback.onError(ex);
        }
    }

    @Override
    public void onSuccess(ArrayList<SoundClip> fetchedClips)
    {
        // The static cache holds the full remote list per type, filled by SoundSyncListener.
        ArrayList<SoundClip> localList = (ArrayList<SoundClip>) SoundLibrary.getCachedSoundsByType().get(type);

        boolean hasCache = (localList != null) &&
                (LocaleUtils.getLegacyLanguageCode().equals(SoundLibrary.getAccountId()));

        // Stored clips go in as the first argument, so the result follows the cached remote list
        // and only borrows duration and url from downloaded matches.
        if (hasCache)
        {
            ArrayList<SoundClip> mergedList = library.mergeDownloadState(fetchedClips, localList);
            ArrayList<SoundCategory> categories = library.groupByCategory(type, mergedList);

            if (callback != null)
            {
                callback.onSuccess(categories);
            }
        }
        else
        {
            SoundSyncListener cb = new SoundSyncListener(this, fetchedClips);
            library.loadFirstPage(type, cb);
        }
    }
}
