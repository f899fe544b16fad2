/*
 * A clip for an audio file whose title is its file path; it stores a MIME type, reports itself as
 * a MUSIC track, and takes its height and width from ClipUtilsKt.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

public class MusicTrack extends Clip implements Track2 {

  @SerializedName("filePath")
  private String filePath;

  @SerializedName("mime-type")
  private String mimeType;

  public MusicTrack(String filePath) {
    // Sets Clip's numeric type to 4; getType below returns the Track2 enum and does not read that
    // field.
    setType(4);
    setFilePath(filePath);
  }

  @Override
  public String getTitle() {
    return this.filePath;
  }

  @Override
  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public MusicTrack copy()  {
    try {
      return (MusicTrack) this.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  @Override
  public TrackType getType() {
    return Track2.TrackType.MUSIC;
  }

  @Override
  public int getHeight() {
    return ClipUtilsKt.getTrackHeight(this);
  }

  @Override
  public int getWidth() {
    return ClipUtilsKt.getTrackWidth(this);
  }
}
