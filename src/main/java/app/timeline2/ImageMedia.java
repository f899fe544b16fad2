/*
 * Image media that can hold several paths, one per index, stored as attributes. Index 0 uses the
 * plain path key and index n uses the key with n appended. imageCount records one past the highest
 * index ever set and never shrinks. duration and looping are plain settings with accessors.
 */
package app.timeline2;

public class ImageMedia extends Media {

    public long duration = 100000;
    public int imageCount = 0;
    public boolean looping = false;

    public long getDuration() {
        return duration;
    }

    public String getPathAt(int index)
    {
        // Builds the same key as setPath: index 0 reads "clmeta-path" and index 3 reads
        // "clmeta-path3". An unset index gives an empty string through getAttribute.
        return getAttribute(index != 0? "clmeta-path" + index: "clmeta-path");
    }

    public int getImageCount()
    {
        return imageCount;
    }

    public boolean isLooping() {
        return looping;
    }

    public final void updateImageCount(int index) {
        // Setting index 3 gives a count of 4, which replaces imageCount only if larger. Setting
        // lower indexes later leaves it at 4.
        int count = index + 1;
        if (count > imageCount) {
            imageCount = count;
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPath(int index, String path) {
        String key = index != 0? "clmeta-path" + index: "clmeta-path";
        attributes.put(key, path);
        // Media.setPath(String) writes the index 0 key but does not go through this update, so it
        // leaves imageCount unchanged.
        updateImageCount(index);
    }

    @Override
    public String toString() {
        return "[MediaImage " + this.hashCode() + " " + getFileName() + ", count " + imageCount +  "]";
    }

}
