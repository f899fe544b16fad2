/*
 * Builds MediaItemInfo records from file paths and turns them, or sticker templates, into timeline
 * clips and units. createItem chooses how to build a record. Paths under known app or storage
 * folders are probed directly; any other path is looked up through a media-store loader chosen by
 * type. createStoryboardClip chains toClipModel and makeClip to get a unit running from the given
 * start to start plus the clip's duration. In createFileItem, some MediaItemInfo fields hold other
 * data: size holds the duration in microseconds, artist the MIME type, and trimStart the file
 * length in bytes.
 */
package app.picker.storyboard;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.en.creative.video.editing.App;

import app.res.drawable.StorageDirs;
import app.cache.ProjectTitleUnit;
import app.capability.MediaInfo;
import app.capability.MediaProbe;
import app.capability.MediaUtils;
import app.music.MediaItemInfo;
import app.gallery.source.VideoStoreLoader;
import app.gallery.source.AudioStoreLoader;
import app.gallery.source.LegacyImageStoreLoader;
import app.media.picker.MediaFileUtils;
import app.settings.AppSettings;
import app.sticker.StickerTemplate;
import app.timeline.Clip;
import app.timeline.ImageClip;
import app.timeline.MediaClip;
import app.timeline.ParticleElement;
import app.timeline.TimelineUnit;
import app.timeline.Track2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoryboardUtils {

    // type: 0 = video, 1 = picture, 2 = music
    public static MediaItemInfo createMediaItem(String filePath, int type) {
        Context context = App.getAppContext();
        // Any type other than 0, 1 or 2 yields an empty MediaItemInfo.
        if (type == 0)
            return (new VideoStoreLoader(context)).loadFirstImage(filePath);
        else if (type == 1)
            return (new LegacyImageStoreLoader(context)).loadFirstImage(filePath);
        else if (type == 2)
            return (new AudioStoreLoader(context)).loadFirstImage(filePath);
        else
            return new MediaItemInfo();
    }

    public static boolean isInOutputDir(String filePath) {
        File outputDir = StorageDirs.getProjectsDir();
        // This is a substring match anywhere in the path, not a prefix check.
        return filePath.contains(outputDir.getPath());
    }

    public static boolean isInStorageRoot(String filePath) {
        // Storage roots at indices 0, 1 and 2 are each checked as path prefixes.
        for (int i = 0; i < 3; i++) {
            String dir = StorageDirs.getGettyImagesPath(i);
            if (filePath.startsWith(dir))
                return true;
        }
        return false;
    }

    public static boolean isInAppFilesDir(String filePath) {
        File dir = StorageDirs.getDeepLinkSampleDir();
        return filePath.startsWith(dir.getAbsolutePath());
    }

    public static MediaItemInfo createFileItem(File file, boolean isVideo) {
        MediaItemInfo item = new MediaItemInfo();
        String path = file.getAbsolutePath();
        MediaProbe.MediaType mediaType = isVideo ? MediaProbe.MediaType.VIDEO : MediaProbe.MediaType.IMAGE;
        MediaInfo mediaInfo = MediaProbe.probe(path, mediaType);
        // If probing fails, the returned item is empty, without even a file path.
        if (mediaInfo == null)
            return item;
        // The MIME type is guessed from the extension only when the probe gave none; for example,
        // "photo.JPG" is lowercased and becomes image/jpeg. The guess is passed to
        // MediaUtils.extractMetadata with the MIME-type key, and its result is stored.
        if (TextUtils.isEmpty(mediaInfo.mimeType)) {
            String mimeType;
            if (isVideo) {
                mimeType = "video/*";
            } else {
                String lcFilePath = path.toLowerCase();
                if (lcFilePath.endsWith(".png"))
                    mimeType = "image/png";
                else if (lcFilePath.endsWith(".jpg") || lcFilePath.endsWith(".jpeg"))
                    mimeType = "image/jpeg";
                else
                    mimeType = "image/*";
            }
            int keyCode = MediaMetadataRetriever.METADATA_KEY_MIMETYPE;
            mediaInfo.mimeType = MediaUtils.extractMetadata(path, keyCode, mimeType);
        }

        // With no "/" in the path, lastIndexOf returns -1, so the whole path becomes the title.
        int pos = path.lastIndexOf("/");
        String fileName = path.substring(pos + 1);
        item.setFilePath(path);
        item.setWidth(mediaInfo.width);
        item.setHeight(mediaInfo.height);
        item.setRotation(0);
        item.setTrimStart(file.length());
        item.setDateAdded(file.lastModified());
        item.setTitle(fileName);
        item.setSize(mediaInfo.durationUs);
        item.setArtist(mediaInfo.mimeType);
        return item;
    }

    public static MediaItemInfo createFromClip(Track2 track) {
        Track2.TrackType trackType = track.getType();
        // Track types other than PICTURE and MUSIC map to 0 (video). The track title is passed on
        // as the file path.
        int viewType = 0;
        if (trackType == Track2.TrackType.PICTURE)
            viewType = 1;
        else if (trackType == Track2.TrackType.MUSIC)
            viewType = 2;
        return createItem(track.getTitle(), viewType);
    }

    public static MediaItemInfo createItem(String filePath, int type) {
        // Paths under the known folders are probed directly, with type 0 meaning video. All other
        // paths go to the media-store loaders.
        if (MediaFileUtils.isInMediaFolder(filePath) ||
            isInOutputDir(filePath) ||
            isInAppFilesDir(filePath) ||
            isInStorageRoot(filePath))
            return createFileItem(new File(filePath), type == 0);
        return createMediaItem(filePath, type);
    }

    public static List<MediaItemInfo> listItems(File[] dbFiles, int type) {
        List<MediaItemInfo> items = new ArrayList<>();
        if (dbFiles == null)
            return items;
        for (File file : dbFiles) {
            String filePath = file.getAbsolutePath();
            MediaItemInfo item = createItem(filePath, type);
            // Only items whose favorite value is positive are kept.
            if (item.getFavorite() > 0)
                items.add(item);
        }
        return items;
    }

    public static Clip toTimelineClip(StickerTemplate template) {
        Clip clip;
        int pipType = template.getPipType();
        // Pip type 4 builds a particle element from the template's project files; its duration and
        // out time both come from the title unit's timeout.
        if (pipType == 4) {
            ProjectTitleUnit titleUnit = new ProjectTitleUnit(template);
            String projectPath = titleUnit.getTemplateXmlPath();
            String resourceDir = titleUnit.getFilePath();
            clip = new ParticleElement(projectPath, resourceDir);
            clip.setOriginalDurationUs(titleUnit.getTimeout());
            clip.setOutTimeUs(titleUnit.getTimeout());
        } else {
            File file = new File(template.getDirPath(), template.getFileName());
            String filePath = file.getAbsolutePath();
            ImageClip imageClip = new ImageClip(filePath,
                    template.getMimeType(),
                    template.getAspectRatioX(),
                    template.getAspectRatioY(),
                    template.getType(),
                    template.getCenterX(),
                    template.getCenterY(),
                    template.getWidth(),
                    template.getHeight());
            imageClip.setAnimationImages(template.getAnimationImages());
            imageClip.setAnimationDurationMs(template.getAnimationDuration());
            clip = imageClip;
        }
        return clip;
    }

    public static ImageClip toVideoClip(MediaItemInfo mediaItem, float aspectRatio) {
        String filePath = mediaItem.getFilePath();
        int width = mediaItem.getWidth();
        int height = mediaItem.getHeight();
        int orientation = mediaItem.getRotation();
        mediaItem.isPortrait();
        // Example: aspect ratio 16/9 with a 1920 x 1080 item gives 0.5 * 1.778 * 1080 / 1920 =
        // 0.5. A width of 0 gives infinity.
        float size = 0.5F * aspectRatio / width * height;
        ImageClip clip = new ImageClip(filePath, mediaItem.getArtist2(), width, height,
                orientation, 0.5F, 0.5F, 0.5F, size);
        clip.setInTimeUs(0);
        long duration = mediaItem.getSize();
        boolean isVideo = clip.isVideo();
        if (isVideo) {
            clip.setOutTimeUs(duration);
            clip.setOriginalDurationUs(duration);
        } else {
            // A photo lasts at least the photo-duration setting. Its original duration is recorded
            // as -1 when the item carries no positive duration.
            clip.setOutTimeUs(Math.max(duration, (new AppSettings()).getPhotoDuration()));
            clip.setOriginalDurationUs((duration > 0) ? duration : -1L);
        }
        return clip;
    }

    public static TimelineUnit createStoryboardClip(long beginUs, MediaItemInfo mediaItem) {
        MediaClip mediaClip = toClipModel(mediaItem);
        return makeClip(beginUs, mediaClip);
    }

    public static TimelineUnit makeClip(long beginUs, Clip clip) {
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(clip);
        unit.setBeginUs(beginUs);
        // The unit's end is derived from the clip, so it always spans exactly the clip's duration
        // from beginUs.
        unit.setEndUs(beginUs + clip.getDurationUs());
        return unit;
    }

    public static MediaClip toClipModel(MediaItemInfo mediaItem) {
        String filePath = mediaItem.getFilePath();
        MediaClip clip = new MediaClip(filePath);
        clip.setInTimeUs(0L);
        clip.setMimeType(mediaItem.getArtist2());
        clip.setWidth(mediaItem.getWidth());
        clip.setHeight(mediaItem.getHeight());
        clip.setOrientation(mediaItem.getRotation());
        long duration = mediaItem.getSize();
        boolean isVideo = clip.isVideo();
        if (isVideo) {
            clip.setOutTimeUs(duration);
            clip.setOriginalDurationUs(duration);
        } else {
            // Same rule as toVideoClip: a photo's out time is at least the setting, and -1 marks
            // an unknown original duration.
            clip.setOutTimeUs(Math.max(duration, (new AppSettings()).getPhotoDuration()));
            clip.setOriginalDurationUs((duration > 0L) ? duration : -1L);
        }
        return clip;
    }
}
