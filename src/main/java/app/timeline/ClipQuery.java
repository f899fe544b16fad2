/*
 * Answers yes/no questions about a project's timeline, and looks up a clip by track and index.
 * Most has-methods take an optional clip or unit. When one is passed, only that one is tested with
 * the matching predicate singleton. When it is null, the units of track 0 are scanned in order and
 * the first match returns true. The other methods check clip counts or volumes on fixed track
 * numbers, and two of them ask TransitionResolver which of tracks 1 and 3 to count. With a null
 * project and no argument, the scan and count queries return false.
 */
package app.timeline;

import app.movie.controller.TransitionResolver;

import java.util.ArrayList;

public class ClipQuery {
    /**
     * Project being queried. It may be null, and each method checks for that before using it. It
     * is public and not final, so callers can replace it between queries.
     */
    public Project edit;

    public ClipQuery(Project project) {
        this.edit = project;
    }

    /**
     * Returns the clip held by the unit at the index on the given track. It returns null when the
     * index is past the end or no unit is stored there. Example: with 5 clips, index -1 becomes 4,
     * and index 5 gives null.
     */
    public final Clip getClipAt(int track, int index) {
        // A null project counts as an empty track, so any non-negative index then returns null.
        int clipCount = (edit == null) ? 0 : edit.getClipCount(track);
        // a negative index counts back from the end of the track
        if (index < 0) {
            index += clipCount;
        }
        if (index >= clipCount) {
            return null;
        }
        TimelineUnit clipAt = edit == null ? null : edit.getClip(track, index);
        if (clipAt == null) {
            return null;
        }
        return clipAt.getClip();
    }

    /**
     * With a clip, this reports only that clip's time-shift state. With null, it returns true as
     * soon as any media clip on track 0 is time shifted. The scan stops at the first hit.
     */
    public final boolean hasTimeShift(MediaClip mediaClip) {
        TimeShiftPredicate timeShiftPredicate = TimeShiftPredicate.INSTANCE;

        if (mediaClip != null) {
            return timeShiftPredicate.isTimeShifted(mediaClip);
        }
        if (edit == null) {
            return false;
        }
        // Track 0 is the only track scanned. Units whose clip is not a MediaClip, including a null
        // clip, fail the instanceof test and are skipped.
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        // The size is read once before the loop, so the list must not change length while the scan
        // runs.
        int size = trackClips.size();
        int i = 0;
        while (i < size) {
            TimelineUnit u = trackClips.get(i);
            i++;
            Clip clip = u.getClip();
            // The predicate singleton is fetched once before the loop and reused for every clip.
            if ((clip instanceof MediaClip) && timeShiftPredicate.isTimeShifted((MediaClip) clip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inverts the balance predicate: a clip counts as changed when any checked colour parameter
     * differs from its default. On track 0, the first such clip returns true.
     */
    public final boolean hasColorChanges(MediaClip mediaClip) {
        ColorBalancePredicate colorBalancePredicate = ColorBalancePredicate.INSTANCE;
        if (mediaClip != null) {
            return !colorBalancePredicate.matchesColorBalance(mediaClip);
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int i = 0;
        int size = trackClips.size();
        while (i < size) {
            TimelineUnit u = trackClips.get(i);
            i++;
            Clip clip = u.getClip();
            if ((clip instanceof MediaClip) && !colorBalancePredicate.matchesColorBalance((MediaClip) clip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when track 2 holds at least one clip.
     */
    public final boolean hasTrackTypeTwo() {
        if (edit == null) {
            return false;
        }
        if (edit.getClipCount(2) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only when track 0's volume is exactly 1.0 and the first unit of track 2 and of
     * track 4 is either absent or at exactly 1.0. Any other value gives true, for example 0.8 on
     * track 0. Later units on tracks 2 and 4 are not looked at.
     */
    public final boolean hasCustomVolume() {
        Float trackVolume = edit == null ? null : Float.valueOf(edit.getTrackVolume(0));
        TimelineUnit unitOnTrack2 = edit == null ? null : edit.getClip(2, 0);
        TimelineUnit unitOnTrack4 = edit == null ? null : edit.getClip(4, 0);
        // The comparison uses exact float equality, so a volume of 0.9999 counts as custom.
        boolean defaultVolume2 = unitOnTrack2 == null || unitOnTrack2.getVolume() == 1.0f;
        boolean defaultVolume4 = unitOnTrack4 == null || unitOnTrack4.getVolume() == 1.0f;
        boolean defaultTrackVolume = trackVolume != null && trackVolume.floatValue() == 1.0f;
        if (defaultTrackVolume && defaultVolume2 && defaultVolume4) {
            return false;
        }
        return true;
    }

    /**
     * Same shape as hasTimeShift: one given clip, or a scan of track 0. Here the test is whether a
     * clip has any effect in the Fx category.
     */
    public final boolean hasFx(MediaClip mediaClip) {
        FxListPredicate fxListPredicate = FxListPredicate.INSTANCE;
        if (mediaClip != null) {
            return fxListPredicate.hasFxList(mediaClip);
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int i = 0;
        int size = trackClips.size();
        while (i < size) {
            TimelineUnit u = trackClips.get(i);
            i++;
            Clip clip = u.getClip();
            if ((clip instanceof MediaClip) && fxListPredicate.hasFxList((MediaClip) clip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same shape as hasTimeShift. A clip matches when it uses instant fill or has a fixed region
     * of interest that is not the unit rectangle.
     */
    public final boolean hasInstaFillOrRoi(MediaClip mediaClip) {
        InstaFillOrRoiPredicate instaFillOrRoiPredicate = InstaFillOrRoiPredicate.INSTANCE;

        if (mediaClip != null) {
            return instaFillOrRoiPredicate.hasInstaFillOrRoi(mediaClip);
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int i = 0;
        int size = trackClips.size();
        while (i < size) {
            TimelineUnit u = trackClips.get(i);
            i++;
            Clip clip = u.getClip();
            if ((clip instanceof MediaClip) && instaFillOrRoiPredicate.hasInstaFillOrRoi((MediaClip) clip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same shape as hasTimeShift. A clip matches only when it is an image whose region of interest
     * moves between begin and end.
     */
    public final boolean hasRoiTransform(MediaClip mediaClip) {
        RoiTransformPredicate roiTransformPredicate = RoiTransformPredicate.INSTANCE;
        if (mediaClip != null) {
            return roiTransformPredicate.isRoiTransformed(mediaClip);
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int i = 0;
        int size = trackClips.size();
        while (i < size) {
            TimelineUnit u = trackClips.get(i);
            i++;
            Clip clip = u.getClip();
            if ((clip instanceof MediaClip) && roiTransformPredicate.isRoiTransformed((MediaClip) clip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same shape as hasTimeShift. A clip matches when it has any skin-smooth effect attached,
     * whatever its values.
     */
    public final boolean hasFaceEffect(MediaClip mediaClip) {
        FaceEffectPredicate faceEffectPredicate = FaceEffectPredicate.INSTANCE;
        if (mediaClip != null) {
            return faceEffectPredicate.hasFaceEffect(mediaClip);
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int i = 0;
        int size = trackClips.size();
        while (i < size) {
            TimelineUnit u = trackClips.get(i);
            i++;
            Clip clip = u.getClip();
            if ((clip instanceof MediaClip) && faceEffectPredicate.hasFaceEffect((MediaClip) clip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when track 4 holds at least one clip.
     */
    public final boolean hasTrackTypeFour() {
        if (edit == null) {
            return false;
        }
        if (edit.getClipCount(4) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same shape as the other scans, but it asks each MediaClip directly instead of going through
     * a predicate singleton.
     */
    public final boolean hasStabilization(MediaClip mediaClip) {
        if (mediaClip != null) {
            return mediaClip.hasStabilization();
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int i = 0;
        int size = trackClips.size();
        while (i < size) {
            TimelineUnit u = trackClips.get(i);
            i++;
            Clip clip = u.getClip();
            if ((clip instanceof MediaClip) && ((MediaClip) clip).hasStabilization()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolved type 1 checks track 3, and type 2 checks track 1; any other type returns false
     * without counting. hasSecondaryTrackClips uses the opposite pairing. So for type 1, this
     * method looks at track 3 and the secondary one at track 1.
     */
    public final boolean hasPrimaryTrackClips() {
        if (edit == null) {
            return false;
        }
        // The type is resolved fresh on each call from the current project, with the same
        // arguments hasSecondaryTrackClips uses.
        int mode = TransitionResolver.resolveType(0, edit, false).type;
        if (mode != 1) {
            if (mode != 2) {
                return false;
            }
            if (edit.getClipCount(1) > 0) {
                return true;
            }
        } else {
            if (edit.getClipCount(3) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of hasPrimaryTrackClips: type 1 checks track 1, type 2 checks track 3, and any other
     * type returns false.
     */
    public final boolean hasSecondaryTrackClips() {
        if (edit == null) {
            return false;
        }
        int mode = TransitionResolver.resolveType(0, edit, false).type;
        if (mode != 1) {
            if (mode != 2) {
                return false;
            }
            if (edit.getClipCount(3) > 0) {
                return true;
            }
        } else {
            if (edit.getClipCount(1) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests timeline units rather than clips, because RoiUnitPredicate also reads the unit's
     * rotation. Every unit on track 0 is passed to it, whatever its clip type.
     */
    public final boolean hasRoiUnit(TimelineUnit timelineUnit) {
        RoiUnitPredicate roiUnitPredicate = RoiUnitPredicate.INSTANCE;

        if (timelineUnit != null) {
            return roiUnitPredicate.isRoiUnit(timelineUnit);
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int size = trackClips.size();
        int i = 0;
        while (i < size) {
            int next = i + 1;

            TimelineUnit masterUnit = trackClips.get(i);
            if (roiUnitPredicate.isRoiUnit(masterUnit)) {
                return true;
            }
            i = next;
        }
        return false;
    }

    /**
     * Same shape as hasTimeShift. A clip matches when it has any effect in the VideoFx category.
     */
    public final boolean hasVideoFx(MediaClip mediaClip) {
        VideoFxListPredicate videoFxListPredicate = VideoFxListPredicate.INSTANCE;
        if (mediaClip != null) {
            return videoFxListPredicate.hasVideoFxList(mediaClip);
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int i = 0;
        int size = trackClips.size();
        while (i < size) {
            TimelineUnit u = trackClips.get(i);
            i++;
            Clip clip = u.getClip();
            if ((clip instanceof MediaClip) && videoFxListPredicate.hasVideoFxList((MediaClip) clip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the given unit, or with null any unit on track 0, has a fade, is muted, or has a
     * volume other than exactly 1.0.
     */
    public final boolean hasNonEmptyUnit(TimelineUnit timelineUnit) {
        EmptyUnitPredicate emptyUnitPredicate = EmptyUnitPredicate.INSTANCE;

        if (timelineUnit != null) {
            return !emptyUnitPredicate.isEmptyUnit(timelineUnit);
        }
        if (edit == null) {
            return false;
        }
        ArrayList<TimelineUnit> trackClips = edit.getTrackClips(0);
        if (trackClips == null) {
            return false;
        }
        int size = trackClips.size();
        int i = 0;
        while (i < size) {
            int next = i + 1;

            TimelineUnit masterUnit = trackClips.get(i);
            if (!emptyUnitPredicate.isEmptyUnit(masterUnit)) {
                return true;
            }
            i = next;
        }
        return false;
    }
}
