/*
 * Builds a gain for each audio cut in a segment. Cuts listed directly in the segment take the gain
 * of their first source effect, or 1.0 without one; each layer effect then multiplies the gain of
 * the audio cuts among its children. Reading each effect's update flag also clears it, so a change
 * is reported by only one call. With checkUpdated set, the map is returned only when some gain
 * changed.
 */
package app.audio.mixing;

import android.util.Log;

import app.timeline2.AudioMedia;
import app.timeline2.Cut;
import app.timeline2.Effect;
import app.timeline2.Segment;
import app.timeline2.Segment2;
import app.timeline2.SegmentCut;
import app.timeline2.SegmentLayerEffect;
import app.effect.AudioEffect;

import java.util.IdentityHashMap;
import java.util.Map;

public class AudioComposer {

    /**
     * Returns the map whether or not any gain changed (null only for a null segment or list), yet
     * the update flags are still cleared.
     */
    public static Map<Cut, Double> getAudioCuts(Segment2 segment) {
        return collectAudioCuts(segment, false);
    }

    public static Map<Cut, Double> collectAudioCuts(Segment2 segment, boolean checkUpdated) {
        if (segment == null) {
            Log.e(AudioComposer.class.getSimpleName(), "getAudioRendererObjList: null segment");
            return null;
        } else if (segment.getSegments() == null) {
            Log.e(AudioComposer.class.getSimpleName(), "getAudioRendererObjList: null segmentItemList");
            return null;
        }

        // 1. Retrieves all SegmentCut and weight, and store them in cutMap
        //    Caution: one cut may associate to multiple SegmentCut. In this case,
        //    the weight that stored in cutMap will be decided by only one SegmentCut.
        Map<Cut, Double> cutMap = new IdentityHashMap<Cut, Double>();
        double segCutWeight;
        boolean hasUpdate = false;
        // cutMap keys compare by reference, so two distinct Cut objects that are equal still get
        // separate entries.
        for (Segment segItem : segment.getSegments()) {
            if (segItem instanceof SegmentCut) {
                SegmentCut segCut = (SegmentCut) segItem;

                Cut cut = segCut.getCut();
                // Cuts whose media is not audio get no entry and so also receive no layer gain.
                if (!(cut.getMedia() instanceof AudioMedia)) {
                    Log.e(AudioComposer.class.getSimpleName(), "getAudioRendererObjList: cut.media is not MediaAudio... " + cut);
                    continue;
                }

                segCutWeight = 1.0;
                if (segCut.getSources().size() > 0) {
                    Effect effect = segCut.getSources().get(0);
                    AudioEffect audioEffect = effect.getAudioEffect();
                    segCutWeight = audioEffect.getEffectiveGain();
                    boolean isUpdated = audioEffect.isWeightUpdated();
                    audioEffect.resetWeightUpdated();

                    logDebug("  segmentCut %s, AudioFx %s, weight %f, updated %b", segCut, audioEffect, segCutWeight, isUpdated);
                    hasUpdate |= isUpdated;
                }
                cutMap.put(cut, segCutWeight);
             }
        }
        // 2. Apply SegmentLayerEffect weight
        for (Segment segItem : segment.getSegments()) {
            // This pass must follow the first, since it only scales entries already present; a
            // child cut with no entry, one not listed directly in the segment, is skipped. E.g.
            // gain 0.5 under a layer at 0.8 becomes 0.4, and two layers over one cut multiply
            // both.
            if (segItem instanceof SegmentLayerEffect) {
                SegmentLayerEffect item = (SegmentLayerEffect) segItem;

                AudioEffect audioEffect = item.getEffect().getAudioEffect();
                double leWeight = audioEffect.getEffectiveGain();
                boolean isUpdated = audioEffect.isWeightUpdated();
                audioEffect.resetWeightUpdated();

                logDebug("  SegmentLayerEffect %s, AudioFx %s, weight %f, updated %b", item, audioEffect, leWeight, isUpdated);

                for (Segment child : item.getChildren()) {
                    if (child instanceof SegmentCut) {
                        SegmentCut segCut = (SegmentCut) child;
                        Cut cut = segCut.getCut();
                        if (!(cut.getMedia() instanceof AudioMedia)) {
                            continue;
                        }
                        Double curWeight = cutMap.get(cut);
                        if (curWeight != null) {
                            double newWeight = curWeight.doubleValue() * leWeight;
                            logDebug("    Mixed weight: %.5f cut: %s", newWeight, cut);
                            cutMap.put(cut, newWeight);
                        }
                    }
                }
                // A layer's change counts even if none of its children matched a cut.
                hasUpdate |= isUpdated;
            }
        }

        if (checkUpdated && !hasUpdate)
            return null;

        return cutMap;
    }

    // Debug logging is disabled.
    public static void logDebug(String fmt, Object... args) {
    }
}
