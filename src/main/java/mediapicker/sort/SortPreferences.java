/*
 * Reads and writes the saved sort option string for each media picker list through getString4 and
 * putString2. Each list uses one fixed key that its getter and setter share, so renaming a key in
 * only one of them splits them apart.
 */
package mediapicker.sort;

import app.audio.recorder.AppPreferences;

public class SortPreferences extends AppPreferences {

  public String getAllPhotoSortOption() {
    // The default comes from SortField.toString, here date_modified DESC, as for every list but
    // audio.
    return getString4("mediapicker.allPhoto.sortOption", SortField.DATE_MODIFIED.toString());
  }

  public String getAllVideoSortOption() {
    return getString4("mediapicker.allVideo.sortOption", SortField.DATE_MODIFIED.toString());
  }

  public String getAudioSortOption() {
    // Audio alone defaults to name order, _display_name COLLATE NOCASE ASC.
    return getString4("mediapicker.audio.sortOption", SortField.NAME.toString());
  }

  public String getPhotoSortOption() {
    return getString4("mediapicker.photo.sortOption", SortField.DATE_MODIFIED.toString());
  }

  /**
   * This key is separate from getVideoSortOption's; MediaTab reads this one for the video tab.
   */
  public String getVideoPureSortOption() {
    return getString4("mediapicker.video.sortOption.pure", SortField.DATE_MODIFIED.toString());
  }

  public String getVideoSortOption() {
    return getString4("mediapicker.video.sortOption", SortField.DATE_MODIFIED.toString());
  }

  public void setAllPhotoSortOption(String sortOption) {
    putString2("mediapicker.allPhoto.sortOption", sortOption);
  }

  public void setAllVideoSortOption(String sortOption) {
    putString2("mediapicker.allVideo.sortOption", sortOption);
  }

  public void setAudioSortOption(String sortOption) {
    putString2("mediapicker.audio.sortOption", sortOption);
  }

  public void setPhotoSortOption(String sortOption) {
    putString2("mediapicker.photo.sortOption", sortOption);
  }

  public void setVideoPureSortOption(String sortOption) {
    putString2("mediapicker.video.sortOption.pure", sortOption);
  }

  public void setVideoSortOption(String sortOption) {
    putString2("mediapicker.video.sortOption", sortOption);
  }

}
