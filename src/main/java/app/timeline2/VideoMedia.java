/*
 * Video media, printed with its file name only.
 */
package app.timeline2;

public class VideoMedia extends Media {
    @Override
    public String toString() {
        return "[MediaVideo " + this.hashCode() + " " + getFileName() +"]";
    }
}
