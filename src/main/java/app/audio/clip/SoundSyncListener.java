/*
 * Completes the category load once every remote page has arrived. It stores the full remote list
 * in the static per-type cache and overlays duration and url from the stored clips. It then groups
 * the result into categories, reports them, and writes each category through the database DAO.
 */
package app.audio.clip;

import app.database.DatabaseProvider;

import java.util.ArrayList;
import java.util.Map;

public class SoundSyncListener implements SoundLibrary.SoundListCallback
{
    public final SoundListListener outer;
    /**
     * Holds the stored clips passed in by SoundListListener, not the remote ones.
     */
    public final ArrayList fetchedClips;

    public SoundSyncListener(SoundListListener outer, ArrayList fetchedClips)
    {
        this.outer = outer;
        this.fetchedClips = fetchedClips;
    }

    @Override
    public void onProgress(int resourceId)
    {
        outer.callback.onProgress(resourceId);
    }

    @Override
    public void onError(Exception ex)
    {
        if (outer.callback != null)
        {
            outer.callback.onError(ex);
        }
    }

    @Override
    public void onSuccess(ArrayList<SoundClip> localList)
    {
        Map<SoundLibrary.SoundType, ArrayList<SoundClip>> cachedSoundsByType = SoundLibrary.getCachedSoundsByType();
        // Cached before merging, so later loads of this type skip the network while the language
        // code stays the same.
        cachedSoundsByType.put(outer.type, localList);

        ArrayList<SoundClip> mergedList = outer.library.mergeDownloadState(fetchedClips, localList);
        ArrayList<SoundCategory> categories = outer.library.groupByCategory(outer.type, mergedList);

        if (outer.callback != null)
        {
            outer.callback.onSuccess(categories);
        }
        for (SoundCategory category : categories)
        {
            DatabaseProvider.getSoundClipDao().updateCategory(category);
        }
    }
}
