/*
 * Audio media whose static factory chooses between a music variant and plain audio; the two print
 * different labels in toString.
 */
package app.timeline2;

public class AudioMedia extends Media {

    public static AudioMedia create(boolean music) {
        // Passing true yields MusicAudio and false a plain AudioMedia, so callers tell the two
        // apart by type.
        return music? new MusicAudio(): new AudioMedia();
    }

    @Override
    public String toString() {

        return "[MediaAudio " + this.hashCode() + " " + getFileName() +"]";
    }

    public static final class MusicAudio extends AudioMedia {
        @Override
        public String toString() {
            return "[MediaAudio.Music " + this.hashCode() + " " + getFileName() +"]";
        }
    }
}
