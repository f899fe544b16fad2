/*
 * Adds, replaces or removes transition effects on the lead track (track 0) of the host's Project
 * and keeps the main, overlay and tail tracks (1, 2 and 3) aligned in time. A ClipItem is made for
 * each clip position, and onClickPre routes into onTransitionClick. That method resolves the
 * lead-track slot, checks whether the effect fits, and then calls addFirstTransition,
 * addLastTransition or addMiddleTransition. Each add method brackets its edits in
 * host.beginEdit()/endEdit() and then asks the host to refresh. A title unit at either end of the
 * lead track moves positions by one, which isFirstTitled, isFirstPre and isLastPost detect.
 * applyTransitions and fixTwoEnds replay these item paths after a clip changes.
 */
package app.movie.controller;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.analytics2.Analytics;
import app.audio.recorder.Toaster;
import app.image.ActivityUtils;
import app.editor.actioneffect.PlaybackCallbacks;
import app.effect.model.TransitionItem;
import app.sticker.library.TransitionAdapter.TransitionViewHolder;
import app.timeline.Background;
import app.timeline.Clip;
import app.timeline.ClipEffect;
import app.timeline.ClipTypes;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;

/**
 * Holds only the host, and every count and unit is read live from host.getTimeline(), so each call
 * sees edits made earlier in the same operation.
 */
public final class ClipTransitionManager implements Logger2 {

    public TransitionHost host;

    /**
     * Callbacks into the owning screen: the Project to edit, edit bracketing, panel and view
     * refreshes, and the trim and flag values that onTransitionClick computes.
     */
    public interface TransitionHost {
        Project getTimeline();
        void setSelected(int pos);
        void beginEdit();
        void endEdit();
        void refreshPanel();
        void refreshView();
        String getTrackName();
        void setTrimRange(boolean valid, long beginUs);
        void setFlags(boolean hasVolume, boolean valid, long beginUs, long durationUs, long endUs);
    }

    public interface ClipStatus {
        boolean isPre();
        boolean isPost();
        int getIndex();
    }

    public interface TransitionActions {
        void refreshState();
        void onClickPre(ClipEffect newTransition, View v);
        void onClickPost(ClipEffect newTransition, View v);
    }

    /**
     * One transition slot. clipIndex is the position the caller gave, index is the lead-track
     * position that refreshState resolves, and pre/post mark the first or last slot. The
     * one-argument constructor sets initial, so refreshState derives pre/post itself; the
     * three-argument one keeps the given flags and uses clipIndex as the position.
     */
    public class ClipItem implements PlaybackCallbacks {

        public int clipIndex;

        public boolean pre;
        public boolean post;

        /**
         * True only while onTransitionSelected runs; the add methods then size the effect from the
         * title unit or from the existing in-transition before ensureMinLength.
         */
        public boolean fromClick = false;

        public int index;
        public boolean initial = false;

        public ClipItem(int clipIndex) {
            this.clipIndex = clipIndex;
            initial = true;
        }

        public ClipItem(int clipIndex, boolean pre, boolean post) {
            this.clipIndex = clipIndex;
            this.pre = pre;
            this.post = post;
        }

        @Override
        public String toString() {
            return format2("clipIndex = %s, pre = %s, post = %s, fromClick = %s", clipIndex, pre, post, fromClick);
        }

        @Override
        public int getIndex() {
            return clipIndex;
        }

        @Override
        public boolean isPre() {
            return pre;
        }

        @Override
        public boolean isPost() {
            return post;
        }

        @Override
        public void refreshState() {

            final int size = leadCountOf();

            // Example: the first unit is not a special title and a title pre-unit exists, so
            // clipIndex 2 gives index 3; pre holds when index equals getFirstIndex (1 here), and
            // post holds when index equals leadCount plus getInsertOffset.
            if (initial) {

                // A special title unit at position 0 maps slot 0 to itself, without the pre
                // offset.
                if (clipIndex == 0 && isFirstTitled()) {
                    index = clipIndex;
                } else {
                    index = clipIndex + (isFirstPre() ? 1 : 0);
                }

                pre = index == getFirstIndex();
                post = index == (size + getInsertOffset());
            } else {
                index = clipIndex;
            }
        }

        public final void notifyChanged() {
            host.refreshPanel();
        }

        @Override
        public void onClickPre(ClipEffect effect, View v) {
            onTransitionClick(effect, false, false, v);
        }

        @Override
        public void onClickPost(ClipEffect effect, View v) {
            onTransitionClick(effect, true, true, v);
        }

        public void onTransitionClick(ClipEffect newTransition, boolean drag, boolean preview, View v) {

            // A null effect means removal. onClickPre passes drag and preview false, so the
            // timeline is edited and setFlags is reported. onClickPost passes both true, so it
            // only reports a trim range and edits nothing.
            boolean unset = newTransition == null;

            // Must run first, so that pre, post and index are current before the slot is resolved.
            refreshState();

            // resolve the lead track position of this item
            int searchPos = leadCountOf();

            // The pre slot reads unit 0, or unit 1 when removing while a title pre-unit exists.
            // The post slot reads size−1, or size−2 when removing with a title post-unit, so the
            // clip before the title is checked. Any other slot reads index.
            if (pre) {
                searchPos = unset && isFirstPre() ? 1 : 0;
            } else {
                if (post) {
                    searchPos = unset && isLastPost() ? searchPos - 2 : searchPos - 1;
                } else {
                    searchPos = index;
                }
            }

            final TimelineUnit c = leadClipOf(searchPos);

            MediaClip mc;
            // If the unit at searchPos is null, Analytics logs the track name and item state, and
            // the click stops without any edit.
            try {
                mc = (MediaClip) c.getClip();
            } catch (NullPointerException npe) {
                final String message = host.getTrackName() + "\nTx.npe " + npe + "\non " + this;
                Analytics.logException(new NullPointerException(message));
                return;
            }

            // Removal keeps isStitched true. For an added effect, a middle slot also requires the
            // previous lead clip to fit the effect on its out side.
            boolean isStitched = true;

            if (newTransition != null) {
                boolean canFitSecond = true;
                if (!(pre || post)) {
                    MediaClip prev = (MediaClip) leadClipOf(searchPos - 1).getClip();
                    canFitSecond = prev.canFitTransition(newTransition, false);
                }
                // A media title unit at the slot always accepts. Otherwise the clip must fit the
                // effect on the side chosen by !post, or already carry an in-transition.
                if (isClipValid(mc) && isTitleClip(c)) {
                    isStitched = true;
                } else {
                    isStitched = canFitSecond && (
                            mc.canFitTransition(newTransition, !post)
                            || mc.getInTransition() != null
                    );
                }
            }

            // Selection is relative to the first real clip and is computed before the edit; for
            // example, index 3 with a title pre-unit (getFirstIndex 1) selects 2.
            final int firstIndex = index - getFirstIndex();

            if (!drag) {
                if (isStitched) {
                    if (pre) {
                        addFirstTransition(newTransition);
                    } else if (post) {
                        addLastTransition(newTransition);
                    } else {
                        addMiddleTransition(newTransition, index);
                    }
                } else {
                    // Reached only when an effect was given, because removal keeps isStitched
                    // true. Time shifts, or a clip shorter than half the effect, give the
                    // short-clip message; otherwise the effect fits on one side only.
                    final int msgWhy = mc.hasTimeShifts() || mc.getDurationUs() < (newTransition.getDurationUs() / 2)
                            ? R.string.panel_main_trans_cannot_add_to_short_clip :
                            R.string.panel_main_trans_can_add_single_side_only;

                    Toaster.showSnackbar(v, msgWhy);
                }
            }

            host.setSelected(firstIndex);

            // Without an effect, a default of 2,000,000 µs is used to size the trim window.
            long duration = (newTransition != null ? newTransition.getDurationUs() : 2000000L);

            // always use half duration offset before
            long trimBeginUs = isStitched ? Math.max(0, c.getBeginUs() - duration / 2) : 0;

            // Removal uses a fixed 1 s lead-in instead; for example, a clip beginning at 3.5 s
            // trims from 2.5 s, and both forms are clamped at 0.
            if (unset) {
                trimBeginUs = Math.max(0, c.getBeginUs() - 1000000L);
            }

            if (preview) {
                host.setTrimRange(isStitched, trimBeginUs);
            } else {
                host.setFlags(!unset, isStitched, trimBeginUs, duration, c.getBeginUs());
            }
        }

        @Override
        public void onTransitionSelected(RecyclerView recyclerView, int position, TransitionViewHolder holder) {
            final TransitionItem transitionUnit = holder.getTransitionUnit();

            // copy() is taken before use because the add methods call setDurationUs on the effect
            // they receive.
            ClipEffect newTransition = transitionUnit.getSettings();
            if (newTransition != null) {
                newTransition = newTransition.copy();
            }

            // affects duration of pre/post transition
            fromClick = true;
            // Selection always takes the editing path, so this item's pre/post flags decide
            // whether the first, last or middle add runs.
            onClickPre(newTransition, recyclerView);
            fromClick = false;
        }

        public final void ensureMinLength(ClipEffect newTransition) {

            // Null effects and those for which isNotTransition is true are left alone. Each add
            // method calls this after its fromClick sizing, so a real transition ends up at
            // 2,000,000 µs.
            if (newTransition != null && !newTransition.isNotTransition()) {
                newTransition.setDurationUs(2000000L);
            }

        }

        /**
         * add as pre
         */
        public final void addFirstTransition(ClipEffect newTransition) {

            host.beginEdit();

            // first clip may be a title
            TimelineUnit firstClip = leadClipOf(0);

            // check stitching state
            boolean stitched = hasValidClip(firstClip) && isTitleClip(firstClip);

            // With a title pre-unit and a user pick, the effect is first sized to twice the
            // title's length, because the pre-unit spans half the effect.
            if (stitched && fromClick && newTransition != null) {
                newTransition.setDurationUs(firstClip.getDurationUs() * 2);
            }

            ensureMinLength(newTransition);

            final TimelineUnit mainFirst = mainClipOf(0);
            // An intro TextStyle at the start of the main track moves the pivot past it, so the
            // pre-unit and all shifts start after the intro.
            boolean hasIntro = mainFirst != null && mainFirst.getClip() instanceof TextStyle && ((TextStyle) mainFirst.getClip()).isIntro();

            // Example: a 2 s effect with a 1.5 s intro gives a pivot of 1 s + 1.5 s = 2.5 s.
            long pivot = newTransition != null ? newTransition.getDurationUs() / 2 : 0;
            pivot = hasIntro ? pivot + mainFirst.getDurationUs() : pivot;

            long mainShift;
            long trackShift;

            // Removing a title pre-unit pulls the tracks back by the title's length, and removing
            // when there is none moves nothing. Adding moves them by half the effect.
            if (newTransition == null) {
                if (stitched) {
                    trackShift = firstClip.getDurationUs();
                    mainShift = firstClip.getDurationUs();
                } else {
                    trackShift = 0;
                    mainShift = 0;
                }
            } else {
                if (stitched) {
                    firstClip.getDurationUs();
                    long halfDuration = newTransition.getDurationUs() / 2;
                }
                mainShift = newTransition.getDurationUs() / 2;
                trackShift = newTransition.getDurationUs() / 2;
            }

            // prepare space for inserting
            if (stitched) {
                // first, remove
                removeLeadClipOf(0);
            }

            // then, load
            setTransition(0, true, newTransition);

            // Called after the old pre-unit is removed and clip 0's in side is set, and before the
            // new pre-unit is inserted at 0.
            TimelineEditor.shiftTrack(host.getTimeline(), pivot, 0);

            if (newTransition != null) {
                // The new pre-unit starts at 0, or right after the intro, and spans half the
                // effect.
                long leadBeginTime = hasIntro ? mainFirst.getDurationUs() : 0;

                // create unit only when transition is set
                TimelineUnit transitionUnit = createTransitionClipOf(leadBeginTime, newTransition, false);

                setLeadClipOf(0, transitionUnit);
            }

            // The intro is not counted, so when only the intro remains, the main track is not
            // shifted.
            final int mainSize = mainCountOf() + (hasIntro ? -1 : 0);
            if (mainSize > 0) {
                if (newTransition == null) {
                    // only trim when transition is none
                    TimelineEditor.trimOverlap(host.getTimeline(), 1, pivot, pivot + mainShift);
                }

                final TimelineUnit firstAfterIntro = mainClipOf(hasIntro ? 1 : 0);
                if (firstAfterIntro != null) {
                    long beginTimeForShift = firstAfterIntro.getBeginUs();
                    // Main clips move back by mainShift when a title pre-unit is removed and
                    // forward when one is newly added. They stay put when an existing one is
                    // replaced, or when nothing is removed.
                    beginTimeForShift = stitched ?
                            beginTimeForShift + (newTransition != null ? 0 : -mainShift) :
                            beginTimeForShift + (newTransition == null ? 0 : mainShift);

                    TimelineEditor.shiftClips(host.getTimeline(), beginTimeForShift, 1, hasIntro ? 1 : 0, mainCountOf());
                }
            }

            // On removal, the tail (3) and overlay (2) tracks are trimmed over pivot to
            // pivot+trackShift, the span the old pre-unit occupied.
            if (newTransition == null) {
                long end = pivot + trackShift;
                TimelineEditor.trimOverlap(host.getTimeline(), 3, pivot, end);
                TimelineEditor.trimOverlap(host.getTimeline(), 2, pivot, end);
            }

            // Tail and overlay follow the same back, forward or none rule using trackShift, and
            // are skipped if the computed start is negative.
            if (tailCountOf() > 0) {
                long tailBeginTime = tailClipOf(0).getBeginUs();
                tailBeginTime = stitched ?
                        tailBeginTime + (newTransition != null ? 0 : -trackShift) :
                        tailBeginTime + (newTransition == null ? 0 : trackShift);

                if (tailBeginTime >= 0) {
                    TimelineEditor.shiftTrack(host.getTimeline(), tailBeginTime, 3);
                }
            }

            if (overlayCountOf() > 0) {
                long overlayBeginTime = overlayClipOf(0).getBeginUs();
                overlayBeginTime = stitched ?
                        overlayBeginTime + (newTransition != null ? 0 : -trackShift) :
                        overlayBeginTime + (newTransition == null ? 0 : trackShift);

                if (overlayBeginTime >= 0) {
                    TimelineEditor.shiftTrack(host.getTimeline(), overlayBeginTime, 2);
                }
            }

            host.endEdit();

            notifyChanged();
        }

        /**
         * add as post
         */
        public final void addLastTransition(ClipEffect newTransition) {
            host.beginEdit();

            // last clip may be a title
            final int lastPos = leadCountOf() - 1;
            TimelineUnit lastClip = leadClipOf(lastPos);

            // check stitching state
            boolean stitched = hasValidClip(lastClip) && isTitleClip(lastClip);

            // Replacing a title post-unit keeps its begin time, while a new one is placed at the
            // last clip's end. In both cases setLeadClipOf is given −1 for the new unit.
            TimelineUnit trimmedUnit = null;
            if (newTransition == null) {
                if (stitched) {
                    // first, remove
                    removeLeadClipOf(lastPos);
                }
            } else {
                if (stitched) {

                    // Twice the title's length, because the post-unit spans half the effect.
                    if (fromClick) {
                        newTransition.setDurationUs(lastClip.getDurationUs() * 2);
                    }

                    ensureMinLength(newTransition);

                    trimmedUnit = createTransitionClipOf(lastClip.getBeginUs(), newTransition, true);

                    // first, remove
                    removeLeadClipOf(lastPos);

                    // then, load
                    setLeadClipOf(-1, trimmedUnit);
                } else {
                    // bind to lastClip's end time
                    trimmedUnit = createTransitionClipOf(lastClip.getEndUs(), newTransition, true);

                    // then, load
                    setLeadClipOf(-1, trimmedUnit);
                }
            }

            // With a title post-unit, the real last clip sits one position earlier, so its out
            // side is set at lastPos−1.
            int startPos = lastPos;

            if (stitched) {
                startPos = lastPos - 1;
            }

            setTransition(startPos, false, newTransition);

            // Timings are fixed after the lead track changes. Removing a title post-unit then
            // trims tail and overlay over the removed unit's old span.
            TimelineEditor.fixClipTimings(host.getTimeline());
            if (newTransition == null && stitched) {
                TimelineEditor.trimOverlap(host.getTimeline(), 3, lastClip.getBeginUs(), lastClip.getEndUs());
                TimelineEditor.trimOverlap(host.getTimeline(), 2, lastClip.getBeginUs(), lastClip.getEndUs());
            }

            host.endEdit();

            notifyChanged();
        }

        /**
         * add between two clips
         */
        public final void addMiddleTransition(ClipEffect newTransition, int pos) {

            host.beginEdit();

            // A user pick takes the duration of the in-transition already on the clip at pos,
            // before ensureMinLength.
            if (newTransition != null && fromClick) {
                MediaClip anchorClip = (MediaClip) leadClipOf(pos).getClip();

                final ClipEffect anchorEffect = anchorClip.getInTransition();
                if (anchorEffect != null) {
                    newTransition.setDurationUs(anchorEffect.getDurationUs());
                }
            }

            ensureMinLength(newTransition);

            // Both sides of the boundary get the same object: the in side of clip pos and the out
            // side of clip pos−1. setTransition skips a negative pos−1.
            setTransition(pos, true, newTransition);

            setTransition(pos - 1, false, newTransition);

            host.endEdit();

            // No units are added or removed here, so the host's view is refreshed instead of the
            // panel.
            host.refreshView();

        }
    }

    /**
     * The one-argument form lets refreshState derive pre/post and title offsets. The
     * three-argument form, used by applyTransitions and fixTwoEnds, keeps the flags as given and
     * uses clipIndex as the lead position.
     */
    public PlaybackCallbacks createItem(int clipIndex) {
        return new ClipItem(clipIndex);
    }

    public PlaybackCallbacks createItem(int clipIndex, boolean pre, boolean post) {
        return new ClipItem(clipIndex, pre, post);
    }

    public ClipTransitionManager(TransitionHost host) {
        this.host = host;
    }

    /**
     * A title pre-unit is a media default-image unit at position 0, or at 1 when a special title
     * unit occupies 0.
     */
    public boolean isFirstPre() {
        boolean firstTitled = isFirstTitled();
        if (firstTitled) {
            return hasValidClip(leadClipOf(1)) && isTitleClip(leadClipOf(1));
        } else {
            return hasValidClip(leadClipOf(0)) && isTitleClip(leadClipOf(0));
        }
    }

    public boolean isFirstTitled() {
        final TimelineUnit firstClip = leadClipOf(0);
        if (firstClip == null) {
            return false;
        }

        MediaClip mediaClip = (MediaClip) firstClip.getClip();
        return mediaClip.isSpecialTitleUnit();
    }

    /**
     * The same title test as isFirstPre, applied to the last lead unit.
     */
    public boolean isLastPost() {
        return hasValidClip(leadClipOf(leadCountOf() - 1)) && isTitleClip(leadClipOf(leadCountOf() - 1));
    }

    public static boolean isClipValid(Clip clip) {
        return ClipTypes.isMediaClip(clip);
    }

    public static boolean hasValidClip(TimelineUnit tu) {
        if (tu == null) {
            return false;
        }

        return ClipTypes.isMediaClip(tu.getClip());
    }

    /**
     * Any MediaClip whose isDefaultImage is true counts as a title; null units and other clip
     * types do not.
     */
    public static boolean isTitleClip(TimelineUnit tu) {
        if (tu == null) {
            return false;
        }

        final boolean gotTitle;
        if (tu.getClip() instanceof MediaClip) {
            gotTitle = ((MediaClip) tu.getClip()).isDefaultImage();
        } else {
            gotTitle = false;
        }

        return gotTitle;
    }

    /**
     * Track 0 is the lead track; the helpers below read track 1 (main), 2 (overlay) and 3 (tail).
     */
    public final TimelineUnit leadClipOf(int index) {
        return host.getTimeline().getClip(0, index);
    }

    public final void removeLeadClipOf(int index) {
        host.getTimeline().removeClip(0, index);
    }

    public final void setLeadClipOf(int index, TimelineUnit replace) {
        host.getTimeline().addClip(0, index, replace);
    }

    public final TimelineUnit mainClipOf(int index) {
        return host.getTimeline().getClip(1, index);
    }

    public final int mainCountOf() {
        return host.getTimeline().getClipCount(1);
    }

    public final TimelineUnit tailClipOf(int index) {
        return host.getTimeline().getClip(3, index);
    }

    public final int tailCountOf() {
        return host.getTimeline().getClipCount(3);
    }

    public final TimelineUnit overlayClipOf(int index) {
        return host.getTimeline().getClip(2, index);
    }

    public final int overlayCountOf() {
        return host.getTimeline().getClipCount(2);
    }

    /**
     * Builds a background-only MediaClip that carries the effect on its inner side: the in side
     * for a post-unit and the out side for a pre-unit. It spans half the effect; for example, a 2
     * s effect gives begin to begin+1 s and a source out time of 1 s. withTransition must be
     * non-null.
     */
    public final TimelineUnit createTransitionClipOf(long beginTimeUs, ClipEffect withTransition, boolean post) {
        MediaClip clip = new MediaClip(null);
        clip.setColorPattern(new Background());

        if (post) {
            clip.setInTransition(withTransition);
        } else {
            clip.setOutTransition(withTransition);
        }

        clip.setInTimeUs(0);
        clip.setOutTimeUs(withTransition.getDurationUs() / 2);
        clip.setOriginalDurationUs(-1L);

        TimelineUnit tu = new TimelineUnit();
        tu.setClip(clip);
        tu.setBeginUs(beginTimeUs);
        tu.setEndUs(beginTimeUs + withTransition.getDurationUs() / 2);

        return tu;
    }

    public final int leadCountOf() {
        return host.getTimeline().getClipCount(0);
    }

    /**
     * Apply transition to pre/post positions
     */
    public void applyTransitions(int clickedPosition, Activity view) {

        // After the clip at clickedPosition changes, the previous unit's out-transition and the
        // next unit's in-transition are clamped to what both sides hold, then re-added or dropped
        // through ClipItems.
        final int size = leadCountOf();

        TimelineUnit prevUnit = null;

        if (clickedPosition > 0) {
            prevUnit = leadClipOf(clickedPosition - 1);
        }

        MediaClip prevClip = null;
        ClipEffect prevTransition = null;
        if (prevUnit != null) {
            prevClip = (MediaClip) prevUnit.getClip();
            prevTransition = prevClip.getOutTransition();
        }

        TimelineUnit nextUnit = null;

        int nextPos = -1;

        if (clickedPosition < size - 1) {
            nextPos = clickedPosition + 1;
            nextUnit = leadClipOf(nextPos);
        }

        MediaClip nextClip = null;
        ClipEffect nextTransition = null;
        if (nextUnit != null) {
            nextClip = (MediaClip) nextUnit.getClip();
            nextTransition = nextClip.getInTransition();
        }

        MediaClip clickedClip = (MediaClip) leadClipOf(clickedPosition).getClip();

        if (prevTransition != null) {

            final boolean firstPre = isClipValid(prevClip) && isTitleClip(prevUnit);

            // safeDuration is the smaller half-span the two clips allow. For example, offsets of
            // 0.8 s and 1.2 s with a 2 s effect give 0.8 s, so the effect is shrunk in place to
            // 1.6 s.
            final long safeDuration = Math.min(prevClip.getTransitionOffset(false), clickedClip.getTransitionOffset(true));
            if (safeDuration < prevTransition.getDurationUs() / 2) {
                // recalculate for limiting
                prevTransition.setDurationUs(2 * safeDuration);
            }

            if (clickedClip.canFitTransition(prevTransition, true) && safeDuration > 0) {
                log("o pre");
                // The item at clickedPosition has pre set only when the previous unit is a title
                // pre-unit, and receives copy() of the effect.
                createItem(clickedPosition, firstPre, false).onClickPre(prevTransition.copy(), ActivityUtils.getContentView(view));
            } else {
                // drop pre-transition
                log("x drop pre, first pre = " + firstPre);
                createItem(clickedPosition, firstPre, false).onClickPre(null, ActivityUtils.getContentView(view));
                // Positions move back one after a dropped title unit. The post step uses the moved
                // nextPos.
                if (firstPre) {
                    clickedPosition--;
                    nextPos--;
                }
            }
        }

        if (nextTransition != null) {

            final boolean lastPost = isClipValid(nextClip) && isTitleClip(nextUnit);
            final long safeDuration = Math.min(nextClip.getTransitionOffset(true), clickedClip.getTransitionOffset(false));

            if (safeDuration < nextTransition.getDurationUs() / 2) {
                // recalculate for limiting
                nextTransition.setDurationUs(2 * safeDuration);
            }

            if (clickedClip.canFitTransition(nextTransition, false) && safeDuration > 0) {
                log("o post");
                // The post boundary is handled as the in side of the next unit, with post set only
                // for a title post-unit. nextPos stays −1 only when there is no next unit, and
                // then this branch is skipped.
                createItem(nextPos, false, lastPost).onClickPre(nextTransition.copy(), ActivityUtils.getContentView(view));
            } else {
                // drop post-transition
                log("x drop post, last post = " + lastPost);
                createItem(nextPos, false, lastPost).onClickPre(null, ActivityUtils.getContentView(view));
            }

        }

        // Lowered by one when a leading title unit was dropped above.
        host.setSelected(clickedPosition);
    }

    /**
     * Positions outside the lead track are ignored, which lets callers pass pos−1 or lastPos−1
     * without checking.
     */
    public final void setTransition(int pos, boolean pre, ClipEffect transitionEffect) {
        int leadCount = leadCountOf();
        if (pos < 0 || pos >= leadCount) {
            return;
        }

        TimelineUnit leadUnit = leadClipOf(pos);

        MediaClip mc = (MediaClip) leadUnit.getClip();
        if (pre) {
            mc.setInTransition(transitionEffect);
        } else {
            mc.setOutTransition(transitionEffect);
        }

    }

    /**
     * Moves the post position that refreshState compares against by −1 when a title post-unit ends
     * the lead track.
     */
    public int getInsertOffset() {
        return isLastPost() ? -1 : 0;
    }

    /**
     * Returns 1 only when a title pre-unit sits at 0 with no special title; a special title at 0
     * keeps 0.
     */
    public int getFirstIndex() {
        return isFirstTitled() ? 0 : (isFirstPre() ? 1 : 0);
    }

    /**
     * Copies the lead clip's out-transition onto its own in side. It returns early when index−1 is
     * outside the track or when the unit or clip is null.
     */
    public void onClipSelected(int index) {

        final int leadCount = leadCountOf();
        int pos = index - 1;
        if (pos < 0 || pos >= leadCount) {
            return;
        }

        TimelineUnit leadUnit = leadClipOf(index);
        if (leadUnit == null) {
            return;
        }

        MediaClip mc = (MediaClip) leadUnit.getClip();
        if (mc == null) {
            return;
        }

        ClipEffect transition = mc.getOutTransition();
        if (transition != null) {
            setTransition(index, true, transition);
        }
    }

    /**
     * o marks a title unit present at that end, x an absent one.
     */
    @Override
    public String toString() {
        return "Flags : firstPre = " + (isFirstPre() ? "o" : "x")
                + ", lastPost = " + (isLastPost() ? "o" : "x") + ""
        ;
    }

    /**
     * Clears the in side and/or out side of one lead clip; positions outside the track are
     * ignored.
     */
    public void updateTransitions(int pos, boolean setPre, boolean setPost) {
        final int leadCount = leadCountOf();
        if (pos < 0 || pos >= leadCount) {
            return;
        }

        if (setPre) {
            setTransition(pos, true, null);
        }

        if (setPost) {
            setTransition(pos, false, null);
        }
    }

    /**
     * Removes a title post-unit that has no in-transition and a title pre-unit that has no
     * out-transition, through the normal removal path, so the other tracks are trimmed and
     * shifted. The last unit is checked before any removal at 0.
     */
    public void fixTwoEnds(Activity activity) {
        final int lastIndex = leadCountOf() - 1;

        TimelineUnit lastUnit = leadClipOf(lastIndex);
        MediaClip lastClip = (MediaClip) lastUnit.getClip();

        if (hasValidClip(lastUnit) && isTitleClip(lastUnit) && lastClip.getInTransition() == null) {
            log("fix TwoEnd : x drop post");
            // The flags false/true make this a post slot, so onTransitionClick reaches
            // addLastTransition with null.
            createItem(lastIndex, false, true).onClickPre(null, ActivityUtils.getContentView(activity));
        }

        lastUnit = leadClipOf(0);
        lastClip = (MediaClip) lastUnit.getClip();

        if (hasValidClip(lastUnit) && isTitleClip(lastUnit) && lastClip.getOutTransition() == null) {
            log("fix TwoEnd : x drop pre");
            createItem(0, true, false).onClickPre(null, ActivityUtils.getContentView(activity));
        }
    }

    /**
     * Each Logger2 method forwards to the matching Logs helper, passing this instance.
     */
    @Override
    public String formatTime(String pattern, long timeUs) {
        return Logs.formatTime(this, pattern, timeUs);
    }

    @Override
    public void logInfo(String msg) {
        Logs.logInfo(this, msg);
    }

    @Override
    public void logErrorFormatted(String msg, Object... args) {
        Logs.logErrorFormatted(this, msg, args);
    }

    @Override
    public void logError(String msg) {
        Logs.logError(this, msg);
    }

    @Override
    public String getTag() {
        return Logs.getTag(this);
    }

    @Override
    public void logVerbose(String msg) {
        Logs.logVerbose(this, msg);
    }

    @Override
    public void logWarnThrowable(String msg, Throwable throwable) {
        Logs.logWarnThrowable(this, msg, throwable);
    }

    /**
     * Has an empty body, so the log calls in applyTransitions and fixTwoEnds write nothing.
     */
    public final void log(String msg, Object... infos) {
    }

    @Override
    public void logInfoFormatted(String msg, Object... args) {
        Logs.logInfoFormatted(this, msg, args);
    }

    /**
     * Used by ClipItem.toString.
     */
    @Override
    public String format2(String format, Object... args) {
        return Logs.format3(this, format, args);
    }

    @Override
    public void logVerboseFormatted(String msg, Object... args) {
        Logs.logVerboseFormatted(this, msg, args);
    }

    @Override
    public void logWarn(String msg) {
        Logs.logWarn(this, msg);
    }

    @Override
    public void logWarnFormatted(String msg, Object... args) {
        Logs.logWarnFormatted(this, msg, args);
    }

    @Override
    public void logErrorThrowable(String msg, Throwable throwable) {
        Logs.logErrorThrowable(this, msg, throwable);
    }

    @Override
    public String formatDate(String pattern, Date date) {
        return Logs.formatDate(this, pattern, date);
    }
}
