/*
 * Holds one sample project's cloud metadata and works out from it where the project zip lives on
 * disk. The metadata covers the thumbnail, preview video, download URI and size, checksums and
 * aspect ratio. getDownloadFile maps the last path segment of the download URI into the deep-link
 * sample directory. isDownloadNeeded and the DownloadTarget methods getLength, getUri and getFile
 * build on that mapping and on the stored size. The preview-ready flag starts false, and only
 * markPreviewVideoReady turns it on. The view holder is held weakly, so holding the unit does not
 * keep that holder alive.
 */
package app.cache;

import app.res.drawable.StorageDirs;
import app.download2.DownloadTarget;
import app.launcher.SampleProjectAdapter;
import app.image.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;

/** Contains data for one unit in {@link SampleProjectAdapter}*/
public class CmsSampleProjectUnit implements DownloadTarget {
    public File mThumbnail;
    public File mPreviewVideo;
    public String mDownloadUri;
    public String mGuid;
    public String mAspectRatio;
    public String mThumbnailMD5;
    public String mPreviewVideoMD5;
    public String mDownloadMD5;
    public long mDownloadSizeByte;
    public boolean mPreviewVideoReady;
    public WeakReference<SampleProjectAdapter.SampleViewHolder> mViewHolderRef;

    public CmsSampleProjectUnit(File thumbnail,
            File previewVideo,
            String downloadUri,
            long downloadSizeByte,
            String guid,
            String aspectRatio,
            String thumbnailMD5,
            String previewVideoMD5,
            String downloadMD5) {
        mThumbnail = thumbnail;
        mDownloadUri = downloadUri;
        mGuid = guid;
        mAspectRatio = aspectRatio;

        mPreviewVideo = previewVideo;
        mDownloadSizeByte = downloadSizeByte;
        mThumbnailMD5 = thumbnailMD5;
        mPreviewVideoMD5 = previewVideoMD5;
        mDownloadMD5 = downloadMD5;
    }
    /**
     * Static factory that passes its arguments to the constructor in the same order. The new unit
     * has mPreviewVideoReady false and no view holder.
     */
    public static CmsSampleProjectUnit create(File thumbnail,
            File previewVideo,
            String downloadUri,
            long downloadSizeByte,
            String guid,
            String aspectRatio,
            String thumbnailMD5,
            String previewVideoMD5,
            String downloadMD5) {
        return new CmsSampleProjectUnit(thumbnail, previewVideo, downloadUri, downloadSizeByte, guid,
                aspectRatio, thumbnailMD5, previewVideoMD5, downloadMD5);
    }

    public void setViewHolder(SampleProjectAdapter.SampleViewHolder holder) {
        // Each call replaces the previous reference. get() on it returns null once the holder has
        // been garbage-collected.
        mViewHolderRef = new WeakReference<>(holder);
    }

    public File getPreviewVideo() {
        return mPreviewVideo;
    }

    public String getDownloadUri() {
        return mDownloadUri;
    }

    public long getDownloadSize() {
        return mDownloadSizeByte;
    }

    public String getGuid() {
        return mGuid;
    }

    public boolean isPreviewVideoReady() {
        return mPreviewVideoReady;
    }

    public String getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Keeps everything after the last '/'. A URI ending in 'samples/p1.zip' maps to 'p1.zip'
     * inside the sample directory. A URI with no '/' is used whole, because lastIndexOf gives -1
     * and the substring then starts at 0. The download URI must be non-null here.
     */
    public File getDownloadFile() {
        try {
            String downloadUriSubstring = getDownloadUri().substring(
                    getDownloadUri().lastIndexOf("/")+1);
            return new File(
                    StorageDirs.getDeepLinkSampleDir(), downloadUriSubstring);
        } catch(IndexOutOfBoundsException e) {
            return null;
        }
    }

    public File getThumbnail() {
        return mThumbnail;
    }

    /** @return True  if project zip download is needed */
    public boolean isDownloadNeeded() {
        File downloadFile = getDownloadFile();
        // Only existence is checked: a zero-length or partial file counts as present, and the
        // stored MD5 values play no part.
        return downloadFile == null || !downloadFile.exists();
    }

    public void deleteThumbnailDir() {
        if (mThumbnail == null) {
            return;
        }
        // Removes the whole directory that holds the thumbnail, not just the thumbnail file.
        FileUtils.deleteSafely(mThumbnail.getParentFile());
    }

    public void markPreviewVideoReady() {
        mPreviewVideoReady = true;
    }

    public boolean isThumbnailReady() {
        // A thumbnail file of zero bytes counts as not ready.
        return mThumbnail != null && mThumbnail.exists() && mThumbnail.length() > 0;
    }

    @Override
    public String toString() {
        return "CmsSampleProjectUnit{"
                + "mThumbnail=" + mThumbnail
                + ", mPreviewVideo=" + mPreviewVideo
                + ", mDownloadUri='" + mDownloadUri + '\''
                + ", mGuid='" + mGuid + '\''
                + ", mAspectRatio='" + mAspectRatio + '\''
                + ", mThumbnailMD5='" + mThumbnailMD5 + '\''
                + ", mPreviewVideoMD5='" + mPreviewVideoMD5 + '\''
                + ", mDownloadMD5='" + mDownloadMD5 + '\''
                + ", mDownloadSizeByte=" + mDownloadSizeByte
                + ", mPreviewVideoReady=" + mPreviewVideoReady
                + '}';
    }

    @Override
    public long getLength() {
        // Reports the size given at construction rather than measuring anything on disk.
        return getDownloadSize();
    }

    @Override
    public URI getUri() {
        // URI.create throws IllegalArgumentException for a string that is not a valid URI; a null
        // download URI yields a null URI instead.
        return getDownloadUri() != null ? URI.create(getDownloadUri()) : null;
    }

    @Override
    public File getFile() {
        // The target file requires the guid to be set, although the path itself comes from the
        // download URI.
        return getGuid() != null ? getDownloadFile() : null;
    }
}
