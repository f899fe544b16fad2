package app.effect.loader;

import java.util.List;

/**
 * One folder of the effect catalog (Effects/EffectFolderList.xml): a named group of effects of a
 * category, with its store sku, thumbnails and preview video. Effects point at it by folder id.
 */
public class MaterialFolder {

    public final String folderName;
    public final String folderId;
    public final String category;
    public final String sku;
    public final List<String> thumbnailURLs;
    public final String videoUrl;
    /**
     * The store group that unlocks the folder's effects (matched against the subscription's
     * active ids): the folder's sku, null for a free folder.
     */
    public final String groupId;

    public MaterialFolder(String folderName, String folderId, String category, String sku,
                          List<String> thumbnailURLs, String videoUrl) {
        this.folderName = folderName;
        this.folderId = folderId;
        this.category = category;
        this.sku = sku;
        this.thumbnailURLs = thumbnailURLs;
        this.videoUrl = videoUrl;
        this.groupId = sku;
    }
}
