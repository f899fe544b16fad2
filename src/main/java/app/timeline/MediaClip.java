/*
 * Models one media item on the timeline: a video, a photo or a color-pattern background, with its
 * effect holders, transitions, region of interest and an ordered list of time-shifts. The
 * time-shift list drives most of the logic. getDurationUs, getTimeShiftBoundaries, mapToSourceTime
 * and mapFromTimeline all walk it in list order. They treat the gap between one shift's out-time
 * and the next one's in-time (the clip in-time for the first) as unshifted footage that keeps its
 * normal length. canFitTransition and getTransitionOffset use those boundaries to judge how much
 * room a transition has, and clone gives a duplicate its own lists and effect objects.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import app.effect2.Effect;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Clip for the in-time and base duration, which the time-shift math reads through
 * getInTimeUs and super.getDurationUs.
 */
public class MediaClip extends Clip implements ImageSource, Track2 {
    /**
     * Matches color adjustment effects.
     */
    public static final ClipFilter colorAdjFilter = (effect) -> effect != null && "ColorAdj".equals(effect.getName());
    /**
     * Like colorAdjFilter, these filters match on the effect's category and return false for a
     * null effect instead of throwing.
     */
    public static final ClipFilter fxFilter = (effect) -> effect != null && "Fx".equals(effect.getCategory());
    public static final ClipFilter videoFxFilter = (effect) -> effect != null && "VideoFx".equals(effect.getCategory());
    public static final ClipFilter faceFilter = (effect) -> effect != null && "Face".equals(effect.getCategory());

    @SerializedName("fx")
    private ArrayList<EffectHolder> effects = new ArrayList<>();

    @SerializedName("ColorAdj")
    private EffectHolder colorAdj;

    @SerializedName("Sharpness")
    private EffectHolder sharpness;

    @SerializedName("Hue")
    private EffectHolder hue;

    @SerializedName("SkinSmooth")
    private EffectHolder skinSmooth;

    @SerializedName("stblx")
    private CutLevelEffect stabilization;

    /**
     * Each shift covers a source range from getInTimeUs to getOutTimeUs that plays for
     * getTotalDurationUs on the timeline; the mapping methods read the list in order and take gaps
     * as in-time minus the previous out-time.
     */
    @SerializedName("timeShift")
    private ArrayList<ClipTiming> timeShifts = new ArrayList<>();

    @SerializedName("orientation")
    private int orientation;

    /**
     * When set, the clip counts as a color-pattern image: isImage can return true and isPhoto
     * always returns false.
     */
    @SerializedName("colorPattern")
    private Background colorPattern;

    @SerializedName("roi")
    private RoiEffect roi;

    @SerializedName("height")
    private int height;

    @SerializedName("width")
    private int width;

    @SerializedName("isUserAdded")
    private boolean userAdded;

    @SerializedName("isForSpecialTitleUnit")
    private boolean specialTitleUnit;

    @SerializedName("instaFill")
    private EffectHolder instaFill;

    @SerializedName("instaFillBackgroundPattern")
    private String instaFillBackgroundPattern;

    @SerializedName("instaFillBackgroundColor")
    private EffectBase instaFillBackgroundColor;

    @SerializedName("filePath")
    private String filePath;

    @SerializedName("mime-type")
    private String mimeType;

    @SerializedName("in-tx")
    private ClipEffect inTransition;

    @SerializedName("out-tx")
    private ClipEffect outTransition;

    @SerializedName("inTransitionDuration")
    private ClipEffect inTransitionDuration;

    @SerializedName("OutTransitionDuration")
    private ClipEffect outTransitionDuration;

    @SerializedName("enableInstaFill")
    private boolean instaFillEnabled;

    /**
     * instaFill starts disabled; type code 1 is passed to Clip as is.
     */
    public MediaClip(String path){
        this.setType(1);
        setFilePath(path);
        instaFillEnabled = false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() gives a shallow copy; every non-null transition, effect, time-shift,
        // pattern, ROI and adjustment below is replaced with its own copy, while strings,
        // primitives and instaFillBackgroundColor stay as super.clone() left them.
        MediaClip dup =(MediaClip) super.clone();
        if (this.inTransition != null)
            dup.inTransition = this.inTransition.copy();
        if (this.outTransition != null)
            dup.outTransition = this.outTransition.copy();

        if (this.inTransitionDuration != null)
            dup.inTransitionDuration = this.inTransitionDuration.copy();

        if (this.outTransitionDuration != null)
            dup.outTransitionDuration = this.outTransitionDuration.copy();

        // A fresh list is built so that adding or removing effects on the duplicate leaves the
        // original's list untouched.
        if (this.effects != null) {
            dup.effects = new ArrayList<>();
            for (EffectHolder eh : this.effects) {
                dup.effects.add(eh.copy());
            }
        }

        if (this.timeShifts != null) {
            dup.timeShifts = new ArrayList<>();
            for (ClipTiming pair : this.timeShifts) {
                dup.timeShifts.add(pair.copy());
            }
        }

        if (this.colorPattern != null) {
            dup.colorPattern = this.colorPattern.copy();
        }
       
        if (this.roi != null)
            dup.roi = this.roi.copy();

        if (this.instaFill != null)
            dup.instaFill = this.instaFill.copy();

        if (this.stabilization != null)
            dup.stabilization = this.stabilization.copy();

        if (this.colorAdj != null)
            dup.colorAdj = this.colorAdj.copy();

        if (this.sharpness != null)
            dup.sharpness = this.sharpness.copy();

        if (this.hue != null)
            dup.hue = this.hue.copy();

        if (this.skinSmooth != null)
            dup.skinSmooth = this.skinSmooth.copy();

        return dup;
    }

    /**
     * Creates a copy of this clip, or null if cloning fails.
     */
    public MediaClip copy() {
        // Callers must handle a null result, which signals that clone threw.
        try {
            return (MediaClip) this.clone();
        }
        catch (CloneNotSupportedException exc) {
            return null;
        }
    }

    /**
     * Adds an effect to the clip.
     * @param effect The effect to be added.
     */
    public void addEffect(EffectHolder effect) {
        // No null or duplicate check is made, so the same holder can be added twice.
        effects.add(effect);
    }

    /**
     * Removes all effects that apply to
     * specified filter.
     * @param filter The filter to use.
     */
    public final void removeEffectsMatching(ClipFilter filter) {

        // Matches are gathered first and removed in a second loop, because removing from effects
        // inside the for-each would throw ConcurrentModificationException.
        ArrayList<EffectHolder> toRemove = new ArrayList<>();
        for(EffectHolder hldr: effects) {
            if (filter.matches(hldr.effect)) {
                toRemove.add(hldr);
            }
        }

        for (EffectHolder eh: toRemove) {
            effects.remove(eh);
        }
    }

    /**
     * Clears all fx effects on this clip.
     */
    public void removeFxEffects() {
        removeEffectsMatching(fxFilter);
    }

    /**
     * Clears all videofx effects on this clip.
     */
    public void removeVideoFx() {
        removeEffectsMatching(videoFxFilter);
    }
    /**
     * Sets the colorAdj for this media clip.
     * @param adj The adjustment to set.
     */
    public void setColorAdj(EffectHolder adj) {
        this.colorAdj = adj;
    }

    /**
     * Sets the color pattern for this media
     */
    public void setColorPattern(Background pattern) {
        this.colorPattern = pattern;
    }

    /**
     * Returns color adjustment(eq) model for the clip.
     */
    public EffectHolder getColorAdj() {
        return this.colorAdj;
    }

    public EffectHolder getSharpness() {
        return sharpness;
    }

    public EffectHolder getSkinSmooth() { return skinSmooth; }

    public CutLevelEffect getStabilization() {
        return stabilization;
    }

    /**
     * Returns a list of effects that correspond to the
     * specified category.
     * @param category The category. Returns an empty list
     *                 if no effect matches.
     */
    public List<EffectHolder> getEffectsByCategory(String category) {
        List<EffectHolder> holders = new ArrayList<>();
        // A null category yields an empty list rather than an exception.
        if (category != null){
            for (EffectHolder fxHolder: effects) {
                if (category.equals(fxHolder.effect.getCategory()))
                    holders.add(fxHolder);
            }
        }
        return holders;
    }

    public EffectHolder getHue() {
        return hue;
    }

    /**
     * Returns the effects for the clip.
     */
    public EffectHolder[] getEffectsArray() {
        // toArray fills a new array sized to the list, so changing the array does not change the
        // list's contents or order.
        EffectHolder[] array = new EffectHolder[effects.size()];
        return effects.toArray(array);
    }

    public void setStabilization(CutLevelEffect stabilization) {
        this.stabilization = stabilization;
    }
    public boolean hasStabilization() {
        // A stabilization object whose cut level is zero counts as no stabilization.
        return stabilization != null && !stabilization.isCutLevelZero();
    }
    /**
     * Returns the total duration for time-shifted video.
     */
    @Override
    public long getDurationUs() {

        // Without shifts the base Clip duration stands. Otherwise each shift's source length is
        // swapped for its played length: with a 10 s base and one shift over 2 s of source playing
        // for 6 s, the result is 6 + (10 − 2) = 14 s.
        if (!hasTimeShifts())
            return super.getDurationUs();

        long effectDuration = 0;
        long totalTimeShiftDuration = 0;
        for(ClipTiming pair: timeShifts) {
            effectDuration += (pair.getDurationUs());
            totalTimeShiftDuration += pair.getTotalDurationUs();
        }
        long unTimeShiftedPartToAdd = super.getDurationUs() - effectDuration;
        return totalTimeShiftDuration + unTimeShiftedPartToAdd;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /**
     * Returns the color (background) pattern for the clip.
     */
    public Background getColorPattern() {
        return colorPattern;
    }
    /**
     * Sets the Region of Interest effect for this media.
     */
    public void createRoi(float maxDimen){
        // Built from getTitle(), which returns filePath, so the file path has to be set first.
        this.roi = RoiEffect.createFromPath(getTitle(), maxDimen);
    }

    /**
     * Sets the ROI effect for this media. The ROI effect is
     * set to a copy of this effect and not the existing effect.
     * Pass null to remove the ROI
     * @param roiEffect The ROI effect.
     */
    public void setRoi(RoiEffect roiEffect) {
        this.roi = roiEffect != null ? roiEffect.copy() : null;
    }

    public final RoiEffect getRoi() {
        return roi;
    }

    /**
     * Maps time coordinates to coordinates of underlying
     * media file if there are any
     * timeshifts/timeremaps on this clip.
     * @param pos The position to map.
     * @return The position mapped to coordinates in original
     * source
     */
    public long mapToSourceTime(long pos) {
        // Without shifts the position passes through unchanged.
        long result = pos;
        if (hasTimeShifts()) {

            long startPosUs = 0;
            long prevEndPosUs = 0;

            long prevStartDurationUs = 0;
            long prevEndDurationUs = 0;

            // startPosUs and prevEndPosUs track the current shift's timeline range, while
            // prevStartDurationUs and prevEndDurationUs track its source range, both measured from
            // the clip in-time. The gap before a shift is added to both sides because it plays at
            // normal speed.
            int i = 0;
            for (ClipTiming timeShift : timeShifts) {

                if (i == 0) {
                    startPosUs = prevEndPosUs + (timeShift.getInTimeUs() - getInTimeUs());
                    prevStartDurationUs = prevEndDurationUs + (timeShift.getInTimeUs() - getInTimeUs());
                } else {
                    startPosUs = prevEndPosUs + (timeShift.getInTimeUs() - timeShifts.get(i-1).getOutTimeUs());
                    prevStartDurationUs = prevEndDurationUs + (timeShift.getInTimeUs() - timeShifts.get(i-1).getOutTimeUs());
                }

                prevEndPosUs = startPosUs + timeShift.getTotalDurationUs();
                prevEndDurationUs = prevStartDurationUs + timeShift.getDurationUs();

                // Outside this shift, a position in the gap before it maps 1:1 back from the
                // shift's source start. A position before the first shift is already in source
                // time, and one past the last shift maps 1:1 forward from its source end; one past
                // a shift that isn't last falls through to the next iteration.
                if (pos < startPosUs || pos > prevEndPosUs) {

                    if (pos < startPosUs && i != 0) {
                        return prevStartDurationUs - (startPosUs - pos);
                    }
                    else if (pos < startPosUs &&i == 0) {
                        return pos;
                    }
                    else if (pos > prevEndPosUs && i == timeShifts.size() -1){
                        // E.g. with clip in-time 0 and one shift over 2–4 s of source playing 6 s
                        // (timeline 2–8 s), position 9 s gives 4 + (9 − 8) = 5 s.
                        return prevEndDurationUs + (pos - prevEndPosUs);
                    }
                } else {

                    long startDuration = prevStartDurationUs;
                    long endDuration = prevEndDurationUs;

                    long seTotalDurInUs = prevEndPosUs - startPosUs;
                    long seDurInUs = endDuration - startDuration;

                    // Multi-play shifts walk each play in turn, moving startPosUs forward one
                    // cycle per play. Only the first play (speed change at start) or the last play
                    // (speed change at end) runs for the effective duration and is scaled back to
                    // source length; the other plays map 1:1.
                    if (timeShift.getPlays() != 1) {
                        for (int j = 0; j < timeShift.getPlays(); j++) {
                            long duration;
                            if ((timeShift.isSpeedChanged() && !timeShift.isSpeedAtLast() && j == 0)
                                    || (timeShift.isSpeedChanged() && timeShift.isSpeedAtLast() && (j + 1) == timeShift.getPlays())) {
                                duration = timeShift.getEffectiveDurationUs();
                            } else {
                                duration = timeShift.getDurationUs();
                            }
                            if (pos >= startPosUs && pos <= (startPosUs + duration)) {
                                if ((timeShift.isSpeedChanged() && !timeShift.isSpeedAtLast() && j == 0)
                                        || (timeShift.isSpeedChanged() && timeShift.isSpeedAtLast() && (j + 1) == timeShift.getPlays())) {
                                    result = (long) (((pos - startPosUs) * 1.0f / timeShift.getEffectiveDurationUs()) * timeShift.getDurationUs());
                                } else {
                                    result = (long) (((pos - startPosUs) * 1.0f));
                                }
                                return prevStartDurationUs + result;
                            }
                            // With replayWithReverse each cycle adds a reversed pass of source
                            // length, mapped backward from the shift's source end. E.g. for a 2–4
                            // s shift with two plays and reverse replay, position 5 s misses the
                            // forward pass at 2–4 s, falls in the cycle 2–6 s and maps to 4 − (5 −
                            // 4) = 3 s.
                            long cycleDuration = timeShift.isReplayWithReverse() ? (duration + timeShift.getDurationUs()) : duration;
                            if (pos >= startPosUs && pos <= (startPosUs + cycleDuration)) {

                                result = (long) (((pos - (startPosUs + (cycleDuration - timeShift.getDurationUs()))) * 1.0f));
                                return prevEndDurationUs - result;
                            }
                            // Without reverse replay or speed change, a 2–4 s shift played twice
                            // puts position 5 s in the second play, giving 2 + (5 − 4) = 3 s.
                            startPosUs += cycleDuration;
                        }
                        // The position lies in none of the plays.
                        return 0;
                    }

                    // A single play scales linearly from timeline length to source length, and a
                    // reversed shift counts back from its source end. E.g. 2 s of source at 2–4 s
                    // playing over 4 s maps position 3 s to 0.5 s, so 2.5 s forward or 3.5 s
                    // reversed.
                    if (timeShift.isReverse())
                        result = (long) (((pos - startPosUs) * 1.0f / seTotalDurInUs) * seDurInUs);
                    else
                        result = (long) (((pos - startPosUs) * 1.0f / seTotalDurInUs) * seDurInUs);
                    return timeShift.isReverse() ? prevEndDurationUs - result : prevStartDurationUs + result;
                }
                i++;
            }
        }

        return result;
    }
    /**
     * Sets the instaFill to the clip.
     * @param instaFill The instaFill that the user has set.
     */
    public void setInstaFill(EffectHolder instaFill) {
        this.instaFill = instaFill;
    }

    /**
     * Returns the instaFill effect for this media
     * clip.
     */
    public EffectHolder getInstaFill() {
        return instaFill;
    }

    /**
     * Gets the in transition for this clip.
     * @return the in transition.
     */
    public ClipEffect getInTransition() {
        return inTransition;
    }

    /**
     * Gets the out transition for this clip.
     * @return the out transition.
     */
    public ClipEffect getOutTransition() {
        return outTransition;
    }

    /**
     * Get time-shifts for this clip.
     */
    public ClipTiming[] getTimeShifts() {
        ClipTiming [] timings = new ClipTiming[timeShifts.size()];
        return timeShifts.toArray(timings);
    }

    /**
     * Is this a default image.
     *
     */
    public boolean isDefaultImage() {
        // Only color-pattern clips can be default images, since isImage requires a color pattern.
        return isImage() && !isUserAdded() && !isSpecialTitleUnit();
    }

    @Override
    public TrackType getType() {
        // A clip whose mime type is neither video/ nor image/, or an image/ clip with a color
        // pattern, reports OTHER.
        if (isVideo()) {
            return TrackType.VIDEO;
        }
        else if (isPhoto()) {
            return TrackType.PICTURE;
        }
        else {
            return TrackType.OTHER;
        }
    }

    @Override
    public String getTitle() {
        return filePath;
    }

    @Override
    public boolean isImage() {
        if (colorPattern != null) {
            if (mimeType != null && mimeType.startsWith("image/"))
                return true;
            else if (mimeType == null)
                return true;
        }
        return false;
    }

    public boolean isPhoto() {
        return mimeType != null && mimeType.startsWith("image/") && colorPattern == null;
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public interface ClipFilter {
        boolean matches(Effect e);
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setInTransition(ClipEffect effect) {
        this.inTransition = effect;
    }

    public void setOutTransition(ClipEffect effect) {
        this.outTransition = effect;
    }

    /**
     * Clears the transitions on this clip.
     */
    public void clearTransitions() {
        setInTransition(null);
        setOutTransition(null);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public String toString() {
        return this.filePath;
    }

    /**
     * Modifies the width.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Modifies the height.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSpecialTitleUnit() {
        return specialTitleUnit;
    }

    public void setSpecialTitleUnit(boolean specialTitleUnit) {
        this.specialTitleUnit = specialTitleUnit;
    }

    public void setSharpness(EffectHolder sharpness) {
        this.sharpness = sharpness;
    }

    public void setSkinSmooth(EffectHolder skinSmooth) {
        this.skinSmooth = skinSmooth;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setHue(EffectHolder hue) {
        this.hue = hue;
    }
  
    /**
     * For n shifts the array has 2n + 2 slots. Index 0 stays 0, indices 2i+1 and 2i+2 hold shift
     * i's timeline start and end, and the last slot holds getDurationUs(). E.g. clip in-time 0, 10
     * s base and one shift over 2–4 s playing 6 s give [0, 2, 8, 14] s; with no shifts the array
     * is [0, duration].
     */
    public final long[] getTimeShiftBoundaries() {
        int numTimeShifts = timeShifts.size();
        long[] timeShiftedDurations = new long[(numTimeShifts + 1) * 2];

        timeShiftedDurations[timeShiftedDurations.length - 1] = getDurationUs();

        long clipInTime = getInTimeUs();
        long originalTotalTime = 0;
        long startAfterTimeShiftTime = 0;
        for (int i = 0; i < numTimeShifts; i++)
        {
            ClipTiming timeShift = timeShifts.get(i);
            // Each start is the previous shift's timeline end plus the unshifted source gap since
            // the previous out-time, or since the clip in-time for the first shift.
            startAfterTimeShiftTime = originalTotalTime + (timeShift.getInTimeUs() - clipInTime);
            timeShiftedDurations[(i * 2) + 1] = startAfterTimeShiftTime;
            timeShiftedDurations[(i * 2) + 2] = startAfterTimeShiftTime + timeShift.getTotalDurationUs();
            originalTotalTime = timeShiftedDurations[(i * 2) + 2];
            clipInTime = timeShift.getOutTimeUs();
        }

        return timeShiftedDurations;
    }

    /**
     * Maps a timeline position to a position that accounts
     * for the time-shifts on this clip.
     * @param destUs The position to map.
     * @return The mapped value.
     */
    public long mapFromTimeline(long destUs) {
        // Takes a position measured in source time from the clip in-time and returns where it
        // plays on the timeline, the opposite direction from mapToSourceTime.
        if (!hasTimeShifts()) return destUs;

        long startAfterTimeShift = 0;
        int thisClipIdx = 0;

        // Finds the first shift whose source out-offset is at or after destUs; thisClipIdx equals
        // the shift count when destUs lies past every shift.
        for (ClipTiming timeShift: timeShifts) {
            if (destUs <= (timeShift.getOutTimeUs() - getInTimeUs())) {
                break;
            }
            thisClipIdx++;
        }

        long timeForPreceedingClips = 0;

        if (thisClipIdx == 0) {
            ClipTiming thisClipTiming = timeShifts.get(0);
            // Before the first shift, source time and timeline still coincide.
            if (destUs < (thisClipTiming.getInTimeUs() - getInTimeUs())) {
                return destUs;
            }

            startAfterTimeShift = timeForPreceedingClips + (thisClipTiming.getInTimeUs() - getInTimeUs());

            startAfterTimeShift = computeTimeShiftSegment(0, destUs, startAfterTimeShift);
        }
        else if (thisClipIdx > 0){
            long pCEndTime = 0;
            long totalTimeShiftsBefore = 0;

            // Sums, up to the shift just before thisClipIdx, its timeline end
            // (totalTimeShiftsBefore) and its source end (pCEndTime), gaps included.
            for (int i = 0; i < thisClipIdx; i++)
            {
                if (i == 0) {
                    totalTimeShiftsBefore += (timeShifts.get(i).getInTimeUs() - getInTimeUs()) + timeShifts.get(i).getTotalDurationUs();
                    pCEndTime = (timeShifts.get(i).getInTimeUs() - getInTimeUs()) + timeShifts.get(i).getDurationUs();
                }
                else {
                    totalTimeShiftsBefore += (timeShifts.get(i).getInTimeUs() - timeShifts.get(i - 1).getOutTimeUs()) + timeShifts.get(i).getTotalDurationUs();
                    pCEndTime += (timeShifts.get(i).getInTimeUs() - timeShifts.get(i - 1).getOutTimeUs()) + timeShifts.get(i).getDurationUs();
                }
            }

            // When a shift exists at thisClipIdx and destUs exceeds its timeline start (previous
            // timeline end plus gap), that shift's scaling applies. Otherwise the position maps
            // 1:1 from the previous shift's end. E.g. one shift over 2–4 s playing 6 s maps destUs
            // 5 s to 8 + (5 − 4) = 9 s.
            if (timeShifts.size() > thisClipIdx && destUs > ((timeShifts.get(thisClipIdx).getInTimeUs() - timeShifts.get(thisClipIdx - 1).getOutTimeUs()) + (totalTimeShiftsBefore))) {
                startAfterTimeShift = (totalTimeShiftsBefore) + (timeShifts.get(thisClipIdx).getInTimeUs() - timeShifts.get(thisClipIdx - 1).getOutTimeUs());

                startAfterTimeShift = computeTimeShiftSegment(thisClipIdx, destUs, startAfterTimeShift);
            }

            else {
                startAfterTimeShift = totalTimeShiftsBefore + (destUs - pCEndTime);
            }
        }


        return startAfterTimeShift;
    }

    /**
     * Adds to startAfterTimeShift, the shift's timeline start, the fraction (destUs − start) /
     * (out − in) scaled by a duration. E.g. start 2 s, destUs 3 s, span 2–4 s and effective
     * duration 4 s give 2 + 0.5 × 4 = 4 s. thisClipIdx must index timeShifts, or get throws
     * IndexOutOfBoundsException.
     */
    public final long computeTimeShiftSegment(int thisClipIdx, long destUs, long startAfterTimeShift) {
        if (timeShifts.get(thisClipIdx).getPlays() == 1) {
            // A reversed single play scales 1 minus that fraction, counting from the far end.
            if (timeShifts.get(thisClipIdx).isReverse()) {
                startAfterTimeShift += (long) ((1.0f - ((destUs - startAfterTimeShift) * 1.0f) / (timeShifts.get(thisClipIdx).getOutTimeUs() - timeShifts.get(thisClipIdx).getInTimeUs())) * timeShifts.get(thisClipIdx).getEffectiveDurationUs());
            } else {
                startAfterTimeShift += (long) (((destUs - startAfterTimeShift) * 1.0f) / (timeShifts.get(thisClipIdx).getOutTimeUs() - timeShifts.get(thisClipIdx).getInTimeUs()) * timeShifts.get(thisClipIdx).getEffectiveDurationUs());
            }
        } else {
            // For multi-play shifts, a destUs equal to the shift's absolute out-time returns
            // destUs minus 40000 µs, ignoring the running start. Otherwise a speed change at the
            // start scales by effective duration and every other case scales by source duration.
            if (destUs == timeShifts.get(thisClipIdx).getOutTimeUs()) {
                startAfterTimeShift = destUs - 40000;
            } else if ((timeShifts.get(thisClipIdx).isSpeedChanged() && !timeShifts.get(thisClipIdx).isSpeedAtLast())) {
                startAfterTimeShift += (long) (((destUs - startAfterTimeShift) * 1.0f) / (timeShifts.get(thisClipIdx).getOutTimeUs() - timeShifts.get(thisClipIdx).getInTimeUs()) * timeShifts.get(thisClipIdx).getEffectiveDurationUs());
            } else {
                startAfterTimeShift += (long) (((destUs - startAfterTimeShift) * 1.0f) / (timeShifts.get(thisClipIdx).getOutTimeUs() - timeShifts.get(thisClipIdx).getInTimeUs()) * timeShifts.get(thisClipIdx).getDurationUs());
            }
        }
        return startAfterTimeShift;
    }

   /**
     * Adds a timeshift for this clip.
     * @param pair The timeshift/remap to add.
     */
    public void addTimeShift(ClipTiming pair) {

        // Rejects a shift whose in/out range sits inside an existing one, exact duplicates
        // included; partial overlaps and ranges that enclose an existing shift pass. The new shift
        // is appended, not sorted, while the mapping methods take list order as source order.
        for (ClipTiming otherPair: timeShifts) {
            if (pair.getInTimeUs() >= otherPair.getInTimeUs() && pair.getOutTimeUs() <= otherPair.getOutTimeUs()) {
                throw new IllegalArgumentException("Illegal TimeShift in/out time. Cannot add");
            }
        }
        timeShifts.add(pair);
    }

    /**
     * Removes a time-shift from this clip at the
     * specified index.
     * @param idx The index of the time-shift to remove.
     */
    public void removeTimeShift(int idx) {
        // An out-of-range index throws IndexOutOfBoundsException from List.remove.
        timeShifts.remove(idx);
    }


    /**
     * Gets whether clip has time shifts.
     */
    public boolean hasTimeShifts() {
        return timeShifts.size() > 0;
    }

    /**
     * Removes all time-shifts from this clip.
     */
    public void clearTimeShifts() {
        this.timeShifts.clear();
    }

    public boolean isInstaFillEnabled() {
        return instaFillEnabled;
    }

    public void setInstaFillEnabled(boolean enabled) {
        this.instaFillEnabled = enabled;
    }

    public String getInstaFillBackgroundPattern() {
        return instaFillBackgroundPattern;
    }

    /**
     * Gets whether user added this clip.
     */
    public boolean isUserAdded() {
        return userAdded;
    }

    /**
     * Sets the instaFill background pattern.
     */
    public void setInstaFillBackgroundPattern(String instaFillBackgroundPattern) {
        this.instaFillBackgroundPattern = instaFillBackgroundPattern;
    }

    /**
     * Sets instaFill background color
     * @param instaFillBackgroundColor The background color.
     */
    public void setInstaFillBackgroundColor(EffectBase instaFillBackgroundColor) {
        this.instaFillBackgroundColor = instaFillBackgroundColor;
    }

    /**
     * Returns instaFill background color
     */
    public EffectBase getInstaFillBackgroundColor() {
        return instaFillBackgroundColor;
    }

    /**
     * With shifts, the transition needs more than half its length of room from
     * getTransitionOffset. Without shifts the clip must last at least half the transition, and at
     * least the full transition when that side already holds one. E.g. a 1 s clip takes a 1.5 s
     * out transition only if no out transition is set.
     */
    public boolean canFitTransition(ClipEffect transition, boolean isOutTransition) {
        long transDurationUs = transition.getDurationUs();
        if (hasTimeShifts()) {
            long offset = getTransitionOffset(isOutTransition);
            if (offset <= (transDurationUs/2)) {
                return false;
            }
        } else {
            long dur = getDurationUs();
            if ( dur < transDurationUs/2 )
                return false;

            ClipEffect effectAtSameTime = isOutTransition ? getOutTransition() : getInTransition();
            if (dur < transDurationUs && effectAtSameTime != null)
                return false;
        }

        return true;
    }

    /**
     * With shifts, the out side gets the timeline length before the first shift (the first shift's
     * end if it starts at 0). The in side gets the length after the last shift (the last shift's
     * own length if it ends the clip). E.g. boundaries [0, 2, 8, 14] s give 2 s for out and 6 s
     * for in; without shifts it is the duration minus half the same-side transition, e.g. 10 s − 1
     * s/2 = 9.5 s.
     */
    public long getTransitionOffset(boolean isOutTransition) {
        if (hasTimeShifts()) {
            long offset = 0;
            long[] timeShiftedDurations = getTimeShiftBoundaries();
            int size = timeShiftedDurations.length;
            offset = (timeShiftedDurations[1] == 0) ? timeShiftedDurations[2] : timeShiftedDurations[1];
            long fadeOutStart = (timeShiftedDurations[size - 1] == timeShiftedDurations[size - 2]) ? (timeShiftedDurations[size - 2] - timeShiftedDurations[size - 3]) : (timeShiftedDurations[size - 1] - timeShiftedDurations[size - 2]);

            return isOutTransition ? offset : fadeOutStart;
        } else {
            ClipEffect transition = isOutTransition ? getOutTransition() : getInTransition();
            long transitionDuration = (transition != null) ? transition.getDurationUs() : 0;
            return getDurationUs() - transitionDuration / 2;
        }
    }
}
