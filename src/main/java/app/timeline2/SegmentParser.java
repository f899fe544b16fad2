/*
 * Splits a media stream's timeline into consecutive time slices, cutting at every start and end of
 * cuts, transitions, picture-in-picture animation effects and group global effects. For each slice
 * it builds an ordered list of render items: cut items, mask texture and insta-fill background
 * cuts, transitions over cut items, layer-effect wrappers, blending items that pair an earlier
 * group's result with the current group's, and global-effect wrappers. Within a slice, groups are
 * walked in order. The last cut, transition, effect or blending item built for a group becomes its
 * representation, which the next group's blending or global effects wrap. parseAllStreams finds
 * one common end time for all streams and parses each stream against it. After all slices of a
 * stream exist, assignCutBackgrounds links each video or audio cut to a matching cut from the
 * slice before it through setNext.
 */
package app.timeline2;

import android.util.Log;

import app.effect.loader.EffectManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Has only static members and no mutable fields, so all state it reads or changes lives on the
 * cut, effect, group and segment objects passed in.
 */
public class SegmentParser {
    /**
     * Log tag used for the duplicate virtual cut error in getAllVirtualCuts.
     */
    public static final String TAG = "d.c.b.k.c0";
    /**
     * Both logging helpers have empty bodies, so every message is discarded, but their arguments
     * are still evaluated at each call, including the string concatenations in the add helpers.
     */
    public static void logDebug(String format, Object... args) {}
    public static void logTrace(String format, Object... args) {}

    /**
     * Builds a VirtualCut that stands in for cut over timelineStart..timelineEnd and shows the
     * single media frame at frameTimeUs. parseSegments uses it when a transition covers a slice in
     * which the real cut has no timeline presence. The source cut is linked both ways: setPrevious
     * points the virtual cut back to it and addChild registers the virtual cut on it.
     */
    public static Cut createVirtualCut(Cut cut, long frameTimeUs, long timelineStart, long timelineEnd) {
        logTrace("createVirtualCut: %d - %d, frameTimeUs %d, cut %s", timelineStart, timelineEnd, frameTimeUs, cut);
        VirtualCut virtualCut = new VirtualCut();
        virtualCut.setMedia(cut.getMedia());
        virtualCut.setTimelineStart(timelineStart);
        virtualCut.setTimelineEnd(timelineEnd);
        virtualCut.setFrameTime(frameTimeUs);
        virtualCut.setMediaStart(cut.getMediaStart());
        virtualCut.setMediaEnd(cut.getMediaEnd());
        virtualCut.setEaseIn(cut.isEaseIn());
        virtualCut.setEaseOut(cut.isEaseOut());
        // assignCutBackgrounds relies on this back link to reach the real cut through getPrevious
        // when virtual cuts are not linked on their own.
        virtualCut.setPrevious(cut);
        virtualCut.setFrozen(cut.isFrozen());
        virtualCut.setKenBurnsOption(cut.getKenBurnsOption());
        virtualCut.setLocked(cut.isLocked());
        virtualCut.setRotation(cut.getRotation());

        // The stabilizer is initialised fresh on the virtual cut, and only when the source is
        // stabilized; no stabilizer state is carried over.
        if (cut.isStabilized()) {
            virtualCut.initStabilizer();
        }

        // A ROI pan is collapsed to a still rectangle when the frozen frame is an end frame of the
        // media range. For example, frameTimeUs equal to mediaStart gives RoiEffect(begin, begin),
        // so the frame does not move. Any other frame time keeps the source's RoiEffect object
        // itself.
        Cut.RoiEffect roiEffect = cut.getRoiEffect();
        if (roiEffect != null) {
            if (frameTimeUs == cut.getMediaStart()) {
                roiEffect = new Cut.RoiEffect(roiEffect.getBegin(), roiEffect.getBegin());
            } else if (frameTimeUs == cut.getMediaEnd()) {
                roiEffect = new Cut.RoiEffect(roiEffect.getEnd(), roiEffect.getEnd());
            }
        }
        virtualCut.setRoiEffect(roiEffect);

        virtualCut.setInstaFill(cut.isInstaFill());
        virtualCut.setInstaFillBackground(cut.getInstaFillBackground());

        // The virtual cut receives the result of copy() rather than the source's instance, and
        // only when the source has a glfx effect.
        if (cut.getGlfxEffect() != null) {
            virtualCut.setGlfxEffect(cut.getGlfxEffect().copy());
        }

        cut.addChild(virtualCut);

        // Each clip effect is rebuilt as a new Effect with only a copied definition and the slice
        // times, so it spans exactly timelineStart..timelineEnd. A clip effect without a
        // definition yields an Effect with no definition. A source with a null effect list leaves
        // the virtual cut's effects unset.
        if (cut.getEffects() != null) {
            List<Effect> effects = new ArrayList<Effect>();
            for (Effect effect : cut.getEffects()) {
                Effect newEffect = new Effect();
                if (effect.getEffectDef() != null) {
                    newEffect.setEffectDef(effect.getEffectDef().copy());
                }
                newEffect.setStartTime(timelineStart);
                newEffect.setEndTime(timelineEnd);
                effects.add(newEffect);
            }
            virtualCut.setEffects(effects);
        }

        return virtualCut;
    }

    /**
     * Collects the distinct virtual cuts referenced by cut items across all slices, in slice order
     * then item order.
     */
    public static List<VirtualCut> getAllVirtualCuts(List<Segment2> segmentList) {
        List<VirtualCut> virtualCuts = new ArrayList<VirtualCut>();

        for (Segment2 segment2 : segmentList) {
            for (Segment segment : segment2.getSegments()) {
                if (segment instanceof SegmentCut) {
                    SegmentCut segmentCut = (SegmentCut) segment;
                    if (segmentCut.getCut() instanceof VirtualCut) {
                        VirtualCut virtualCut = (VirtualCut) segmentCut.getCut();
                        // The membership check uses equals, so a virtual cut seen again in a later
                        // slice is logged as an error and kept only once.
                        if (virtualCuts.contains(virtualCut)) {
                            Log.e(TAG, "getAllCutVirtual: it exists duplicate CutVirtual.. " + virtualCut);
                        } else {
                            virtualCuts.add(virtualCut);
                        }
                    }
                }
            }
        }

        return virtualCuts;
    }

    /**
     * Collects every distinct cut behind a cut item, including virtual, background and mask
     * texture cuts. Null cuts are skipped, and the first occurrence order is kept using equals.
     */
    public static List<Cut> getAllCuts(List<Segment2> segmentList) {
        List<Cut> cuts = new ArrayList<Cut>();

        for (Segment2 segment2 : segmentList) {
            for (Segment segment : segment2.getSegments()) {
                if (segment instanceof SegmentCut) {
                    SegmentCut segmentCut = (SegmentCut) segment;
                    Cut cut = segmentCut.getCut();
                    if (cut == null)
                        continue;

                    if (!cuts.contains(cut)) {
                        cuts.add(cut);
                    }
                }
            }
        }

        return cuts;
    }

    /**
     * Two cuts can be linked only if both are video with the same path, compared ignoring case,
     * and the same Ken Burns dirty state, or if both are audio with the same path. For example,
     * "a.MP4" and "A.mp4" video cuts that are both clean link, but one dirty and one clean do not.
     * Mixed video and audio, any other media type, or a null first media returns false.
     */
    public static boolean canLinkCuts(Cut cut1, Cut cut2) {
        Media media1 = cut1.getMedia();
        Media media2 = cut2.getMedia();
        if (media1 instanceof VideoMedia) {
            if (!(media2 instanceof VideoMedia)) {
                return false;
            }

            return media1.getPath().equalsIgnoreCase(media2.getPath()) &&
                    cut1.getKenBurns().isDirty() == cut2.getKenBurns().isDirty();
        }

        if (media1 instanceof AudioMedia) {
            if (!(media2 instanceof AudioMedia)) {
                return false;
            }

            return media1.getPath().equalsIgnoreCase(media2.getPath());
        }

        return false;
    }

    /**
     * Scans the items of segment2, normally the preceding slice, in order and returns the first
     * cut that qualifies as cut's predecessor. It skips non-cut items, virtual cuts and unlinkable
     * media. Returns null for a null slice or when nothing matches.
     */
    public static Cut findPreviousCut(Segment2 segment2, Cut cut) {
        if (segment2 == null) {
            return null;
        }

        for (Segment segment : segment2.getSegments()) {
            if (!(segment instanceof SegmentCut)) {
                continue;
            }

            Cut prevCut = ((SegmentCut) segment).getCut();
            if (prevCut instanceof VirtualCut) {
                continue;
            }

            // A cut that spans both slices appears in each of them; comparing by identity keeps it
            // from being chosen as its own predecessor.
            if (prevCut == cut) {
                continue;
            }

            if (!canLinkCuts(cut, prevCut)) {
                continue;
            }

            // The candidate only counts as previous when the current cut starts at or after its end;
            // an already linked cut of the candidate is preferred over the candidate itself
            if (cut.getTimelineStart() >= prevCut.getTimelineEnd()) {
                Cut prevPrevCut = prevCut.getNext();
                return prevPrevCut != null ? prevPrevCut : prevCut;
            }
        }

        return null;
    }

    /**
     * Creates a CutBackground showing a solid colour pattern over the given span, returned as a
     * plain Cut. The media range starts at 0 and lasts the span's length: for example, start 2000
     * and end 5000 give mediaStart 0 and mediaEnd 3000.
     */
    public static Cut createBackgroundColor(int color, long timelineStart, long timelineEnd) {
        logTrace("createBackgroundColor: %d - %d, color 0x%08X", timelineStart, timelineEnd, color);
        ColorPatternMedia colorPatternMedia = new ColorPatternMedia();
        ColorPattern colorPattern = new ColorPattern();
        colorPattern.setSolidColor(color);
        colorPatternMedia.setColorPattern(colorPattern);

        Cut cut = new CutBackground();
        cut.setMediaStart(0);
        cut.setMediaEnd(timelineEnd - timelineStart);
        cut.setMedia(colorPatternMedia);
        cut.setTimelineStart(timelineStart);
        cut.setTimelineEnd(timelineEnd);

        return cut;
    }

    /**
     * Same layout as createBackgroundColor, but with the caller's media: a media range of 0..(end
     * - start) and the given timeline span.
     */
    public static CutBackground createBackgroundCut(Media media, long timelineStart, long timelineEnd) {
        logTrace("createBackgroundCut: %d - %d, %s", timelineStart, timelineEnd, media);
        CutBackground backgroundCut = new CutBackground();
        backgroundCut.setMediaStart(0);
        backgroundCut.setMediaEnd(timelineEnd - timelineStart);
        backgroundCut.setMedia(media);
        backgroundCut.setTimelineStart(timelineStart);
        backgroundCut.setTimelineEnd(timelineEnd);
        return backgroundCut;
    }

    /**
     * Same layout as createBackgroundCut, but produces the CutMaskTexture type that the mask
     * helpers below cache on their effects.
     */
    public static CutMaskTexture createMaskTextureCut(Media media, long timelineStart, long timelineEnd) {
        logTrace("createMaskTextureCut: %d - %d, %s", timelineStart, timelineEnd, media);
        CutMaskTexture maskTextureCut = new CutMaskTexture();
        maskTextureCut.setMediaStart(0);
        maskTextureCut.setMediaEnd(timelineEnd - timelineStart);
        maskTextureCut.setMedia(media);
        maskTextureCut.setTimelineStart(timelineStart);
        maskTextureCut.setTimelineEnd(timelineEnd);
        return maskTextureCut;
    }

    /**
     * Treats both ranges as half-open, so ranges that only touch do not overlap. [0,10) and
     * [10,20) give 10 < 20 true and 10 > 10 false, so the result is false. A zero-length range
     * [5,5) inside [0,10) still counts as overlapping.
     */
    public static boolean overlaps(long startA, long endA, long startB, long endB) {
        return startA < endB && endA > startB;
    }

    /**
     * Returns the insta-fill background cached on cut, or creates one and stores it on cut. The
     * created background spans the cut's whole timeline range, not the current slice, and is
     * reused as is by every later slice and call, keeping the times it got when created.
     */
    public static CutBackground getOrCreateInstaFillCut(Cut cut) {
        CutBackground instaFillBackgroundCut = cut.getBackground();
        if (instaFillBackgroundCut == null) {
            instaFillBackgroundCut = createBackgroundCut(cut.getInstaFillBackground(), cut.getTimelineStart(), cut.getTimelineEnd());
            cut.setBackground(instaFillBackgroundCut);
            logDebug("parseAndAddInstaFillBackground(), create instaFillBackgroundCut %s, for cut %s", instaFillBackgroundCut, cut);

        } else {
            logDebug("parseAndAddInstaFillBackground(), reuse instaFillBackgroundCut %s, for cut %s", instaFillBackgroundCut, cut);
        }
        return instaFillBackgroundCut;
    }

    /**
     * Returns the mask texture cut cached on the mask effect, or creates one from the effect's
     * mask media and times and attaches the effect definition. It then stores the cut back on the
     * effect, so every slice the effect overlaps shares one object.
     */
    public static CutMaskTexture getOrCreateMaskTextureCut(EffectMask maskEffect) {
        CutMaskTexture cutMaskTexture = maskEffect.getMaskShape();
        if (cutMaskTexture == null) {
            cutMaskTexture = createMaskTextureCut(maskEffect.getMaskMedia(), maskEffect.getStartTime(), maskEffect.getEndTime());
            cutMaskTexture.setMaskEffect(maskEffect.getEffectDef());
            maskEffect.setMaskShape(cutMaskTexture);
            logDebug("parseAndAddMaskTexture(), create maskTextureCut %s, for effect %s", cutMaskTexture, maskEffect);
        } else {
            logDebug("parseAndAddMaskTexture(), reuse maskTextureCut %s, for maskFx %s", cutMaskTexture, maskEffect);
        }
        return cutMaskTexture;
    }

    /**
     * Walks each slice with the one before it and links unlinked video and audio cuts to a
     * predecessor through setNext. Links persist on the cut objects, so the first link a cut
     * receives is kept. Needs at least one slice, because get(0) throws on an empty list.
     */
    public static void assignCutBackgrounds(List<Segment2> segmentList, boolean virtualCutLink) {
        int segmentNum = segmentList.size();
        Segment2 previousSegment = segmentList.get(0);
        // Occupied holds the real cuts present in the current slice, which are still on screen and
        // cannot serve as another cut's predecessor. Assigned holds the predecessors already taken
        // in this slice, so no predecessor is given to two cuts.
        Set<Cut> curOccupiedSet = new HashSet<Cut>();
        Set<Cut> curAssignedSet = new HashSet<Cut>();

        for (int i = 1; i < segmentNum; ++i) {
            Segment2 currSegment = segmentList.get(i);

            // Both sets are per slice and are cleared before each slice is processed.
            curOccupiedSet.clear();
            curAssignedSet.clear();

            // Mark all cuts in this segment as occupied
            for (Segment segment : currSegment.getSegments()) {
                if (!(segment instanceof SegmentCut)) {
                    continue;
                }

                Cut cut = ((SegmentCut) segment).getCut();
                Media media = cut.getMedia();
                if (!(media instanceof VideoMedia || media instanceof AudioMedia)) {
                    continue;
                }

                // When virtualCutLink is false, a virtual cut stands in for its real source cut,
                // which counts as occupied. When it is true, virtual cuts are ignored by both
                // passes.
                if (!(cut instanceof VirtualCut)) {
                    curOccupiedSet.add(cut);
                } else if (!virtualCutLink) {
                    Cut realCut = cut.getPrevious();
                    curOccupiedSet.add(realCut);
                }
            }

            for (Segment segment : currSegment.getSegments()) {
                if (!(segment instanceof SegmentCut)) {
                    continue;
                }

                Cut cut = ((SegmentCut) segment).getCut();
                Media media = cut.getMedia();
                if (!(media instanceof VideoMedia || media instanceof AudioMedia)) {
                    continue;
                }

                if (!(cut instanceof VirtualCut)) {
                    // A cut already linked, for example in an earlier slice it also spans, keeps
                    // that link.
                    if (cut.getNext() != null) {
                        continue;
                    }

                    // Worked case: slice 0..5000 holds video cut A of x.mp4 ending at 5000, and
                    // slice 5000..8000 holds cut B of x.mp4 starting at 5000. B's start 5000 >=
                    // A's end 5000 and A has no next, so findPreviousCut returns A. A is neither
                    // occupied nor assigned, so B.setNext(A) runs.
                    Cut prevCut = findPreviousCut(previousSegment, cut);
                    if (prevCut == null) {
                        continue;
                    }

                    if (curOccupiedSet.contains(prevCut) ||
                            curAssignedSet.contains(prevCut)) {
                        continue;
                    }

                    // Put this pair to the set
                    cut.setNext(prevCut);
                    curAssignedSet.add(prevCut);
                } else if (!virtualCutLink) {
                    // Same linking as above, but applied to the real cut behind the virtual one,
                    // so a frozen transition frame links its source cut.
                    Cut realCut = cut.getPrevious();
                    if (realCut.getNext() != null) {
                        continue;
                    }

                    Cut prevCut = findPreviousCut(previousSegment, realCut);
                    if (prevCut == null) {
                        continue;
                    }

                    if (curOccupiedSet.contains(prevCut) ||
                            curAssignedSet.contains(prevCut)) {
                        continue;
                    }

                    // Put this pair to the set
                    realCut.setNext(prevCut);
                    curAssignedSet.add(prevCut);
                }
            }

            previousSegment = currSegment;
        }
    }

    /**
     * Appends a layer-effect item wrapping subList and returns it, so callers can make it the
     * group's representation.
     */
    public static SegmentLayerEffect addLayerEffectItem(
            List<Segment> segmentList, long timelineStart, long timelineEnd,
            Effect effect, List<Segment> subList) {
        SegmentLayerEffect item = new SegmentLayerEffect(effect, subList);
        segmentList.add(item);
        logTrace("addLayerEffectToSegmentItemList: " + item);
        return item;
    }

    /**
     * Appends a blending item over the two given items. A null effect marks a plain pairing that
     * enableFormerBlending can later turn into an active blend.
     */
    public static SegmentBlending addBlendingItem(
            List<Segment> segmentList, long timelineStart, long timelineEnd,
            Effect effect, List<Segment> subList) {
        SegmentBlending item = new SegmentBlending(effect, timelineStart, timelineEnd, subList);
        segmentList.add(item);
        logTrace("addToSegmentItemList: " + item);
        return item;
    }

    /**
     * Appends a new cut item for cut; titleMask carries an overlapping picture-in-picture
     * animation effect, or is null when there is none.
     */
    public static SegmentCut addCutItem(
            List<Segment> segmentList, long timelineStart, long timelineEnd,
            Cut cut, List<Effect> titleMask) {
        SegmentCut item = new SegmentCut(cut, timelineStart, timelineEnd, titleMask);
        segmentList.add(item);
        logTrace("addToSegmentItemList: " + item);
        return item;
    }

    /**
     * Appends an already-built cut item, so the same object can also sit in a transition's item
     * list.
     */
    public static void addCutItemToList(
            List<Segment> segmentList, long timelineStart, long timelineEnd,
            SegmentCut item) {
        segmentList.add(item);
        logTrace("addToSegmentItemList: " + item);
    }

    /**
     * Appends a transition item whose sub-items are the cut items of the transition's cuts in this
     * slice.
     */
    public static SegmentTransition addTransitionItem(
            List<Segment> segmentList, long timelineStart, long timelineEnd,
            Transition transition, List<Segment> items) {
        SegmentTransition item = new SegmentTransition(transition, items);
        segmentList.add(item);
        logTrace("addToSegmentItemList: " + item);
        return item;
    }

    /**
     * Adds both timeline edges of the cut as slice boundaries; the sorted set drops repeats. The
     * trace text is built before the call, so the cut's media must be non-null.
     */
    public static void addCutTimes(SortedSet<Long> cutTimes, Cut cut) {
        logTrace("addTime: " + cut.getMedia().getClass().getSimpleName() + " " + cut.getTimelineStart());
        cutTimes.add(cut.getTimelineStart());

        logTrace("addTime: " + cut.getMedia().getClass().getSimpleName() + " " + cut.getTimelineEnd());
        cutTimes.add(cut.getTimelineEnd());
    }

    /**
     * An effect without a definition adds no boundaries and never splits a slice. The contains
     * checks only gate the trace message, because add already ignores repeats.
     */
    public static void addEffectTimes(SortedSet<Long> effectTimes, Effect effect) {
        if (effect.getEffectDef() == null) {
            return;
        }

        if (!effectTimes.contains(effect.getStartTime())) {
            logTrace("addTime: " + effect.getStartTime() + " " + effect.getEffectDef().getName());
            effectTimes.add(effect.getStartTime());
        }

        if (!effectTimes.contains(effect.getEndTime())) {
            logTrace("addTime: " + effect.getEndTime() + " " + effect.getEffectDef().getName());
            effectTimes.add(effect.getEndTime());
        }
    }

    /**
     * Same as addEffectTimes, but for transitions: a transition without an effect adds no
     * boundaries.
     */
    public static void addTransitionTimes(SortedSet<Long> transitionTimes, Transition transition) {
        if (transition.getEffect() == null) {
            return;
        }

        if (!transitionTimes.contains(transition.getStartTime())) {
            logTrace("addTime: " + transition.getStartTime() + " " + transition.getEffect().getName());
            transitionTimes.add(transition.getStartTime());
        }

        if (!transitionTimes.contains(transition.getEndTime())) {
            logTrace("addTime: " + transition.getEndTime() + " " + transition.getEffect().getName());
            transitionTimes.add(transition.getEndTime());
        }
    }

    /**
     * Creates the cut list for the effect on first use, then adds the cut once, using equals on
     * the list. The caller passes an IdentityHashMap, so effects are keyed by identity.
     */
    public static void addCutToEffectMap(Map<Effect, List<Cut>> map, Effect effect, Cut cut) {
        List<Cut> cutList = map.get(effect);
        if (cutList == null) {
            cutList = new ArrayList<Cut>();
            map.put(effect, cutList);
        }

        if (!cutList.contains(cut)) {
            cutList.add(cut);
        }
    }

    /**
     * Same lazy list and de-duplication as addCutToEffectMap, but it maps each layer effect to the
     * transitions it overlaps in the slice.
     */
    public static void addTransitionToMap(Map<Effect, List<Transition>> map, Effect effect, Transition transition) {
        List<Transition> transitionList = map.get(effect);
        if (transitionList == null) {
            transitionList = new ArrayList<Transition>();
            map.put(effect, transitionList);
        }

        if (!transitionList.contains(transition)) {
            transitionList.add(transition);
        }
    }

    /**
     * Returns the largest end time among the stream's non-null cuts on both tracks and its group
     * global effects; transitions, layer effects and animation effects are not consulted. It
     * starts at 0, so a null stream, an empty stream or only negative ends give 0.
     */
    public static long getMaxEndTime(MediaStream mediaStream) {

        long maxEnd = 0;

        if (mediaStream == null) {
            return 0;
        }

        for (Group group : mediaStream.getGroups()) {
            if (group == null) {
                continue;
            }

            Layer layer = group.getLayer();
            if (layer != null) {
                if (layer.getTrack1() != null) {
                    for (Cut cut : layer.getTrack1().getCuts()) {
                        if (cut == null) {
                            continue;
                        }

                        maxEnd = Math.max(maxEnd, cut.getTimelineEnd());
                    }
                }

                if (layer.getTrack2() != null) {
                    for (Cut cut : layer.getTrack2().getCuts()) {
                        if (cut == null) {
                            continue;
                        }

                        maxEnd = Math.max(maxEnd, cut.getTimelineEnd());
                    }
                }
            }

            if (group.getGlobalEffects() != null) {
                for (Effect effect : group.getGlobalEffects()) {
                    if (effect == null) {
                        continue;
                    }
                    maxEnd = Math.max(maxEnd, effect.getEndTime());
                }
            }
        }

        return maxEnd;
    }

    /**
     * Builds the slice list for one stream between 0 and totalMs, then links cuts across adjacent
     * slices. A null stream yields one empty slice covering 0..totalMs.
     */
    public static List<Segment2> parseSegments(MediaStream mediaStream, long totalMs, boolean virtualCutLink) {
        logDebug("parse(), mediaStream %s, endTime %d", mediaStream, totalMs);
        List<Segment2> segmentList = new ArrayList<Segment2>();

        if (mediaStream == null) {
            Segment2 fakeSegment = new Segment2(0, totalMs);
            segmentList.add(fakeSegment);
            return segmentList;
        }

        // The sorted set gives ascending, unique boundaries with 0 and totalMs always present. For
        // example, one cut at 1000..4000 and totalMs 6000 give {0, 1000, 4000, 6000}, which makes
        // slices 0..1000, 1000..4000 and 4000..6000.
        SortedSet<Long> allTimes = new TreeSet<Long>();
        allTimes.add((long) 0);
        allTimes.add(totalMs);
        for (Group group : mediaStream.getGroups()) {
            if (group == null) {
                continue;
            }

            Layer layer = group.getLayer();
            if (layer != null) {
                Track[] tracks = new Track[]{layer.getTrack1(), layer.getTrack2()};
                for (Track track : tracks) {
                    if (track == null) {
                        continue;
                    }

                    for (Cut cut : track.getCuts()) {
                        if (cut == null) {
                            continue;
                        }

                        addCutTimes(allTimes, cut);

                        if (cut instanceof PipCut) {
                            Effect animationEffect = ((PipCut) cut).getAnimationEffect();
                            if (animationEffect != null) {
                                addEffectTimes(allTimes, animationEffect);
                            }
                        }
                    }
                }

                if (layer.getTransitions() != null) {
                    for (Transition transition : layer.getTransitions()) {
                        if (transition == null) {
                            continue;
                        }
                        addTransitionTimes(allTimes, transition);
                    }
                }
            }

            if (group.getGlobalEffects() != null) {
                for (Effect effect : group.getGlobalEffects()) {
                    if (effect == null) {
                        continue;
                    }
                    addEffectTimes(allTimes, effect);
                }
            }
        }

        // -1 marks that no slice start is taken yet; the first boundary becomes the start and each
        // later one closes a slice.
        long segStart = -1;
        for (long segEnd : allTimes) {
            if (segStart == -1) {
                segStart = segEnd;
                continue;
            }

            Segment2 segment2 = new Segment2(segStart, segEnd);
            segmentList.add(segment2);

            List<Segment> segments = segment2.getSegments();

            // prevRepresentation holds the representation of the latest earlier group in this
            // slice that produced one, and it resets for each slice.
            Segment prevRepresentation = null;
            Segment currRepresentation = null;
            Group prevGroup = null;
            Map<Group, Segment> groupRepresentationMap = new IdentityHashMap<Group, Segment>();
            logDebug("parse(), new segment from (%d ~ %d)", segStart, segEnd);
            for (Group group : mediaStream.getGroups()) {
                if (group == null) {
                    continue;
                }

                logDebug("parse group %s", group);

                // A group begins with no representation, so one that has nothing in this slice
                // leaves the previous group's representation as the one still in effect.
                currRepresentation = null;

                // Rebuilt for every group in every slice. Identity keys keep two equal but
                // distinct effects apart.
                Map<Effect, List<Cut>> layerEffectCutMap = new IdentityHashMap<Effect, List<Cut>>();
                Map<Effect, List<Transition>> layerEffectTransitionMap = new IdentityHashMap<Effect, List<Transition>>();

                Layer layer = group.getLayer();
                if (layer != null) {
                    Track[] tracks = new Track[]{layer.getTrack1(), layer.getTrack2()};
                    for (Track track : tracks) {
                        if (track == null) {
                            continue;
                        }

                        for (Cut cut : track.getCuts()) {
                            if (cut == null) {
                                continue;
                            }

                            if (overlaps(segStart, segEnd, cut.getTimelineStart(), cut.getTimelineEnd()) == false) {
                                continue;
                            }

                            logDebug("parse cut %s", cut);

                            // The insta-fill background is appended ahead of the cut's own item,
                            // so it sits earlier in the slice list.
                            if (cut.getInstaFillBackground() != null) {
                                CutBackground instaFillCutBackground = SegmentParser.getOrCreateInstaFillCut(cut);
                                addCutItem(segments, segStart, segEnd, instaFillCutBackground, null);
                            }

                            // An animation effect that overlaps this slice is passed to the cut
                            // item as its mask list. If it is a mask effect with media, its
                            // texture cut is also appended first.
                            List<Effect> titleMasks = null;
                            if ((cut instanceof PipCut) == true) {
                                Effect effect = ((PipCut) cut).getAnimationEffect();
                                if (effect != null && overlaps(segStart, segEnd, effect.getStartTime(), effect.getEndTime())) {
                                    if (effect instanceof EffectMask) {
                                        EffectMask maskEffect = (EffectMask) effect;
                                        if (maskEffect.getMaskMedia() != null) {
                                            CutMaskTexture cutMaskTexture = getOrCreateMaskTextureCut(maskEffect);
                                            addCutItem(segments, segStart, segEnd, cutMaskTexture, null);
                                        }
                                    }
                                    titleMasks = new ArrayList<Effect>();
                                    titleMasks.add(effect);
                                }
                            }

                            if ((cut instanceof TitleCut) == true) {
                                TitleCut titleCut = (TitleCut) cut;
                                EffectMask maskEffect = titleCut.getMask();

                                // The cast requires a title cut's media to be a MediaTitle;
                                // anything else throws ClassCastException.
                                MediaTitle mediaTitle = (MediaTitle) titleCut.getMedia();
                                // A title cut's own mask is only used when its title data has no
                                // effect of its own (as RenderObjectCompiler does).
                                boolean canUseMask = mediaTitle.getTitleData().getEffectName() == null ? true : false;

                                if (maskEffect != null && canUseMask &&
                                        overlaps(segStart, segEnd, maskEffect.getStartTime(), maskEffect.getEndTime()) == true) {
                                    if (maskEffect.getMaskMedia() != null) {
                                        CutMaskTexture cutMaskTexture = getOrCreateMaskTextureCut(maskEffect);
                                        addCutItem(segments, segStart, segEnd, cutMaskTexture, null);
                                    }
                                }
                            }

                            // The cut's own mask effects that overlap the slice add their shared
                            // texture cuts before the cut item.
                            List<Effect> clipEffects = cut.getEffects();
                            if (clipEffects != null) {
                                for (Effect effect : clipEffects) {
                                    if ((effect instanceof EffectMask) == false) {
                                        continue;
                                    }

                                    if (overlaps(segStart, segEnd, effect.getStartTime(), effect.getEndTime()) == true) {
                                        EffectMask maskEffect = (EffectMask) effect;
                                        if (maskEffect.getMaskMedia() != null) {
                                            CutMaskTexture cutMaskTexture = getOrCreateMaskTextureCut(maskEffect);
                                            addCutItem(segments, segStart, segEnd, cutMaskTexture, null);
                                        }
                                    }
                                }
                            }

                            // Records which cuts each overlapping layer effect covers in this
                            // slice, so the layer-effect pass below can wrap their items.
                            if (layer.getEffects() != null) {
                                for (Effect layerEffect : layer.getEffects()) {
                                    if (layerEffect == null) {
                                        continue;
                                    }

                                    if (overlaps(segStart, segEnd, layerEffect.getStartTime(), layerEffect.getEndTime()) == true) {
                                        addCutToEffectMap(layerEffectCutMap, layerEffect, cut);
                                    }
                                }
                            }

                            // Each cut item replaces the representation, so the group's
                            // representation ends up as the last overlapping cut in track order.
                            currRepresentation = addCutItem(segments, segStart, segEnd, cut, titleMasks);
                        }
                    }

                    if (layer.getTransitions() != null) {
                        for (Transition transition : layer.getTransitions()) {
                            if (transition == null) {
                                continue;
                            }

                            if (overlaps(segStart, segEnd, transition.getStartTime(), transition.getEndTime()) == false) {
                                continue;
                            }

                            List<Segment> items = new ArrayList<Segment>();

                            // For each cut in the transition, first gather every item in this
                            // slice that already shows it.
                            for (Cut cut : transition.getCuts()) {
                                if (cut == null) {
                                    continue;
                                }

                                for (Segment segment : segments) {
                                    if (segment == null) {
                                        continue;
                                    }

                                    if ((segment instanceof SegmentCut) == true) {
                                        SegmentCut segmentCut = (SegmentCut) segment;
                                        if (segmentCut.getCut() == cut) {
                                            items.add(segment);
                                        }
                                    }
                                }

                                boolean cutExist = false;
                                for (Segment segment : segments) {
                                    if ((segment instanceof SegmentCut) == true) {
                                        SegmentCut segmentCut = (SegmentCut) segment;
                                        if (segmentCut.getCut() == cut) {
                                            cutExist = true;
                                            break;
                                        }
                                    }
                                }

                                // The cut has no item here, because the transition reaches past
                                // the cut's own timeline range, so a virtual cut freezes one
                                // frame. For a transition at 4000..6000 the midpoint is 5000:
                                // slice 4000..5000 takes mediaStart, and slice 5000..6000 fails
                                // 5000 < 5000 and takes mediaEnd.
                                if (cutExist == false) {
                                    boolean isFirstPart = (segStart < (transition.getStartTime() + transition.getEndTime()) / 2);
                                    long frameTimeUs = isFirstPart ? cut.getMediaStart() : cut.getMediaEnd();
                                    Cut virtualCut = createVirtualCut(cut, frameTimeUs, segStart, segEnd);

                                    // The virtual cut copied the insta-fill background from its
                                    // source, so the shared background cut is appended ahead of
                                    // it, as for real cuts.
                                    if (virtualCut.getInstaFillBackground() != null) {
                                        CutBackground instaFillCutBackground = SegmentParser.getOrCreateInstaFillCut(virtualCut);
                                        addCutItem(segments, segStart, segEnd, instaFillCutBackground, null);
                                    }

                                    SegmentCut segmentCut = new SegmentCut(virtualCut, segStart, segEnd, null);
                                    items.add(segmentCut);
                                    addCutItemToList(segments, segStart, segEnd, segmentCut);
                                }
                            }

                            // Unless the slice starts where the transition starts, a separate
                            // Transition with copied effect and cut list is used, so
                            // applyPercentage does not change the original. In the first slice of
                            // a transition the original object itself is changed.
                            Transition actualTransition = transition;

                            if (transition.getStartTime() != segStart) {
                                actualTransition = new Transition();
                                actualTransition.setStartTime(transition.getStartTime());
                                actualTransition.setEndTime(transition.getEndTime());

                                if (transition.getEffect() != null) {
                                    actualTransition.setEffect(transition.getEffect().copy());
                                }
                                actualTransition.setCuts(new ArrayList<Cut>(transition.getCuts()));
                            }

                            logDebug("parse transition %s", actualTransition);
                            // The slice is expressed as fractions of the whole transition. For a
                            // transition at 4000..6000 and slice 5000..6000: (5000 - 4000) / 2000
                            // = 0.5 and (6000 - 4000) / 2000 = 1.0.
                            long transitionDuration = actualTransition.getEndTime() - actualTransition.getStartTime();
                            actualTransition.applyPercentage(
                                    (float) (segStart - actualTransition.getStartTime()) / (float) transitionDuration,
                                    (float) (segEnd - actualTransition.getStartTime()) / (float) transitionDuration);

                            // Records the transition for each overlapping layer effect, so that
                            // effect wraps the transition item instead of the bare cut items.
                            if (layer.getEffects() != null) {
                                for (Effect effect : layer.getEffects()) {
                                    if (effect == null) {
                                        continue;
                                    }
                                    if (overlaps(segStart, segEnd, effect.getStartTime(), effect.getEndTime()) == true) {
                                        addTransitionToMap(layerEffectTransitionMap, effect, actualTransition);
                                    }
                                }
                            }

                            currRepresentation = addTransitionItem(segments, segStart, segEnd, actualTransition, items);
                        }
                    }

                    // Each overlapping layer effect wraps the transitions recorded for it if there
                    // are any, otherwise its recorded cuts. The last effect becomes the
                    // representation, and the items of several effects refer to the same
                    // underlying items rather than nesting.
                    if (layer.getEffects() != null) {
                        for (Effect effect : layer.getEffects()) {
                            if (effect == null) {
                                continue;
                            }

                            if (overlaps(segStart, segEnd, effect.getStartTime(), effect.getEndTime()) == false) {
                                continue;
                            }

                            logDebug("parse layer effect %s", effect);
                            List<Segment> items = new ArrayList<Segment>();
                            List<Transition> transitionList = layerEffectTransitionMap.get(effect);
                            if (transitionList != null && transitionList.size() > 0) {
                                for (Transition transition : transitionList) {
                                    if (transition == null) {
                                        continue;
                                    }

                                    for (Segment segment : segments) {
                                        if (segment == null) {
                                            continue;
                                        }

                                        if ((segment instanceof SegmentTransition) == true) {
                                            SegmentTransition segmentTransition = (SegmentTransition) segment;
                                            if (segmentTransition.getTransition() == transition) {
                                                items.add(segment);
                                            }
                                        }
                                    }
                                }
                            } else {
                                List<Cut> cutList = layerEffectCutMap.get(effect);
                                if (cutList != null) {
                                    for (Cut cut : cutList) {
                                        if (cut == null) {
                                            continue;
                                        }

                                        for (Segment segment : segments) {
                                            if (segment == null) {
                                                continue;
                                            }

                                            if ((segment instanceof SegmentCut) == true) {
                                                SegmentCut segmentCut = (SegmentCut) segment;
                                                if (segmentCut.getCut() == cut) {
                                                    items.add(segment);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            currRepresentation = addLayerEffectItem(segments, segStart, segEnd, effect, items);
                        }
                    }
                }

                // particleFound stays true for the rest of this group once set, and it stops the
                // default pairing below.
                Segment groupBlendedRepresentation = null;
                boolean particleFound = false;

                if (group.getBlendingEffects() != null) {
                    for (Effect groupBlendingEffect : group.getBlendingEffects()) {
                        logDebug("parse GroupBlendingEffect, effect %s", groupBlendingEffect);
                        if (groupBlendingEffect == null) {
                            continue;
                        }

                        if (overlaps(segStart, segEnd, groupBlendingEffect.getStartTime(), groupBlendingEffect.getEndTime()) == false) {
                            continue;
                        }

                        logDebug("parse GroupBlendingEffect, for prev group %s and curr group %s", prevGroup, group);

                        List<Segment> items = new ArrayList<Segment>();

                        // The first group in a slice that produces anything has no earlier
                        // representation, so its blending effects are skipped here.
                        if (prevRepresentation == null) {
                            continue;
                        }

                        SegmentCut particleSegmentCut = null;
                        // If the current representation is a cut of particle media, the earlier
                        // representation is attached to that particle cut as a sub-segment instead
                        // of being blended with it.
                        if (currRepresentation != null) {
                            if ((currRepresentation instanceof SegmentCut) == true) {
                                SegmentCut currRepresentationCut = (SegmentCut) currRepresentation;
                                if (currRepresentationCut.getCut().getMedia() instanceof ParticleMedia) {
                                    particleSegmentCut = currRepresentationCut;
                                    logDebug("parse GroupBlendingEffect, find particle for curr group %s", group);
                                    particleFound = true;
                                }
                            }
                        }

                        if (particleFound) {
                            logDebug("parse GroupBlendingEffect, attach %s to particle/title %s as background", prevRepresentation, particleSegmentCut);
                            particleSegmentCut.addSegment(prevRepresentation);
                        } else {
                            // Enable former blending fx for this current transition
                            if (prevRepresentation != null) {
                                items.add(enableFormerBlending(segments, prevRepresentation));
                                logDebug("  item1: %s", prevRepresentation.toString());
                            }

                            if (currRepresentation != null) {
                                items.add(currRepresentation);
                                logDebug("  item2: %s", currRepresentation.toString());
                            }

                            // A blending item is built only when both sides exist. It then becomes
                            // the representation, so a further blending effect in the same group
                            // nests it.
                            if (items.size() == 2) {
                                groupBlendedRepresentation = addBlendingItem(segments, segStart, segEnd, groupBlendingEffect, items);
                                currRepresentation = groupBlendedRepresentation;
                            }
                        }
                    }
                }

                // Without a blending effect or particle, the two representations are still paired
                // under a null-effect blending item. A missing earlier side becomes a null
                // placeholder, so the first group's cut gives [null, cutItem];
                // enableFormerBlending later fills the null slot with a colour background. A group
                // with no representation gives a single item and no blending.
                if (groupBlendedRepresentation == null && particleFound == false) {
                    logDebug("parse GroupBlendingEffect (NULL), for prev group %s and curr group %s", prevGroup, group);

                    List<Segment> items = new ArrayList<Segment>();

                    Segment item1 = prevRepresentation;

                    if (item1 != null) {
                        items.add(item1);
                        logDebug("  item1: %s", item1.toString());

                    } else {
                        item1 = null;
                        items.add(item1);
                        logDebug("  item1: (NULL)");
                    }

                    Segment item2 = currRepresentation;
                    if (item2 != null) {
                        items.add(item2);
                        logDebug("  item2: %s", item2.toString());
                    }

                    if (items.size() == 2) {
                        groupBlendedRepresentation = addBlendingItem(segments, segStart, segEnd, null, items);
                        currRepresentation = groupBlendedRepresentation;
                    }
                }
                // Each overlapping global effect wraps the current representation, else the
                // earlier one, else a new solid-colour cut of colour 0xFF000000. Blending items
                // are activated first. Each new wrapper becomes the representation, so successive
                // global effects nest. These items take the effect's own start and end times, not
                // the slice bounds.
                if (group.getGlobalEffects() != null) {
                    for (Effect effect : group.getGlobalEffects()) {
                        if (effect == null) {
                            continue;
                        }

                        if (overlaps(segStart, segEnd, effect.getStartTime(), effect.getEndTime()) == false) {
                            continue;
                        }

                        logDebug("parse global effect %s", effect);
                        List<Segment> items = new ArrayList<Segment>();

                        // Enable former blending fx for this current transition
                        if (currRepresentation != null) {
                            logDebug("  try currRepresentation %s", currRepresentation);
                            items.add(enableFormerBlending(segments, currRepresentation));

                        } else if (prevRepresentation != null) {
                            logDebug("  try prevRepresentation %s", prevRepresentation);
                            items.add(enableFormerBlending(segments, prevRepresentation));

                        } else {
                            logDebug("  no valid representation, try to add a BackGround colo");
                            Cut backgroundColorCut = createBackgroundColor(0xFF000000, effect.getStartTime(), effect.getEndTime());
                            items.add(addCutItem(segments, effect.getStartTime(), effect.getEndTime(), backgroundColorCut, null));
                        }

                        currRepresentation = addLayerEffectItem(segments, effect.getStartTime(), effect.getEndTime(), effect, items);
                    }
                }

                // Only groups with a representation pass it on, so a later group's blending can
                // reach back over groups that were empty in this slice.
                if (currRepresentation != null) {
                    groupRepresentationMap.put(group, currRepresentation);
                    prevRepresentation = currRepresentation;
                    prevGroup = group;
                    logDebug("parse group %s, done with representation %s", group, currRepresentation);
                } else {
                    logDebug("parse group %s, ignored with null representation", group);
                }
            }

            segStart = segEnd;
        }

        // Linking runs only after all slices exist, because it compares every slice with the one
        // before it.
        assignCutBackgrounds(segmentList, virtualCutLink);

        logDebug("parse(), mediaStream %s, endTime %d, done", mediaStream, totalMs);
        return segmentList;
    }

    /**
     * Empty body; parseAllStreams calls it once after every stream has been parsed.
     */
    public static void postProcessSegments(List<List<Segment2>> allSegments) {
    }

    /**
     * All streams are parsed against the same end time, so their slice lists end together. For
     * example, streams ending at 8000 and 12000 both use 12000. If nothing ends after 0, 100 *
     * 1000 is used so the slices are not empty.
     */
    public static List<List<Segment2>> parseAllStreams(List<MediaStream> mediaStreams, boolean virtualCutLink) {
        long totalMs = 0;
        for (MediaStream mediaStream : mediaStreams) {
            totalMs = Math.max(totalMs, getMaxEndTime(mediaStream));
        }
        if (totalMs == 0) {
            totalMs = 100 * 1000;
        }

        List<List<Segment2>> allSegments = new ArrayList<List<Segment2>>();
        for (MediaStream mediaStream : mediaStreams) {
            allSegments.add(parseSegments(mediaStream, totalMs, virtualCutLink));
        }

        postProcessSegments(allSegments);
        return allSegments;
    }

    /**
     * Activates a null-effect blending item, a pairing that was deferred, by giving it the
     * BlendingTransition effect, and applies the same recursively to its first item. Non-blending
     * items and blending items that already have an effect are returned unchanged, and null gives
     * null. Lists built by parseSegments give every blending item two entries, which get(1) and
     * get(0) rely on.
     */
    public static Segment enableFormerBlending(List<Segment> segmentItemList, Segment prevRepresentation) {
        if (prevRepresentation == null) {
            return null;
        }

        logDebug("parseAndEnableFormerBlending(), check SegmentItem %s", prevRepresentation.toString());
        if (!(prevRepresentation instanceof SegmentBlending)) {
            return prevRepresentation;
        }

        SegmentBlending segmentBlending = (SegmentBlending) prevRepresentation;
        if (segmentBlending.getEffect() != null) {
            return prevRepresentation;
        }

        SegmentCut currentCut = null;
        Segment segment1 = segmentBlending.getSegments().get(1);
        // When the second item is a particle cut, the blending item is dissolved below instead of
        // activated.
        if (segment1 != null && segment1 instanceof SegmentCut) {
            SegmentCut segmentCut = (SegmentCut) segment1;
            if (segmentCut.getCut().getMedia() instanceof ParticleMedia) {
                currentCut = segmentCut;
            } else {
                boolean isTitle = segmentCut.getCut().getMedia() instanceof MediaTitle;
            }
        }

        // Particle case: the earlier side is activated recursively and attached to the particle
        // cut, the blending item is removed from the slice list, and the particle cut is returned
        // in its place.
        if (currentCut != null) {
            logDebug("parseAndEnableFormerBlending(), found particle %s", currentCut.toString());
            Segment segment0 = segmentBlending.getSegments().get(0);
            Segment representationBeforeBlending = enableFormerBlending(segmentItemList, segment0);
            currentCut.addSegment(representationBeforeBlending);
            segmentItemList.remove(segmentBlending);
            return currentCut;
        } else {
            logDebug("parseAndEnableFormerBlending(), enable SegmentItem %s as normal blending", segmentBlending.toString());
        }
        // The effect is looked up by category and name on every activation rather than stored
        // once.
        segmentBlending.setEffect(EffectManager.getEffect("private_", "BlendingTransition"));
        Segment segment0 = segmentBlending.getSegments().get(0);

        if (segment0 != null) {
            // Recursive to find previous blending fx
            Segment representationBeforeBlending = enableFormerBlending(segmentItemList, segment0);
            segmentBlending.getSegments().set(0, representationBeforeBlending);
        } else {
            // A null first item is replaced by a colour background over the blending item's own
            // time span.
            long timelineStart = segmentBlending.getStartTime();
            long timelineEnd = segmentBlending.getEndTime();
            int alphaColor = 0xFF000000;
            Cut backgroundColorCut = createBackgroundColor(alphaColor, timelineStart, timelineEnd);
            // addCutItem appends the background at the end, so it is removed and reinserted at the
            // blending item's index, placing it just before. For example, [X, B] becomes [X, B,
            // C], then [X, B], then [X, C, B].
            SegmentCut segmentItemCut = addCutItem(segmentItemList, timelineStart, timelineEnd, backgroundColorCut, null);
            segmentBlending.getSegments().set(0, segmentItemCut);
            int i = segmentItemList.indexOf(segmentItemCut);
            segmentItemList.remove(i);

            i = segmentItemList.indexOf(segmentBlending);
            segmentItemList.add(i, segmentItemCut);

            logDebug("parseAndEnableFormerBlending(), set backgrouncColor to SegmentItem %s", segmentBlending.toString());

        }
        // Returns the same blending item, now carrying an effect, so callers keep using it as the
        // representation.
        return prevRepresentation;

    }
}
