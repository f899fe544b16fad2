/*
 * Mutable record of one media entry: type code, store id, file path, text tags, dimensions,
 * rotation, a duration kept in size, and a format string. It can be sent through a Parcel and also
 * serves as an AudioItem and TimeFormat for list UI. The time-format methods delegate to
 * TimeFormatter, and some interface defaults delegate to AudioItemDefaults. ItemInfo reads the
 * type, id and size fields and fills in dimensions, rotation and size after probing. Parceling
 * writes and reads fourteen fields in a fixed order, while favorite, cropInfo and extra are left
 * out.
 */
package app.music;

import android.os.Parcel;
import android.os.Parcelable;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.api.model.VideoClip;
import app.audio.query.LocalMediaItem;
import app.capability.MediaInfo;
import app.capability.MediaProbe;
import app.core.TimeFormat;
import app.core.TimeFormatter;
import app.movie.controller.DeviceRatioDetector;
import app.movie.controller.MovieRatio;
import app.ui.list.model.AudioItem;
import app.ui.list.model.AudioItemDefaults;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 媒体条目实体类
 */
public class MediaItemInfo implements Parcelable, AudioItem, TimeFormat {
    /**
     * Type code as read by ItemInfo: 1 video, 2 audio, and any other value is treated as an image
     * when building URIs.
     */
    public long mediaType;

    public final long getMediaType() {
        return this.mediaType;
    }

    public final void setMediaType(long mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * MediaStore row id; a negative value makes ItemInfo.buildMediaUri return Uri.EMPTY.
     */
    public long mediaId;

    public final long getMediaId() {
        return this.mediaId;
    }

    public final void setMediaId(long id) {
        this.mediaId = id;
    }

    public String path = "";

    public final String getFilePath() {
        return this.path;
    }

    public final void setFilePath(String path) {
        this.path = path;
    }

    public String title = "";

    public final String getTitle2() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public String artist = "";

    public final String getArtist2() {
        return this.artist;
    }

    public final void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * getFavorite below returns this value.
     */
    public long trimStart;

    public final long getFavorite() {
        return this.trimStart;
    }

    public final void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    public long dateAdded;

    public final long getDateAdded() {
        return this.dateAdded;
    }

    public final void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int width;

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public int height;

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    /**
     * -1 means no rotation has been set; ItemInfo.applyVideoParams only replaces it with a value
     * of zero or more.
     */
    public int rotation = -1;

    public final int getRotation() {
        return this.rotation;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Holds the duration copied from MediaInfo.durationUs by ItemInfo, and is returned by
     * getDuration.
     */
    public long size;

    public final long getDateTaken() {
        return this.dateTaken;
    }

    @Override
    public String getMimeType() {
        // format can be null after unparcelling, since Parcel.readString returns null for a null
        // that was written; null is mapped to "".
        String currentFormat = this.format;
        if (currentFormat != null) {
            return currentFormat;
        } else {
            return "";
        }
    }

    public final long getSize() {
        return this.size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public String album = "";

    public final void setAlbum(String album) {
        this.album = album;
    }

    public long dateTaken;

    public String format = "";

    public final String getFormat() {
        return this.format;
    }

    /**
     * Not written to the parcel, so a parcelled copy gets false from the field initializer;
     * cropInfo and extra come back null.
     */
    public Boolean favorite = false;

    @Override
    public boolean isFavorite() {
        // Probes the file at path as audio on every call, so each call does file work. The result
        // depends only on that probe, not on the favorite field.
        MediaInfo info = MediaProbe.probe(this.path, MediaProbe.MediaType.AUDIO);
        boolean valid = true;
        // false when the probe returns null or reports the info as not valid; true otherwise.
        if (info == null || !info.valid) {
            valid = false;
        }
        return valid;
    }

    public final Boolean getFavoriteValue() {
        return this.favorite;
    }

    public final void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public VideoClip cropInfo;

    public final VideoClip getCropInfo() {
        return this.cropInfo;
    }

    public final void setCropInfo(VideoClip cropInfo) {
        this.cropInfo = cropInfo;
    }

    public LocalMediaItem extra;

    public final LocalMediaItem getExtra() {
        return this.extra;
    }

    public final void setExtra(LocalMediaItem extra) {
        this.extra = extra;
    }

    @Override
    public String getUri() {
        String currentPath = this.path;
        return currentPath != null ? currentPath : "";
    }

    @Override
    public String getAlbum() {
        // Like getUri, this returns the path (or "" when it is null), not the album field.
        String currentPath = this.path;
        return currentPath != null ? currentPath : "";
    }

    /**
     * 获取名称
     */
    @Override
    public String name() {
        String currentTitle = this.title;
        return currentTitle != null ? currentTitle : "";
    }

    public final boolean isPortrait() {
        int currentRotation = this.rotation;
        // Only quarter turns swap the displayed sides; -1, 0 and 180 count as not portrait.
        return currentRotation == 270 || currentRotation == 90;
    }

    public final boolean isLandscape() {
        // Compares displayed sides. For width 1920, height 1080 and rotation 90, the displayed
        // size is 1080x1920, and the result is 1080 > 1920, which is false.
        return isPortrait() ? this.height > this.width : this.width > this.height;
    }

    public final MovieRatio getAspectRatio() {
        int w, h;
        if (isPortrait()) {
            w = this.height;
            h = this.width;
        } else {
            w = this.width;
            h = this.height;
        }
        // The division is done in float and then widened to double. For stored 1920x1080 with
        // rotation 90, w=1080 and h=1920, giving 0.5625.
        double ratio = 1.0f * w / h;
        DeviceRatioDetector detector = new DeviceRatioDetector();
        double dist916 = detector.ratioDistance(0.5625d, ratio);
        double dist1697 = detector.ratioDistance(1.7777777777777777d, ratio);
        double dist45 = detector.ratioDistance(0.8d, ratio);
        // The smallest of the three ratioDistance results picks the target.
        double minDistance = Math.min(Math.min(dist916, dist1697), dist45);

        MovieRatio movieRatio;
        // Equal sides are checked first, so a square frame is W1H1 whatever the distances are. On
        // equal distances the order of the branches decides, preferring 16:9, then 9:16, then 4:5.
        if (w == h) {
            movieRatio = MovieRatio.W1H1;
            Intrinsics.checkNotNullExpressionValue(movieRatio, "MovieRatio.W1H1");
        } else if (minDistance == dist1697) {
            movieRatio = MovieRatio.W16H9;
            Intrinsics.checkNotNullExpressionValue(movieRatio, "MovieRatio.W16H9");
        } else if (minDistance == dist916) {
            movieRatio = MovieRatio.W9H16;
            Intrinsics.checkNotNullExpressionValue(movieRatio, "MovieRatio.W9H16");
        } else if (minDistance == dist45) {
            movieRatio = MovieRatio.W4H5;
            Intrinsics.checkNotNullExpressionValue(movieRatio, "MovieRatio.W4H5");
        } else {
            movieRatio = MovieRatio.W9H16;
            Intrinsics.checkNotNullExpressionValue(movieRatio, "MovieRatio.W9H16");
        }

        return movieRatio;
    }

    /**
     * Android locates Parcelable creators through this public static CREATOR field.
     */
    public static final ParcelCreator CREATOR = new ParcelCreator(null);

    public static final class ParcelCreator implements Creator<MediaItemInfo> {
        @Override
        public MediaItemInfo createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new MediaItemInfo(parcel);
        }

        @Override
        public MediaItemInfo[] newArray(int size) {
            return new MediaItemInfo[size];
        }

        public ParcelCreator() {
        }

        /**
         * Takes the marker argument only so CREATOR can be built with null; it does the same as
         * the no-argument constructor.
         */
        public ParcelCreator(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public CharSequence getTitle() {
        // Always returns the string resource media_format_not_support, not the title field; name()
        // returns the title.
        String message = App.getStringRes(R.string.media_format_not_support);
        Intrinsics.checkNotNullExpressionValue(message, "App.getStringRes(R.strin…media_format_not_support)");
        return message;
    }

    @Override
    public long getDuration() {
        // Returns size, which holds the duration copied from MediaInfo.durationUs.
        return this.size;
    }

    @Override
    public String getArtist() {
        return AudioItemDefaults.defaultText(this);
    }

    @Override
    public boolean isSelectable() {
        return AudioItemDefaults.defaultFlag(this);
    }

    @Override
    public String formatHms(long time) {
        return TimeFormatter.formatHms(this, time);
    }

    @Override
    public String formatMinSec(long time) {
        return TimeFormatter.formatMinSec(this, time);
    }

    @Override
    public int toSeconds(long time) {
        return TimeFormatter.toSeconds(this, time);
    }

    @Override
    public String formatMillis(long time) {
        return TimeFormatter.formatMillis(this, time);
    }

    @Override
    public String formatMinSecTenth(long time) {
        return TimeFormatter.formatMinSecTenth(this, time);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dst");
        // The write order must match the Parcel constructor exactly, since values are read back by
        // position. Adding or reordering a field on only one side shifts every later read.
        parcel.writeLong(this.mediaType);
        parcel.writeLong(this.mediaId);
        parcel.writeString(this.path);
        parcel.writeString(this.title);
        parcel.writeString(this.artist);
        parcel.writeLong(this.trimStart);
        parcel.writeLong(this.dateAdded);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeInt(this.rotation);
        parcel.writeLong(this.size);
        parcel.writeString(this.album);
        parcel.writeLong(this.dateTaken);
        parcel.writeString(this.format);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fourteen values in writeToParcel's order. Field initializers have already run, so
     * favorite starts false and cropInfo and extra start null.
     */
    public MediaItemInfo(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "src");
        this.mediaType = parcel.readLong();
        this.mediaId = parcel.readLong();
        this.path = parcel.readString();
        this.title = parcel.readString();
        this.artist = parcel.readString();
        this.trimStart = parcel.readLong();
        this.dateAdded = parcel.readLong();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.rotation = parcel.readInt();
        this.size = parcel.readLong();
        this.album = parcel.readString();
        this.dateTaken = parcel.readLong();
        this.format = parcel.readString();
    }

    /**
     * Sets the same defaults as the field initializers.
     */
    public MediaItemInfo() {
        this.path = "";
        this.title = "";
        this.artist = "";
        this.rotation = -1;
        this.album = "";
        this.format = "";
        this.favorite = false;
    }
}
