/*
 * The contract that MediaRecordMapper's helpers work against: a query and value-reading provider
 * that also maps rows to albums and images and reports a version that controls dimension filling.
 */
package app.gallery.source;

import app.loader.provider.QueryProvider;
import app.image.ValueReader;
import app.music.MediaItemInfo;
import app.music.MusicItem;

import java.util.List;
import java.util.Map;

public interface MediaSource extends QueryProvider, ValueReader {

    public long getVersion();

    public MusicItem buildAlbum(List<Map<String, String>> collection);

    public MediaItemInfo buildImage(Map<String, String> data);

    public Map<String, String> queryRecord(String path);

    public String[] getProjection();

    public void fillDimensions(final MediaItemInfo mediaItem);
}
