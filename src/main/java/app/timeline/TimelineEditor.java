package app.timeline;

import app.movie.controller.TransitionResolver;
import app.sticker.StickerTemplate;
import app.sticker.library.MotionGraphicsAssets;

import java.io.File;

public class TimelineEditor
{
    /**
     * Re-creates the black filler clips on track 0 that belong to the intro, outro and credits
     * titles found on the given track.
     *
     * @return {@code true} if track 0 was changed.
     */
    public static boolean normalizeTrack(Project proj, int trackIndex)
    {
        TimelineUnit introUnit = null;
        TimelineUnit outroUnit = null;
        TimelineUnit creditsUnit = null;

        // If a track holds several intro, outro or credits titles, the last one found wins.
        for (int i = 0; i < proj.getClipCount(trackIndex); i++)
        {
            TimelineUnit timeline = proj.getClip(trackIndex, i);
            if (timeline.getClip() instanceof TextStyle)
            {
                TextStyle effectClip = (TextStyle)timeline.getClip();
                if (effectClip.isIntro())
                {
                    introUnit = timeline;
                }
                else if (effectClip.isOutro())
                {
                    outroUnit = timeline;
                }
                else if (effectClip.isCredits())
                {
                    creditsUnit = timeline;
                }
            }
        }

        ClipQuery query = new ClipQuery(proj);

        // The cast runs before the isImageLike check, so a non-null clip here that is not a
        // MediaClip throws ClassCastException.
        MediaClip colorClip = (MediaClip)query.getClipAt(0, 0);
        boolean isFirstUnitFiller = ClipTypes.isImageLike(query.getClipAt(0, 0)) && colorClip.isDefaultImage();

        colorClip = (MediaClip)query.getClipAt(0, -1);
        boolean isLastUnitFiller = ClipTypes.isImageLike(query.getClipAt(0, -1)) && colorClip.isDefaultImage();

        boolean fixApplied = true;
        boolean fillerAdded = false;

        // The leading default-image filler is dropped when credits exist, and a black filler is
        // added for them below.
        if (creditsUnit != null && isFirstUnitFiller)
        {
            proj.removeClip(0, 0);
            fillerAdded = true;
        }

        // The trailing filler is dropped when an outro or intro exists.
        if (isLastUnitFiller && (outroUnit != null || introUnit != null))
        {
            proj.removeClip(0, proj.getClipCount(0) - 1);
            fillerAdded = true;
        }

        // The credits filler is appended only if the last clip on track 0 is not already a special
        // title unit.
        if (creditsUnit != null && isSpaceFree(proj, proj.getClipCount(0) - 1))
        {
            TimelineUnit replayUnit = createClipItem(proj, creditsUnit.getBeginUs(), creditsUnit.getDurationUs());

            int replayIndex = proj.getClipCount(0);

            proj.addClip(0, replayIndex, replayUnit);

            // With no outro, the credits filler takes the out transition of the clip before it as
            // its in transition.
            if (outroUnit == null)
            {
                syncLinkedClip(proj, replayIndex, replayIndex - 1, true);
            }

            fillerAdded = true;
        }

        if (outroUnit != null)
        {
            int outroIndex = proj.getClipCount(0);
            // The outro filler goes before an appended credits filler. Example: 5 clips with
            // credits at 4 gives outroIndex 3; the filler is inserted at 4 and credits move to 5.
            outroIndex = creditsUnit == null ? outroIndex - 1 : outroIndex - 2;

            if (isSpaceFree(proj, outroIndex))
            {
                TimelineUnit outroItem = createClipItem(proj, outroUnit.getBeginUs(), outroUnit.getDurationUs());

                // The pre-increment inserts the filler right after the checked clip. That clip's
                // out transition then becomes the filler's in transition.
                proj.addClip(0, ++outroIndex, outroItem);

                syncLinkedClip(proj, outroIndex, outroIndex - 1, true);

                fillerAdded = true;
            }
        }

        if (introUnit != null && isSpaceFree(proj, 0))
        {
            TimelineUnit introItem = createClipItem(proj, introUnit.getBeginUs(), introUnit.getDurationUs());

            proj.addClip(0, 0, introItem);

            // The new intro filler takes, as its out transition, the in transition of the clip
            // that was first and is now at index 1.
            syncLinkedClip(proj, 0, 1, false);
        }
        else
        {
            // If the intro filler was inserted, the result stays true. Otherwise the result
            // reports whether any earlier step changed track 0.
            fixApplied = fillerAdded;
        }

        // Order matters. Colour clips are fixed first, then track 0 is packed and titles are
        // fitted to its length, and only then are other tracks trimmed to that end.
        if (fixApplied)
        {
            fixColorClips(proj);

            fixClipTimings(proj);

            resolveOverlaps(proj);
        }

        return fixApplied;
    }

    /**
     * Both clips on track 0 must be MediaClip. The same ClipEffect object ends up shared by both
     * clips; it is not copied.
     */
    public static void syncLinkedClip(Project proj, int targetIdx, int sourceIdx, boolean isStart)
    {
        TimelineUnit changed = proj.getClip(0, targetIdx);
        TimelineUnit source = proj.getClip(0, sourceIdx);

        if (changed != null && source != null)
        {
            MediaClip changedClip = (MediaClip)changed.getClip();
            MediaClip sourceClip = (MediaClip)source.getClip();

            if (isStart)
            {
                changedClip.setInTransition(sourceClip.getOutTransition());
            }
            else
            {
                changedClip.setOutTransition(sourceClip.getInTransition());
            }
        }
    }

    /**
     * Walks track 0 from last to first and fixes transitions around default-image clips, then
     * packs the track from time 0. A default image in the middle of the track throws
     * IllegalStateException unless it follows a special title unit.
     */
    public static void fixColorClips(Project proj)
    {
        int count = proj.getClipCount(0);
        if (count == 0)
        {
            return;
        }

        int lastUnitIdx = count - 1;

        TimelineUnit prevUnit, curUnit = proj.getClip(0, lastUnitIdx);
        MediaClip prevClip, curClip = (MediaClip)curUnit.getClip();
        // The last clip never keeps an out transition.
        curClip.setOutTransition(null);

        // prevUnit and prevClip are loaded at the top of each pass and become the current ones at
        // its end. The loop stops at a null unit or clip.
        for(int unitIdx = lastUnitIdx; unitIdx >= 0 && curUnit != null && curClip != null; unitIdx--, curUnit = prevUnit, curClip = prevClip)
        {
            if (unitIdx > 0)
            {
                prevUnit = proj.getClip(0, unitIdx - 1);
                prevClip = (MediaClip)prevUnit.getClip();
            }
            else
            {
                prevUnit = null;
                prevClip = null;
            }

            if (curClip.isImage() && curClip.isDefaultImage())
            {
                if (unitIdx == lastUnitIdx)
                {
                    if (prevClip != null && prevClip.getOutTransition() != null)
                    {
                        ClipEffect clipEffect = prevClip.getOutTransition().copy();

                        curClip.setInTransition(clipEffect);

                        // The out time is half the transition length. For example, a 4000000 us
                        // transition gives 2000000 us.
                        long durationUs = clipEffect.getDurationUs() / 2L;

                        curClip.setOutTimeUs(durationUs);
                    }
                    else
                    {
                        // A trailing filler with no transition to inherit is removed.
                        proj.removeClip(0, unitIdx);
                    }
                }
                else
                {
                    // A filler that follows a special title unit is removed unless it has its own
                    // out transition.
                    if (prevClip != null && prevClip.isSpecialTitleUnit())
                    {
                        if (curClip.getOutTransition() == null)
                        {
                            proj.removeClip(0, unitIdx);
                        }
                    }
                    else
                    {
                        if (unitIdx == 0)
                        {
                            if (curClip.getOutTransition() == null)
                            {
                                proj.removeClip(0, unitIdx);
                            }
                        }
                        else
                        {
                            throw new IllegalStateException("Color clip is in wrong position: " + unitIdx);
                        }
                    }
                }
            }
            else
            {
                if (prevClip != null && prevClip.getOutTransition() != null)
                {
                    if (unitIdx == 1 && prevClip.isImage() && prevClip.isDefaultImage())
                    {
                        ClipEffect clipEffect = curClip.getInTransition();
                        if (clipEffect == null)
                        {
                            prevClip.setOutTransition(null);
                        }
                        else
                        {
                            prevClip.setOutTransition(clipEffect.copy());

                            long durationUs = clipEffect.getDurationUs() / 2L;

                            prevClip.setOutTimeUs(durationUs);
                        }
                    }
                }
                else
                {
                    // A clip whose predecessor has no out transition loses its in transition. The
                    // first clip always loses it.
                    curClip.setInTransition(null);
                }
            }
        }

        // Removals leave gaps, and packing puts the clips back to back.
        packTrackFrom(proj, 0, 0L);
    }

    /**
     * Adjusts the timings and lengths of title clips (intro, outro, credits, main) on the title track (index 1)
     * of the project to ensure they fit correctly within the total duration of the video track (index 0).
     * It trims clips that exceed the track duration and removes clips that overlap with dedicated title clips.
     *
     * @param proj The project containing the timeline tracks.
     */
    public static void fixClipTimings(Project proj)
    {
        // Track 0 is packed first so that its duration is current before titles are fitted to it.
        packTrackFrom(proj, 0, 0L);

        long videoTrackDuration = proj.getTrackDuration(0);
        int clipCount = proj.getClipCount(1);

        // Temporary variables to hold references to specific title clips
        TimelineUnit timeline;
        TextStyle text;
        Clip frame;

        // Only the first clip of track 1 can count as the intro.
        TimelineUnit introItem = proj.getClip(1, 0);
        text = getEffectClip(introItem);
        if (text == null || !text.isIntro())
        {
            introItem = null;
        }

        int clipIndex = clipCount - 1;
        TimelineUnit creditsUnit = null, outroItem = null;

        // Because the scan runs backwards, the lowest-index outro and credits clips win.
        for(int i = clipIndex; i >= 0; i--)
        {
            timeline = proj.getClip(1, i);

            text = getEffectClip(timeline);
            if (text != null)
            {
                if (text.isOutro())
                {
                    outroItem = timeline;
                }
                else if (text.isCredits())
                {
                    creditsUnit = timeline;
                }
            }
        }

        if (creditsUnit != null)
        {
            // Credits end at the end of track 0, and the outro ends where the credits begin.
            // Example: a 10000000 us track, 3000000 us credits and a 2000000 us outro give credits
            // at 7000000–10000000 and the outro at 5000000–7000000.
            creditsUnit.setBeginUs(videoTrackDuration - creditsUnit.getClip().getDurationUs());
            creditsUnit.setEndUs(videoTrackDuration);

            if (outroItem != null)
            {
                outroItem.setBeginUs(creditsUnit.getBeginUs() - outroItem.getClip().getDurationUs());
                outroItem.setEndUs(creditsUnit.getBeginUs());
            }
        }
        else if (outroItem != null)
        {
            outroItem.setBeginUs(videoTrackDuration - outroItem.getClip().getDurationUs());
            outroItem.setEndUs(videoTrackDuration);
        }

        // The loop runs backwards so removeClip does not shift indices still to be visited.
        for(int i = clipIndex; i >= 0; i--)
        {
            timeline = proj.getClip(1, i);

            text = getEffectClip(timeline);
            Clip titleClip = text;

            // Only main titles and EditorProject clips are fitted here. Intro, outro and credits
            // are not touched.
            boolean isMainTitle = text != null && text.isMainTitle();

            frame = getMediaClip(timeline);

            boolean isAnyTitle = isMainTitle || frame != null;

            if (!isMainTitle)
            {
                titleClip = frame;
            }

            if (isAnyTitle)
            {
                if (timeline.getBeginUs() >= videoTrackDuration)
                {
                    // the position of this title now is out of our updated total project

                    proj.removeClip(1, i);
                }
                else
                {
                    // its position is before the end of video track

                    boolean coveringOtherTitles = overlaps(introItem, timeline);
                    coveringOtherTitles |= overlaps(outroItem, timeline);
                    coveringOtherTitles |= overlaps(creditsUnit, timeline);

                    if (coveringOtherTitles)
                    {
                        // it overlaps the intro, outro or credits title and must be removed

                        proj.removeClip(1, i);
                    }
                    else if (timeline.getEndUs() > videoTrackDuration)
                    {
                        // start is less then the end of video track, but the end point is greater than the video track duration

                        timeline.setEndUs(videoTrackDuration);

                        // The out time is set to the new unit length, not to the in time plus that
                        // length.
                        titleClip.setOutTimeUs(timeline.getDurationUs());
                    }
                }
            }
        }
    }

    /**
     * Runs only when the first clip of track 1, or failing that of track 3, is a group clip. Track
     * 1 is checked first. A null project gives false.
     */
    public static boolean autoFixTracks(Project proj)
    {
        if (proj == null)
        {
            return false;
        }

        int videoCount = proj.getClipCount(1);
        int audioCount = proj.getClipCount(3);

        Clip videoItem = videoCount > 0 ? proj.getClip(1, 0).getClip() : null;
        Clip audioItem = audioCount > 0 ? proj.getClip(3, 0).getClip() : null;

        boolean resolved = false;

        if (ClipTypes.isGroupClip(videoItem))
        {
            resolved = normalizeTrack(proj, 1);
        }
        else if (ClipTypes.isGroupClip(audioItem))
        {
            resolved = normalizeTrack(proj, 3);
        }
        return resolved;
    }

    /**
     * Moves clips 1 and on so each starts where the previous one ends, keeping each unit's length;
     * clip 0 stays put. Example: clip 0 ends at 5 and clip 1 sits at 7–9, so clip 1 moves to 5–7.
     */
    public static void closeTrackGaps(Project proj, int trIdx)
    {
        int itemsCount = proj.getClipCount(trIdx);
        if (itemsCount < 2)
        {
            return;
        }

        TimelineUnit timeline = proj.getClip(trIdx, 0);
        long beginUs, endUs, durUs, closeMe = timeline.getEndUs();

        for (int j = 1; j < itemsCount; j++)
        {
            timeline = proj.getClip(trIdx, j);

            beginUs = timeline.getBeginUs();
            durUs = timeline.getDurationUs();

            if (beginUs != closeMe)
            {
                timeline.setBeginUs(closeMe);
                timeline.setEndUs(closeMe + durUs);
            }

            closeMe += durUs;
        }
    }

    /**
     * Unlike closeTrackGaps, this also moves clip 0 and uses each clip's own duration rather than
     * the unit's. Example: from 0, clips of 3 and 2 become 0–3 and 3–5.
     */
    public static void packTrackFrom(Project proj, int trIdx, long from)
    {
        long pos = from;
        int count = proj.getClipCount(trIdx);

        TimelineUnit timeline;
        Clip clip;

        for (int i = 0; i < count; i++)
        {
            timeline = proj.getClip(trIdx, i);
            clip = timeline.getClip();

            timeline.setBeginUs(pos);
            timeline.setEndUs(pos + clip.getDurationUs());

            pos = timeline.getEndUs();
        }
    }

    /**
     * Copies the timeline data (tracks and clips) from a source project to a target project.
     * It clears the tracks in the target project before adding copies of the clips and setting track volumes.
     *
     * @param trgProj The target project to which the timeline will be copied.
     * @param srcProj The source project from which the timeline will be copied.
     */
    public static void copyTimeline(Project trgProj, Project srcProj)
    {
        int[] fullTrackIdxList = new int[] { 0, 1, 3, 2, 4 };
        int clipCnt;
        TimelineUnit timeLineItem;

        trgProj.setName(srcProj.getName());
        trgProj.setDuration(srcProj.getTotalDuration());
        trgProj.setTimestamp(srcProj.getTimestamp());
        trgProj.setLocked(srcProj.isEmpty());
        trgProj.setSize(srcProj.getSize());

        for (int track : fullTrackIdxList)
        {
            // All target tracks are cleared before any copying, so addClip indices start at 0 on
            // every track.
            trgProj.clearTrack(track);
        }

        for (int track : fullTrackIdxList)
        {
            clipCnt = srcProj.getClipCount(track);

            for (int clip = 0; clip < clipCnt; clip++)
            {
                timeLineItem = srcProj.getClip(track, clip);
                // Each unit is copied so the two projects share no units.
                trgProj.addClip(track, clip, timeLineItem.copy());
            }
        }

        for (int track : fullTrackIdxList)
        {
            trgProj.setTrackVolume(track, srcProj.getTrackVolume(track));
        }
    }

    /**
     * Builds a special-title filler sized to the project's aspect ratio, covering createAtUs to
     * createAtUs + itemDuration. Its clip runs from in time 0 to out time itemDuration.
     */
    public static TimelineUnit createClipItem(Project proj, long createAtUs, long itemDuration)
    {
        TimelineUnit item = new TimelineUnit();

        MediaClip clip = new MediaClip(null);
        clip.setSpecialTitleUnit(true);
        clip.setColorPattern(new Background());
        // opaque black
        clip.getColorPattern().setColor(-16777216);
        clip.getColorPattern().setAspectRatioWidth(proj.getRatioWidth());
        clip.getColorPattern().setAspectRatioHeight(proj.getRatioHeight());
        clip.setInTimeUs(0);
        clip.setOutTimeUs(itemDuration);

        item.setClip(clip);
        item.setBeginUs(createAtUs);
        item.setEndUs(createAtUs + itemDuration);

        return item;
    }

    /**
     * Trims or removes the clips on tracks 3, 2 and 4 that extend past the end of tracks 0 and 1.
     *
     * @param proj The project containing the timeline tracks.
     */
    public static void resolveOverlaps(Project proj)
    {
        resolveOverlapsWith(proj, 3, new int[] { 0, 1 });
        resolveOverlapsWith(proj, 2, new int[] { 0, 1 });
        resolveOverlapsWith(proj, 4, new int[] { 0, 1 });
    }

    /**
     * Trims clips on a specific track in the range between the end of the longest of the other tracks
     * and the end of this track.
     * Calls {@code trimOverlap} for the specified track.
     *
     * @param proj The project containing the timeline tracks.
     * @param trackIndex The index of the track where overlaps are to be resolved.
     * @param otherTracks An array of track indices to get end points from.
     */
    public static void resolveOverlapsWith(Project proj, int trackIndex, int[] otherTracks)
    {
        // trimStart starts at 0, so it ends up as the largest end of the other tracks. Example:
        // ends of 8 and 10 with this track ending at 12 gives a trim of 10–12.
        long trEnd, trimStart = 0L;
        for (int trIdx : otherTracks)
        {
            trEnd = proj.getTrackDuration(trIdx);
            trimStart = Math.max(trimStart, trEnd);
        }

        long trimEnd = proj.getTrackDuration(trackIndex);

        trimOverlap(proj, trackIndex, trimStart, trimEnd);
    }

    /**
     * Trims clips on a specified track that overlap with a given time range.
     * It adjusts the start and end points of the clips or removes them if they are entirely within the range.
     *
     * @param proj The project containing the timeline tracks.
     * @param trackIndex The index of the track to process.
     * @param trimStart The start time in microseconds of the range to trim.
     * @param trimEnd The end time in microseconds of the range to trim.
     */
    public static void trimOverlap(Project proj, int trackIndex, long trimStart, long trimEnd)
    {
        // Only an inverted range returns early. An empty range, where start equals end, still
        // runs.
        if (trimStart > trimEnd)
        {
            return;
        }

        int clipCount = proj.getClipCount(trackIndex);

        boolean secondPart = false;

        int trimInIdx = -1;
        int trimCount = 0;

        TimelineUnit timeline;
        long timelineBeginUs, timelineEndUs;

        // The first pass finds the index of the first affected clip and how many clips follow it.
        // It relies on clips being ordered by begin time.
        for(int unitIndex = 0; unitIndex < clipCount; unitIndex++)
        {
            if (secondPart)
            {
                break;
            }

            timeline = proj.getClip(trackIndex, unitIndex);

            timelineBeginUs = timeline.getBeginUs();
            timelineEndUs = timeline.getEndUs();

            if (trimInIdx < 0)
            {
                // timeline clip covers the whole trimmed range
                boolean isTimelineTrimmed = timelineBeginUs <= trimStart && trimEnd <= timelineEndUs;

                isTimelineTrimmed |= trimStart < timelineBeginUs && timelineBeginUs < trimEnd; // timeline clip starts in trimmed range
                // timeline clip starts before the trimmed range and ends inside it
                isTimelineTrimmed |= timelineBeginUs < trimStart && trimStart < timelineEndUs && timelineEndUs < trimEnd;

                if (isTimelineTrimmed)
                {
                    trimInIdx = unitIndex;
                    trimCount = 1;
                }

                // Scanning stops after a clip that reaches trimEnd is seen before any later hit.
                // Clips after the first hit are counted while they begin before trimEnd.
                secondPart = trimEnd <= timelineEndUs;
            }
            else
            {
                if (timelineBeginUs < trimEnd)
                {
                    trimCount++;
                }
            }
        }

        // A removal moves the next clip into trimInIdx, so the index advances only after an end
        // trim.
        while(trimCount > 0)
        {
            timeline = proj.getClip(trackIndex, trimInIdx);

            timelineBeginUs = timeline.getBeginUs();
            timelineEndUs = timeline.getEndUs();

            if (timelineBeginUs < trimStart)
            {
                // the timeline clip begins before trimmed segment and ends somewhere in trimmed segment
                // so we have to trim its end

                timeline.setEndUs(trimStart);

                trimInIdx++;

                // Track 1 clips keep their in and out times. On other tracks, the out time follows
                // the new length.
                if (trackIndex != 1)
                {
                    Clip clip = timeline.getClip();
                    clip.setOutTimeUs(clip.getInTimeUs() + timeline.getDurationUs());
                }
            }
            else if (trimEnd < timelineEndUs)
            {
                // the timeline clip ends after the trimmed segment
                // so its beginning is moved to trimEnd and its in and out times are adjusted

                timeline.setBeginUs(trimEnd);

                if (trackIndex != 1)
                {
                    Clip clip = timeline.getClip();
                    long timelineInTimeUs = clip.getInTimeUs() + trimEnd - timelineBeginUs;
                    clip.setInTimeUs(timelineInTimeUs);
                    clip.setOutTimeUs(timelineInTimeUs + timeline.getDurationUs());
                }
            }
            else
            {
                // the timeline clip lies inside the trimmed segment, so we have to remove it completely

                proj.removeClip(trackIndex, trimInIdx);
            }

            trimCount--;
        }
    }

    public static EditorProject getMediaClip(TimelineUnit trItem)
    {
        Clip clip = getAnyClip(trItem);
        return clip instanceof EditorProject ?
                (EditorProject)clip : null;
    }

    public static TextStyle getEffectClip(TimelineUnit trItem)
    {
        Clip clip = getAnyClip(trItem);
        return clip instanceof TextStyle ?
                (TextStyle)clip : null;
    }

    /**
     * A TextStyle clip takes precedence over an EditorProject clip. Returns null if the clip is
     * neither, or if the unit is null.
     */
    public static Clip getAnyClip(TimelineUnit trItem)
    {
        ClipCastHolder.ClipCasts cast = ClipCastHolder.casts;
        Clip clip = cast.asEffectClip(trItem);
        EditorProject mediaClip = cast.asMediaClip(trItem);
        return clip == null ? mediaClip : clip;
    }

    /**
     * Counts every unit that begins strictly before timeUs, not just a leading run. Null units are
     * skipped.
     */
    public static int countClipsBefore(Project proj, int trIdx, long timeUs)
    {
        int counter = 0;

        for (int i = 0; i < proj.getClipCount(trIdx); i++)
        {
            TimelineUnit trItem = proj.getClip(trIdx, i);

            if (trItem != null && trItem.getBeginUs() < timeUs)
            {
                counter++;
            }
        }
        return counter;
    }

    /**
     * True only if an end of unit2 lies strictly inside unit1, so touching, identical or enclosing
     * ranges give false. Example: unit1 2–6 and unit2 5–8 gives true; 6–8 or 1–9 gives false. A
     * null unit1 gives false; unit2 must be non-null.
     */
    public static boolean overlaps(TimelineUnit unit1, TimelineUnit unit2)
    {
        if (unit1 == null)
        {
            return false;
        }

        long unit1BeginUs = unit1.getBeginUs();
        long unit1EndUs = unit1.getEndUs();
        long unit2BeginUs = unit2.getBeginUs();
        long unit2EndUs = unit2.getEndUs();

        boolean doesOverlap = unit1BeginUs < unit2BeginUs && unit2BeginUs < unit1EndUs;
        doesOverlap |= unit1BeginUs < unit2EndUs && unit2EndUs < unit1EndUs;

        return doesOverlap;
    }

    /**
     * A null unit counts as free. Otherwise its clip must be a MediaClip, and it is free unless it
     * is a special title unit.
     */
    public static boolean isSpaceFree(Project proj, int unitIndex)
    {
        TimelineUnit trItem = proj.getClip(0, unitIndex);

        if (trItem == null)
        {
            return true;
        }

        MediaClip videoClip = (MediaClip)trItem.getClip();
        return !videoClip.isSpecialTitleUnit();
    }

    public static void removeMissingFiles(Project proj)
    {
        if (proj == null)
        {
            return;
        }

        // Works on track 1 unless resolveType reports type 2, in which case it uses track 3.
        int stpType = 1;
        if (TransitionResolver.resolveType(0, proj, false).type == 2)
        {
            stpType = 3;
        }

        Clip clip;
        EditorProject mediaClip;
        TimelineUnit timeline;
        int clipCount = proj.getClipCount(stpType);
        for (int clipIndex = clipCount - 1; clipIndex >= 0; clipIndex--)
        {
            timeline = proj.getClip(stpType, clipIndex);
            if (timeline == null)
            {
                continue;
            }

            clip = timeline.getClip();
            if (!(clip instanceof EditorProject))
            {
                continue;
            }

            mediaClip = (EditorProject)clip;
            String child = mediaClip.getScriptPath();
            if (child == null)
            {
                continue;
            }

            // clips whose folder is a known asset are kept
            String dirPath = child.substring(0, child.lastIndexOf("/"));
            // The script path must contain '/'. The asset name is the last folder segment; for
            // example, "a/b/c.xml" gives folder "a/b" and name "b".
            String assetName = dirPath.substring(dirPath.lastIndexOf("/") + 1, dirPath.length());
            if (MotionGraphicsAssets.hasAssetFolder(assetName)) {
                continue;
            }

            // otherwise the folder must exist and contain one of the template files
            File dir = new File(dirPath);
            if (!dir.exists())
            {
                proj.removeClip(stpType, clipIndex);
                continue;
            }
            try
            {
                File[] files = dir.listFiles();
                if (files == null || files.length == 0)
                {
                    proj.removeClip(stpType, clipIndex);
                    continue;
                }
                boolean targetFound = false;
                for (File f : files)
                {
                    // File paths are compared as absolute paths against the two template paths for
                    // the folder.
                    if (f.getAbsolutePath().equals(StickerTemplate.xmlPathFor(dir))
                        || f.getAbsolutePath().equals(StickerTemplate.cltPathFor(dir)))
                    {
                        targetFound = true;
                        break;
                    }
                }
                if (!targetFound) {
                    proj.removeClip(stpType, clipIndex);
                }
            }
            catch (SecurityException e) {};
        }
    }

    /**
     * Shifts the start and end times of the clips on track 1 from index {@code videoTrackId} on,
     * and of all clips on tracks 3, 2 and 4, by a given time offset.
     * Clips or parts of clips that shift before time 0 are trimmed or removed.
     *
     * @param proj The project containing the timeline tracks.
     * @param offsetUs The time offset in microseconds to shift clips by.
     * @param videoTrackId The index of the first clip on track 1 to shift.
     */
    public static void shiftAllTracks(Project proj, long offsetUs, int videoTrackId)
    {
        shiftTrimmed(proj, offsetUs, 1, videoTrackId, proj.getClipCount(1));
        shiftTrimmed(proj, offsetUs, 3, 0, proj.getClipCount(3));
        shiftTrimmed(proj, offsetUs, 2, 0, proj.getClipCount(2));
        shiftTrimmed(proj, offsetUs, 4, 0, proj.getClipCount(4));
    }

    /**
     * Moves all clips on a specified track so that the first clip begins at {@code offsetUs},
     * keeping their spacing.
     *
     * @param proj The project containing the timeline tracks.
     * @param offsetUs The new start time in microseconds of the first clip.
     * @param trackIndex The index of the track to shift.
     */
    public static void shiftTrack(Project proj, long offsetUs, int trackIndex)
    {
        shiftClips(proj, offsetUs, trackIndex, 0, proj.getClipCount(trackIndex));
    }

    /**
     * Moves a range of clips on a specified track so that the first clip of the range begins at
     * {@code offsetUs}, keeping their spacing. Nothing is changed if it already begins there.
     *
     * @param proj The project containing the timeline tracks.
     * @param offsetUs The new start time in microseconds of the first clip of the range.
     * @param trackIndex The index of the track containing the clips.
     * @param idxFrom The starting index of the clip range to shift.
     * @param idxTill The ending index (exclusive) of the clip range to shift.
     */
    public static void shiftClips(Project proj, long offsetUs, int trackIndex, int idxFrom, int idxTill)
    {
        TimelineUnit trItem;
        long currentValue, targetValue = 0L;

        for (int clipIndex = idxFrom; clipIndex < idxTill; clipIndex++)
        {
            trItem = proj.getClip(trackIndex, clipIndex);

            if (clipIndex == idxFrom)
            {
                currentValue = trItem.getBeginUs();

                // Every clip moves by the same amount. Example: a first clip at 3 with an offset
                // of 5 shifts all clips by +2.
                targetValue = offsetUs - currentValue;

                // A zero shift returns without changing anything.
                if (targetValue == 0L)
                {
                    break;
                }
            }

            currentValue = trItem.getBeginUs();
            trItem.setBeginUs(currentValue + targetValue);

            currentValue = trItem.getEndUs();
            trItem.setEndUs(currentValue + targetValue);
        }
    }

    /**
     * Shifts the start and end times of clips or parts of clips on a track by a given time offset (can be negative).
     * Clips or parts of clips that shift before time 0 are trimmed or removed if they become negative.
     *
     * @param proj The project containing the timeline tracks.
     * @param offsetUs The time offset in microseconds to shift clips by. Can be negative.
     * @param trackIndex The index of the track to shift.
     * @param idxFrom The starting index of the clip range to process.
     * @param idxTill The ending index (exclusive) of the clip range to process.
     */
    public static void shiftTrimmed(Project proj, long offsetUs, int trackIndex, int idxFrom, int idxTill)
    {
        TimelineUnit trItem;
        long currentValue;

        // The loop runs backwards so removals do not shift indices still to be visited.
        for (int clipIndex = idxTill - 1; clipIndex >= idxFrom; clipIndex--)
        {
            trItem = proj.getClip(trackIndex, clipIndex);

            // Only a negative offset trims. Example: with an offset of -3, a clip at 1–5 becomes
            // 0–2 and a clip at 1–2.5 is removed.
            if (offsetUs < 0L && trItem.getBeginUs() < Math.abs(offsetUs))
            {
                // A clip that ends exactly at the offset's size is kept and becomes 0–0.
                if (trItem.getEndUs() < Math.abs(offsetUs))
                {
                    // the whole clip would end before time 0
                    proj.removeClip(trackIndex, clipIndex);
                    continue;
                }
                else
                {
                    // only the beginning of the clip would be before time 0
                    trItem.setBeginUs(0);

                    currentValue = trItem.getEndUs();
                    trItem.setEndUs(currentValue + offsetUs);

                    continue;
                }
            }

            currentValue = trItem.getBeginUs();
            trItem.setBeginUs(currentValue + offsetUs);

            currentValue = trItem.getEndUs();
            trItem.setEndUs(currentValue + offsetUs);
        }
    }

    /**
     * Units are moved between tracks 1 and 3 in the same order. They are not copied, and their
     * times are unchanged.
     */
    public static void swapVideoAndAudio(Project proj)
    {
        int videoCount = proj.getClipCount(1);
        int audioCount = proj.getClipCount(3);

        TimelineUnit[] videoUnits = new TimelineUnit[videoCount];
        TimelineUnit[] audioUnits = new TimelineUnit[audioCount];

        for(int i = 0; i < videoCount; i++)
        {
            videoUnits[i] = proj.getClip(1, i);
        }
        for(int i = 0; i < audioCount; i++)
        {
            audioUnits[i] = proj.getClip(3, i);
        }

        proj.clearTrack(1);
        proj.clearTrack(3);

        for(int i = 0; i < videoCount; i++)
        {
            proj.addClip(3, i, videoUnits[i]);
        }
        for(int i = 0; i < audioCount; i++)
        {
            proj.addClip(1, i, audioUnits[i]);
        }
    }
}
