package app.network.model;

/**
 * One pack's details ("templates" in the answer to {@link TidsRequest}): its title, category
 * (the pack's download address), thumbnail and the files it holds.
 */
public class Template {

    public long tid;
    public String title;
    public String category;
    public String thumbnailUrl;
    public Asset[] assets = new Asset[0];

    /** One file of the pack: name, where to fetch it, where it goes, and its checksum. */
    public static class Asset {
        public String name;
        public String url;
        public String path;
        public String hash;
    }
}
