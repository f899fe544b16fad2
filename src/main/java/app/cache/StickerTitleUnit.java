/*
 * Holds one CMS sticker as a timed item. Identity and download fields are copied once from the
 * CmsItem and stay final, while its placement on the editor timeline (position, scale, rotation,
 * layer, start time, keyframes, text) changes through setters. The sticker's folder on disk is
 * derived from guid and the visible flag, and both isDownloaded and getTemplateXmlPath depend on
 * that path.
 */
package app.cache;

import app.core.CmsItem;
import app.download2.DownloadTask;
import app.res.drawable.StorageDirs;
import d.c.a.y.stickerdownload.CloudStickerViewHolder;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.util.List;

public class StickerTitleUnit extends TimedItem {
    public List<String> keyframes;

    public float positionX;
    public float positionY;
    public float scaleX;
    public float scaleY;
    public int layer;

    public CloudStickerViewHolder effect;
    public DownloadTask transition;
    public int rotation;
    public String text;
    public int width;
    public boolean visible;
    public int colorIndex;
    public long startTime;

    /**
     * Fixed type string returned by getMimeType; description is likewise always empty.
     */
    public final String mimeType = "image/sticker";
    public final String guid;
    public final long durationMs;
    public final String refGuid;
    public final boolean animated;
    public final String stickerUrl;
    public final String thumbnailUrl;
    public final String description = "";

    public StickerTitleUnit(CmsItem item) {
        super(item.name);
        // Defaults are visible true, empty text and Kotlin's immutable empty keyframe list. The
        // numeric placement fields start at zero.
        this.visible = true;
        this.text = "";
        this.keyframes = CollectionsKt.emptyList();
        guid = item.guid;
        // The item's CMS id: the download count names it, and the sticker panel's record keeps it.
        durationMs = item.mkId;
        refGuid = item.refGuid;
        animated = item.animate;
        stickerUrl = item.downloadUrl;
        thumbnailUrl = item.thumbnailUrl;
    }

    public final void setStartTime(long value) {
        startTime = value;
    }

    /**
     * Replaces the list reference, and getKeyframeCount then counts the new list, so passing null
     * makes that count throw.
     */
    public final void setKeyframes(List<String> value) {
        keyframes = value;
    }

    public final void setScaleX(float value) {
        scaleX = value;
    }

    public final void setScaleY(float value) {
        scaleY = value;
    }

    public final void setTransition(DownloadTask value) {
        transition = value;
    }

    public final void setRotation(int value) {
        rotation = value;
    }

    public final void setText(String value) {
        text = value;
    }

    public final void setWidth(int value) {
        width = value;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final void setPositionX(float value) {
        positionX = value;
    }

    public final void setPositionY(float value) {
        positionY = value;
    }

    public final void setEffect(CloudStickerViewHolder value) {
        effect = value;
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final CloudStickerViewHolder getEffect() {
        return effect;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final int getKeyframeCount() {
        return keyframes.size();
    }

    public final List<String> getKeyframes() {
        return keyframes;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final float getScaleY() {
        return scaleY;
    }

    public final DownloadTask getTransition() {
        return transition;
    }

    public final int getRotation() {
        return rotation;
    }

    public final String getText() {
        return text;
    }

    public final int getWidth() {
        return width;
    }

    public final String getStickerUrl() {
        return stickerUrl;
    }

    public final int getColorIndex() {
        return colorIndex;
    }

    public final String getGuid() {
        return guid;
    }

    public final String getRefGuid() {
        return refGuid;
    }

    public final float getPositionX() {
        return positionX;
    }

    public final float getPositionY() {
        return positionY;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final long getDurationMs() {
        return durationMs;
    }

    public final String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public final int getLayer() {
        return layer;
    }

    /**
     * Only checks that the folder exists, so an empty or partial folder counts as downloaded.
     * Toggling visible can flip the result because it changes which folder is checked.
     */
    public final boolean isDownloaded() {
        return new File(getStickerFolderPath()).exists();
    }

    public final String getStickerFolderPath() {
        // visible true, the constructor's default, picks stickers_9_16 and false picks stickers;
        // for example, guid "abc" resolves to the stickers_9_16 dir plus /abc.
        File folder = StorageDirs.getDir((this.visible) ? "stickers_9_16" : "stickers");
        File file = new File(folder, this.guid);
        return file.getAbsolutePath();
    }

    /**
     * Built from the current folder path, so it follows visible in the same way.
     */
    public final String getTemplateXmlPath() {
        return getStickerFolderPath() + File.separator + "TitleTemplate.xml";
    }
}
