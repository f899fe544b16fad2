package app.tutorial;

/**
 * Creates URIs for YouTube videos.
 */
public class YoutubeUris {

    /**
     * Builds YouTube links from a video id, either a vnd.youtube app URI or a web watch URL.
     */
    public static String appUri(String id) {
        return "vnd.youtube:" + id;
    }

    public static String webUri(String id) {
        return "https://www.youtube.com/watch?v=" + id;
    }
}
