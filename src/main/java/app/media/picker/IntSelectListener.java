/*
 * Callback that receives a chosen media type as an int.
 */
package app.media.picker;

public interface IntSelectListener {
    void onTypeSelected(int mediaType);
}
