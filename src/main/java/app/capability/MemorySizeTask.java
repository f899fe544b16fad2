/*
 * Runs GifUtils.getGifDuration for the stored file path on a background thread and delivers that
 * value as the task's Long result.
 */
package app.capability;

import android.os.AsyncTask;

public class MemorySizeTask extends AsyncTask<Void, Void, Long> {
    public String filePath;

    public MemorySizeTask(String filePath) {
        super();
        setPath(filePath);
    }

    @Override
    public Long doInBackground(Void... params) {
        return GifUtils.getGifDuration(filePath);
    }

    public void setPath(String path) {
        this.filePath = path;
    }
}
