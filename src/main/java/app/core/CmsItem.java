package app.core;

/**
 * One item of a CMS item list (a cloud sticker), as {@link app.cms.client.ItemListResponse} reads
 * it: ids, name, where to fetch it and its thumbnail, its store product and whether it moves.
 */
public class CmsItem {
    public String guid;
    /** The item this one refers to, or null. */
    public String refGuid;
    public String name;
    public String downloadUrl;
    public String thumbnailUrl;
    public long mkId;
    /** The store product that unlocks the item, "" when it is free. */
    public String iapItemId;
    public boolean animate;
}
