/*
 * Receives download events for one clip and forwards them to an optional user callback; each
 * forward is skipped when the callback is null. On completion it removes the clip's entry from the
 * library's active-download map and decrypts the downloaded file into the playable audio file. It
 * then records the path and duration on the clip and hands the clip to the library to save. The
 * save result reaches the callback through a SoundDownloadCompleteListener, while a failed
 * download or decryption reports onFailed instead.
 */
package app.audio.clip;

import android.media.MediaMetadataRetriever;

import app.capability.MediaUtils;
import app.download2.DownloadTask;

import java.io.File;

public class SoundDownloadListener implements DownloadTask.DownloadListener
{

    public final SoundLibrary library;
    public final SoundLibrary.SoundDownloadCallback callback;
    public final SoundClip clip;
    public final File encryptedFile;
    public final File audioFile;

    public SoundDownloadListener(SoundLibrary library,
                                 SoundLibrary.SoundDownloadCallback callback,
                                 SoundClip clip,
                                 File encryptedFile,
                                 File audioFile)
    {
        this.library = library;
        this.callback = callback;
        this.clip = clip;
        this.encryptedFile = encryptedFile;
        this.audioFile = audioFile;
    }


    @Override
    public void onStart()
    {
        if (callback != null)
        {
            callback.onStart();
        }
    }

    @Override
    public void onError(Exception ex)
    {
        // Entries are keyed by clip name, the same key downloadSound registers under, so a failed
        // download stops counting as active.
        library.activeDownloads.remove(clip.name);
        if (callback != null)
        {
            callback.onFailed(ex);
        }
    }

    @Override
    public void cancel()
    {
        if (callback != null)
        {
            callback.cancel();
        }
    }

    @Override
    public void onProgress(long soFar, long total)
    {
        if (callback != null)
        {
            callback.onBytesProgress(soFar, total);
        }
    }

    @Override
    public void onComplete(File targetFile)
    {
        // Removed before conversion, so the clip stops counting as active even when decryption
        // fails.
        library.activeDownloads.remove(clip.name);

        // conversion
        boolean success = library.convertAudio(encryptedFile, audioFile, clip.height);

        // The encrypted download is deleted in both branches, so at most the decrypted file stays
        // on disk.
        if (success)
        {
            // delete encrypted file
            encryptedFile.delete();

            String filePath = audioFile.getAbsolutePath();
            clip.setUrl(filePath);

            // get duration
            long duration = MediaUtils.parseLongMetadata(filePath, MediaMetadataRetriever.METADATA_KEY_DURATION, 0L);
            // The retriever reports duration in milliseconds, and the stored value is 1000 times
            // that, so a 2500 ms clip gets 2,500,000.
            clip.duration = duration * 1000L;

            // onComplete is not called here. It waits until the database save reports back through
            // the wrapper listener.
            library.saveSound(clip, new SoundDownloadCompleteListener(this));
        }
        else
        {
            encryptedFile.delete();
            if (callback != null)
            {
                callback.onFailed(new Exception("Audio conversion failed"));
            }
        }
    }

    @Override
    public void onFinish()
    {
        if (callback != null)
        {
            callback.onFinish();
        }
    }
}
