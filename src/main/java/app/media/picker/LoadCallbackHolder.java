package app.media.picker;

/**
 * Told by MediaAdapter's load task when a load has finished, with the number of items the adapter
 * then holds.
 */
public interface LoadCallbackHolder {

    void onLoadFinished(int count);
}
