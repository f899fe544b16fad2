/*
 * Holds one editable project: a ProjectFile of numbered tracks plus the output size, the
 * clip-editing calls, JSON save and load through Gson, and the building of Movie plans for
 * playback or export. init builds the default track layout. load swaps in a parsed timeline and
 * then calls ensureTracks, which fills missing slots, normalises the aspect ratio and recounts
 * high-resolution clips. addClip and removeClip keep the two volatile counters in step with the
 * tracks. buildPlan joins a video MediaStream made from tracks 0, 1, 3 and 5 with a per-track
 * MediaStream that carries volume effects.
 */
package app.timeline;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import app.audio.recorder.IoUtils;
import app.effect.AudioEffect;
import app.effect2.Effect;
import app.movie.controller.AspectRatio;
import app.timeline2.Group;
import app.timeline2.Layer;
import app.timeline2.MediaStream;
import app.timeline2.Movie;
import fx.json.EffectTypeAdapter;
import fx.json.TrackDeserializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 项目工程文件
 */
public class Project implements Logger2 {

    /**
     * Turns tracks into Layers and receives the notifyClip* forwards; one instance lives for the
     * whole project.
     */
    public final TimelineBuilder effectBuilder = new TimelineBuilder();
    /**
     * Output pixel size set by setOutputSize; kept apart from the ratio width and height stored in
     * the timeline and given to the PiP builders.
     */
    public int width;
    public int height;
    //临时用的计数器，每次addClip、removeClip时更新，不作持久化
    public volatile int videoEffectCount = 0;
    public volatile int otherEffectCount = 0;
    public ProjectFile timeline;

    public Project() {
        init();
    }

    /**
     * Only Track2 clips of type VIDEO qualify. A MediaClip needs an area above 2088960, so
     * 1920x1080 (2073600) does not count while 1920x1200 (2304000) does. An ImageClip counts at
     * any positive area.
     */
    public static boolean isHighResVideo(Clip clip) {
        if (!(clip instanceof Track2)) {
            return false;
        }
        Track2 track = (Track2) clip;
        if (track.getType() != Track2.TrackType.VIDEO) {
            return false;
        }
        int area = track.getWidth() * track.getHeight();
        return clip instanceof MediaClip && area > 2088960 || clip instanceof ImageClip && area > 0;
    }

    public int getRatioHeight() {
        return timeline.getRatioHeight();
    }

    public int getRatioWidth() {
        return timeline.getRatioWidth();
    }

    public int getOutputHeight() {
        return height;
    }

    public int getOutputWidth() {
        return width;
    }

    /**
     * Returns an empty list when the track slot is null and skips null units, so the result may be
     * shorter than getClipCount.
     */
    public ArrayList<TimelineUnit> getTrackClips(int trackIndex) {
        ArrayList<TimelineUnit> tracks = new ArrayList<>();
        Track track = timeline.getTrack(trackIndex);
        if (track == null) {
            return tracks;
        }

        int count = getClipCount(trackIndex);
        for (int i = 0; i < count; ++i) {
            TimelineUnit unit = getClip(trackIndex, i);
            if (unit != null) {
                tracks.add(unit);
            }
        }

        return tracks;
    }

    public long getTrackDuration(int trackId) {
        Track track = timeline.getTrack(trackId);
        // A missing track reports a duration of 0 rather than failing.
        return track == null ? 0 : track.getEndUs();
    }

    public boolean isTrackMuted(int trackId) {
        Track track = timeline.getTrack(trackId);
        return track != null && track.isMuted();
    }

    public float getTrackVolume(int trackId) {
        Track track = timeline.getTrack(trackId);
        return track == null ? 0 : track.getVolume();
    }

    /**
     * Reports the useWholeAudioTrack flag, the same flag setLocked writes; buildTrackSectionAuto
     * uses it to decide whether track 2 is looped.
     */
    public boolean isEmpty() {
        return timeline.isUseWholeAudioTrack();
    }

    /**
     * Adds to the counters without resetting them first, so registering the same track twice
     * counts its clips twice.
     */
    public final void registerTrackClips(Track track) {
        if (track == null || track.getUnitCount() <= 0) {
            return;
        }
        for (int i = 0; i < track.getUnitCount(); i++) {
            TimelineUnit unit = track.getUnit(i);
            if (unit != null) {
                countEffectAdded(unit.getClip());
            }
        }
    }

    public final MediaStream buildAllTracks() {
        return buildTracks(ExportScope.ALL);
    }

    /**
     * Only the PiP builder on track 1 gets false for VIDEO_WITHOUT_PIP1_EFFECT, and only the one
     * on track 3 gets false for VIDEO_WITHOUT_PIP2_EFFECT. Track 5 always gets true and track 0
     * uses the default builder. Tracks 2 and 4 are not included here.
     */
    public final MediaStream buildTracks(ExportScope scope) {
        List<Group> sections = new ArrayList<>();

        boolean inPip1 = scope != ExportScope.VIDEO_WITHOUT_PIP1_EFFECT;
        boolean inPip2 = scope != ExportScope.VIDEO_WITHOUT_PIP2_EFFECT;

        Layer layer = null;

        layer = effectBuilder.createTimeline(timeline.getTrack(0), TimelineBuilder.createDefaultBuilder());
        if (layer != null) {
            Group section = new Group();
            section.setLayer(layer);
            sections.add(section);
        }

        //小窗P1、P2
        layer = effectBuilder.createTimeline(timeline.getTrack(1), TimelineBuilder.createPiPBuilder(width, height, inPip1));
        if (layer != null) {
            Group section = new Group();
            section.setLayer(layer);
            sections.add(section);
        }

        layer = effectBuilder.createTimeline(timeline.getTrack(3), TimelineBuilder.createPiPBuilder(width, height, inPip2));
        if (layer != null) {
            Group section = new Group();
            section.setLayer(layer);
            sections.add(section);
        }

        layer = effectBuilder.createTimeline(timeline.getTrack(5), TimelineBuilder.createPiPBuilder(width, height, true));
        if (layer != null) {
            Group section = new Group();
            section.setLayer(layer);
            sections.add(section);
        }

        // Returns null when no track produced a layer, unlike buildDefaultTracks, which always
        // returns a stream.
        return sections.size() > 0 ? new MediaStream(sections) : null;
    }

    /**
     * Returns false when the timeline is null or every track is null or empty.
     */
    public boolean hasClips() {
        if (timeline != null) {
            for (int i = 0; i < timeline.getTrackCount(); i++) {
                Track track = timeline.getTrack(i);
                if (track == null) {
                    continue;
                }
                if (track.getUnitCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A square ratio, with width equal to height, counts as not portrait.
     */
    public boolean isPortrait() {
        return timeline.getRatioWidth() < timeline.getRatioHeight();
    }

    /**
     * Copies only the aspect ratio. The new project gets the default empty tracks from init, and
     * clips, output size and counters are not carried over.
     */
    public Project copy() {
        Project copy = new Project();
        copy.setSize(getSize());
        return copy;
    }

    public TimelineUnit removeClip(int trackIndex, int clipIndex) {
        // No null check on the track, unlike the read-only helpers; the removed unit's clip is
        // subtracted from the counters.
        TimelineUnit unit = timeline.getTrack(trackIndex).removeUnitAt(clipIndex);
        if (unit != null) {
            countEffectRemoved(unit.getClip());
        }
        return unit;
    }

    public void clearTrack(int trackIndex) {
        Track track = timeline.getTrack(trackIndex);
        if (track != null) {
            // Units are dropped without going through countEffectRemoved, so the counters are not
            // lowered here.
            track.clearUnits();
        }
    }

    public void clearOverlayTrack() {
        // Clears the whole slot 5 rather than its units; toJson and writeJson call this first, so
        // the overlay track is never written out.
        if (timeline.getTrack(5) != null) {
            timeline.setTrack(5, null);
        }
    }

    /**
     * Fills slots 3 and 4 with the same Track arguments that init passes on its fourth and fifth
     * addTrack calls. The aspect ratio is then normalised, and clips on tracks 0, 1 and 3 are
     * counted. Track 5 is not counted.
     */
    public final void ensureTracks() {
        if (timeline.getTrack(3) == null) {
            timeline.setTrack(3, new Track(2));
        }

        if (timeline.getTrack(4) == null) {
            timeline.setTrack(4, new Track(4));
        }

        applyAspectRatio();

        registerTrackClips(timeline.getTrack(0));
        registerTrackClips(timeline.getTrack(1));
        registerTrackClips(timeline.getTrack(3));
    }

    public void setDuration(long duration) {
        // Duration is stored in the timeline's created field and read back by getTotalDuration.
        timeline.setCreated(duration);
    }

    public void setName(String name) {
        timeline.setProjectName(name);
    }

    public void setTimestamp(long timestamp) {
        // The timestamp shares the version field that init also sets.
        timeline.setVersion(timestamp);
    }

    public void setSize(AspectRatio aspect) {
        setWidth(aspect.width);
        setHeight(aspect.height);
    }

    public void addClip(int trackIndex, int clipIndex, TimelineUnit unit) {
        Track track = timeline.getTrack(trackIndex);
        // A negative index appends to the end of the track.
        if (clipIndex < 0) {
            clipIndex = track.getUnitCount();
        }

        track.insertUnit(unit, clipIndex);
        // Every added unit passes through the counters, copies from loopTrackToFill included.
        countEffectAdded(unit.getClip());
    }

    public void setHeight(int height) {
        timeline.setRatioHeight(height);
    }

    /**
     * Replaces any existing timeline and its clips, but leaves the counters as they are.
     */
    public final void init() {
        timeline = new ProjectFile(5);
        timeline.setVersion(20220926);
        timeline.addTrack(1);
        timeline.addTrack(2);
        timeline.addTrack(4);
        timeline.addTrack(2);
        timeline.addTrack(4);
    }

    /**
     * Writes the timeline's ratio width, not the output width set by setOutputSize.
     */
    public void setWidth(int width) {
        timeline.setRatioWidth(width);
    }

    public void ensureOverlayTrack() {
        if (timeline.getTrack(5) == null) {
            // Creates the overlay slot only if it is missing, so a repeat call keeps the existing
            // track.
            timeline.setTrack(5, new Track(255));
        }
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Replaces track 2 with back-to-back copies of its first clip until the furthest end of tracks
     * 0, 1 and 3 is reached. For example, a 4 s clip against a 10 s end gives units 0–4 s, 4–8 s
     * and 8–10 s, and the last one is trimmed to inTime plus 2 s. The original first clip is
     * returned so the caller can restore it. Any other clips on track 2 are dropped by clearTrack.
     */
    public final TimelineUnit loopTrackToFill() {
        TimelineUnit firstClip = getClip(2, 0);
        if (null == firstClip) {
            return null;
        }
        clearTrack(2);

        long mainTrackStart = 0L;
        long mainTrackDuration = 0L;
        long mainTrackEnd = Math.max(timeline.getTrack(0).getEndUs(), Math.max(timeline.getTrack(1).getEndUs(), timeline.getTrack(3).getEndUs()));
        long clipDuration = firstClip.getClip().getDurationUs();
        // When the target end is 0 the loop never runs and track 2 is left empty.
        while (mainTrackDuration < mainTrackEnd) {
            TimelineUnit copiedUnit = firstClip.copy();
            Clip copiedClip = copiedUnit.getClip();

            mainTrackDuration += clipDuration;
            // Only the final copy can overshoot; its out point is cut so its source length matches
            // the remaining gap.
            if (mainTrackDuration > mainTrackEnd) {
                mainTrackDuration = mainTrackEnd;
                copiedClip.setOutTimeUs(copiedClip.getInTimeUs() + (mainTrackDuration - mainTrackStart));
            }

            copiedUnit.setBeginUs(mainTrackStart);
            copiedUnit.setEndUs(mainTrackDuration);
            addClip(2, -1, copiedUnit);

            mainTrackStart = mainTrackDuration;
        }

        return firstClip;
    }

    public void setTrackVolume(int trackIndex, float volume) {
        Track track = timeline.getTrack(trackIndex);
        if (track != null) {
            track.setVolume(volume);
        }
    }

    /**
     * Combines the full video stream with the per-track sections of buildDefaultTracks.
     */
    public Movie buildDefaultPlan() {
        final MediaStream base = buildAllTracks();
        MediaStream segments = buildDefaultTracks();
        return new Movie(base, segments);
    }

    public void setLocked(boolean locked) {
        timeline.setUseWholeAudioTrack(locked);
    }

    public Movie buildPlan(ExportScope exportScope) {
        final MediaStream base = buildTracks(exportScope);
        // For the three VIDEO scopes this stream is empty, so only ALL exports carry the per-track
        // audio sections.
        MediaStream segments = buildTracksForScope(exportScope);
        return new Movie(base, segments);
    }

    public void moveClip(int trackIndex, int fromIndex, int toIndex) {
        Track track = timeline.getTrack(trackIndex);
        // toIndex counts positions after the removal, in the list that is one shorter; the
        // counters do not change because the clip stays on the same track.
        TimelineUnit unit = track.removeUnitAt(fromIndex);
        track.insertUnit(unit, toIndex);
    }

    public boolean containsClip(int trackIndex, TimelineUnit clip) {
        Track track = timeline.getTrack(trackIndex);
        return track != null && track.containsUnit(clip);
    }

    public String toJson(boolean exportMode) {
        return toJson(exportMode, false);
    }

    /**
     * 宽高无效或比例类型不是4时，按类型重设宽高比，并将类型置为4
     */
    public final void applyAspectRatio() {
        // Type 4 with a valid width and height is left untouched. Type 2 sets the ratio to 9:16,
        // and any other type, including 4 with a non-positive side, rebuilds it through
        // AspectRatio from the stored values.
        int type = timeline.getAspectRatio();
        int width = timeline.getRatioWidth();
        int height = timeline.getRatioHeight();
        boolean empty = width <= 0 || height <= 0;
        if (empty || type != 4) {
            int displayWidth = 4;
            int displayHeight = 3;
            if (type == 0) {
                displayWidth = 16;
                displayHeight = 9;
            } else if (type == 2) {
                displayWidth = 9;
                displayHeight = 16;
            } else if (type == 1) {
                displayWidth = 4;
                displayHeight = 3;
            } else if (type == 3) {
                displayWidth = 3;
                displayHeight = 4;
            } else {
                AspectRatio aspect = new AspectRatio(width, height);
                displayWidth = aspect.width;
                displayHeight = aspect.height;
            }
            timeline.setRatioWidth(displayWidth);
            timeline.setRatioHeight(displayHeight);
            timeline.setAspectRatio(4);
        }
    }

    /**
     * Changes the live timeline, because the overlay track is removed before serialising.
     * exportMode only turns on pretty printing, and compact only turns off HTML escaping. Special
     * float values such as NaN are written instead of making Gson throw.
     */
    public String toJson(boolean exportMode, boolean compact) {
        clearOverlayTrack();
        GsonBuilder builder = new GsonBuilder();
        if (exportMode) {
            builder.setPrettyPrinting();
        }
        if (compact) {
            builder.disableHtmlEscaping();
        }
        Gson gson = builder
                .registerTypeAdapter(Effect.class, new EffectTypeAdapter())
                .serializeSpecialFloatingPointValues()
                .create();
        return gson.toJson(timeline);
    }

    /**
     * Mirrors countEffectAdded so that one add and one remove of the same clip cancel out; clips
     * that fail isHighResVideo touch neither counter.
     */
    public final void countEffectRemoved(Clip clip) {
        if (isHighResVideo(clip)) {
            if (clip instanceof MediaClip) {
                --videoEffectCount;
            } else {
                --otherEffectCount;
            }
        }
    }

    public final void countEffectAdded(Clip clip) {
        if (isHighResVideo(clip)) {
            if (clip instanceof MediaClip) {
                ++videoEffectCount;
            } else {
                ++otherEffectCount;
            }
        }
    }

    public String toCompactJson() {
        return toJson(false, true);
    }

    /**
     * Same Gson setup as toJson without pretty printing or the escaping change; the writer is
     * neither flushed nor closed here.
     */
    public void writeJson(Writer writer) {
        clearOverlayTrack();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Effect.class, new EffectTypeAdapter())
                .serializeSpecialFloatingPointValues()
                .create();
        gson.toJson(timeline, writer);
    }

    /**
     * Visits tracks in index order and skips null slots; each unit's clip is passed to the
     * listener with its owning track.
     */
    public void forEachClip(ClipListener listener) {
        if (listener == null) {
            return;
        }

        int trackCount = timeline.getTrackCount();
        for (int i = 0; i < trackCount; ++i) {
            Track track = timeline.getTrack(i);
            if (track == null) {
                continue;
            }
            int unitCount = track.getUnitCount();
            for (int j = 0; j < unitCount; ++j) {
                TimelineUnit unit = track.getUnit(j);
                listener.onChange(track, unit.getClip());
            }
        }
    }

    public void notifyClipAdded(Clip newClip) {
        effectBuilder.applyVideoFxParams(newClip);
    }

    /**
     * If parsing throws, the assignment never happens and the old timeline stays. Any exception,
     * from parsing or from ensureTracks, is logged and gives false. The reader is closed on every
     * path.
     */
    public boolean load(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            timeline = new GsonBuilder()
                    .registerTypeAdapter(Track.class, new TrackDeserializer())
                    .create()
                    .fromJson(reader, ProjectFile.class);
            ensureTracks();
            return true;
        } catch (Exception e) {
            logErrorThrowable("Parse failed from " + file, e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return false;
    }

    public void notifyClipUpdated(Clip unit) {
        effectBuilder.applyColorAdjParams(unit);
        effectBuilder.applyHueParams(unit);
    }

    /**
     * Gives the layer a single audio effect from 0 to the track's end, carrying the track volume;
     * returns null for a null layer.
     */
    public final Group buildSection(Track track, Layer layer) {
        if (layer != null) {
            List<app.timeline2.Effect> effects = new ArrayList<>();
            app.timeline2.Effect effect = new app.timeline2.Effect();
            effect.setStartTime(0L);
            effect.setEndTime(track.getEndUs());

            AudioEffect params = new AudioEffect(track.getVolume(), -1L, 0L, -1L, 0L);
            effect.setAudioEffect(params);

            effects.add(effect);
            layer.setEffects(effects);

            Group section = new Group();
            section.setLayer(layer);
            return section;
        }
        return null;
    }

    public void notifyClipRemoved(Clip unit) {
        effectBuilder.applyInstaFillParams(unit);
    }

    public final Group buildTrackSection(int trackIndex) {
        Track track = timeline.getTrack(trackIndex);
        // Only track 0 gets createTrackBuilder(true).
        Layer layer = effectBuilder.createTimeline(track, TimelineBuilder.createTrackBuilder(0 == trackIndex));
        return buildSection(track, layer);
    }

    public void notifyClipSplit(Clip unit) {
        effectBuilder.applyAudioParams(unit);
    }

    /**
     * For track 2 the layer is built from the looped copies. Track 2 is then reset to the one
     * original clip, so the saved project does not keep the copies. That restore only runs if
     * looping returned a clip.
     */
    public final Group buildTrackSectionWithFx(int trackIndex) {
        TimelineUnit filledUnit = null;
        if (2 == trackIndex) {
            filledUnit = loopTrackToFill();
        }

        Track track = timeline.getTrack(trackIndex);
        Layer layer = effectBuilder.createTimeline(track, TimelineBuilder.createTrackBuilder(0 == trackIndex));
        Group section = buildSection(track, layer);
        if (2 == trackIndex && null != filledUnit) {
            clearTrack(2);
            addClip(2, -1, filledUnit);
        }
        return section;
    }

    public void notifyClipTrimmed(Clip unit) {
        effectBuilder.applySharpnessParams(unit);
    }

    /**
     * 控制音轨输出的版本，以原生Track音量为主时不循环填充。
     */
    public final Group buildTrackSectionAuto(int trackIndex) {
        return isEmpty() ? buildTrackSection(trackIndex) : buildTrackSectionWithFx(trackIndex);
    }

    /**
     * Builds sections in the order 0, 2, 4, 1, 3, skipping tracks that give no layer; slot 5 is
     * never included.
     */
    public final MediaStream buildDefaultTracks() {
        final int[] Tracks = {0, 2, 4, 1, 3};
        final int Size = Tracks.length;
        List<Group> sections = new ArrayList<>(Size);
        for (int i = 0; i < Size; ++i) {
            int index = Tracks[i];
            Group section = buildTrackSectionAuto(index);
            if (section != null) {
                sections.add(section);
            }
        }
        return new MediaStream(sections);
    }

    public void notifyClipMuted(Clip unit) {
        effectBuilder.applySkinSmoothParams(unit);
    }

    public final MediaStream buildTracksForScope(ExportScope exportScope) {
        MediaStream tracks;
        switch (exportScope) {
            case VIDEO:
            case VIDEO_WITHOUT_PIP1_EFFECT:
            case VIDEO_WITHOUT_PIP2_EFFECT:
                tracks = new MediaStream();
                break;
            default:
                tracks = buildDefaultTracks();
                break;
        }
        return tracks;
    }

    public TimelineUnit getClip(int trackIndex, int unitIndex) {
        // Neither this nor getClipCount checks for a null track.
        return timeline.getTrack(trackIndex).getUnit(unitIndex);
    }

    public int getClipCount(int trackIndex) {
        return timeline.getTrack(trackIndex).getUnitCount();
    }

    public long getTotalDuration() {
        return timeline.getCreated();
    }

    /**
     * Each distinct non-empty path is checked once and listed at most once, in the order first
     * met. A path counts as missing when it is not an existing regular file.
     */
    public List<String> getMissingFiles() {
        Set<String> cached = new HashSet<>();
        List<String> missing = new ArrayList<>();
        int count = timeline.getTrackCount();
        for (int i = 0; i < count; i++) {
            Track track = timeline.getTrack(i);
            if (track == null) {
                continue;
            }
            int trackCount = track.getUnitCount();
            for (int j = 0; j < trackCount; j++) {
                TimelineUnit unit = track.getUnit(j);
                String path = ClipCastHolder.casts.getText(unit);
                if (!TextUtils.isEmpty(path) && !cached.contains(path)) {
                    File file = new File(path);
                    if (!file.isFile() || !file.exists()) {
                        missing.add(path);
                    }
                    cached.add(path);
                }
            }
        }
        return missing;
    }

    /**
     * Takes the latest end across all tracks except sticker tracks; gives 0 when no track
     * qualifies.
     */
    public long getContentDuration() {
        int count = timeline.getTrackCount();
        long duration = 0;
        for (int i = 0; i < count; i++) {
            Track track = timeline.getTrack(i);
            if (track != null && !track.isSticker()) {
                duration = Math.max(duration, track.getEndUs());
            }
        }
        return duration;
    }

    public String getName() {
        return timeline.getProjectName();
    }

    public long getTimestamp() {
        return timeline.getVersion();
    }

    public AspectRatio getSize() {
        return new AspectRatio(getRatioWidth(), getRatioHeight());
    }

    /**
     * Each Logger2 method here forwards to the matching static Logs helper, with this project as
     * the source.
     */
    @Override
    public String formatTimestamp(String pattern, long time) {
        return Logs.formatTimestamp(this, pattern, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logErrorFormat(String message, Object... args) {
        Logs.logErrorFormat(this, message, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logDebug(String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public void logWarnThrowable(String message, Throwable throwable) {
        Logs.logWarnThrowable(this, message, throwable);
    }

    @Override
    public void logInfoFormat(String message, Object... args) {
        Logs.logInfoFormat(this, message, args);
    }

    @Override
    public String formatMessage(String message, Object... args) {
        return Logs.formatMessage(this, message, args);
    }

    @Override
    public void logDebugFormat(String message, Object... args) {
        Logs.logDebugFormat(this, message, args);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormat(String message, Object... args) {
        Logs.logWarnFormat(this, message, args);
    }

    @Override
    public void logErrorThrowable(String message, Throwable throwable) {
        Logs.logErrorThrowable(this, message, throwable);
    }

    @Override
    public String formatDate(String pattern, Date date) {
        return Logs.formatDate(this, pattern, date);
    }

    /**
     * VIDEO and both PIP variants leave out the per-track audio sections, and each PIP variant
     * also turns off effects for one picture-in-picture track.
     */
    public enum ExportScope {
        ALL,
        VIDEO,
        VIDEO_WITHOUT_PIP1_EFFECT,
        VIDEO_WITHOUT_PIP2_EFFECT,
    }
}
