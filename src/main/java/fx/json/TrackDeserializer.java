/*
 * Parses a track with a Gson whose TimelineUnit adapter, ClipItemDeserializer, handles its units
 * and, through it, their clips. Two fix-ups then run on the result, and they touch separate state.
 * applyAudioGain sets the volume from "audioGain" or a default when "volume" is absent. For video
 * and sticker tracks, fixTransitions removes units whose duration is zero or negative and adjusts
 * the out-transition of the media clip just before each removed media unit.
 */
package fx.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.effect.loader.EffectManager;
import app.timeline.ClipEffect;
import app.timeline.MediaClip;
import app.timeline.Track;
import app.timeline.TimelineUnit;
import app.timeline2.Transition;

import java.lang.reflect.Type;

public class TrackDeserializer implements JsonDeserializer<Track> {

    public final Gson gson = new GsonBuilder()
            .registerTypeAdapter(TimelineUnit.class, new ClipItemDeserializer())
            .create();

    @Override
    public Track deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonTrack = json.getAsJsonObject();
        Track track = gson.fromJson(jsonTrack, Track.class);

        applyAudioGain(track, jsonTrack);

        fixTransitions(track);
        return track;
    }

    // Removes units without duration and repairs the out-transition of the media clip before each
    public final void fixTransitions(Track track) {
        // Tracks that are neither video nor sticker keep their zero-length units.
        if (!track.isVideo() && !track.isSticker()) {
            return;
        }

        // Walking backwards means removing unit i never shifts the indices still to be visited.
        // The unit at i - 1 has not been checked yet and may itself be removed later.
        for (int i = track.getUnitCount() - 1; i >= 0; i--) {
            TimelineUnit item = track.getUnit(i);
            if (item.getDurationUs() <= 0) {
                // The transition repair runs only when the removed unit holds a MediaClip; other
                // zero-length units are dropped without touching their neighbours.
                if (item.getClip() instanceof MediaClip) {
                    TimelineUnit former = null;
                    int preIndex = i - 1;
                    if (preIndex >= 0) {
                        former = track.getUnit(preIndex);
                    }
                    TimelineUnit latter = null;
                    int postIndex = i + 1;
                    // Higher indices have already been processed, so any following unit found here
                    // has a positive duration.
                    if (postIndex < track.getUnitCount()) {
                        latter = track.getUnit(postIndex);
                    }
                    if (former != null && (former.getClip() instanceof MediaClip)) {
                        MediaClip clip = (MediaClip) former.getClip();
                        if (clip.getOutTransition() != null) {
                            // When nothing follows, the preceding clip becomes the last one, and
                            // its out-transition is cleared.
                            if (latter == null) {
                                clip.setOutTransition(null);
                                System.out.println("Reset former.postTransition to null");
                            } else if (!Transition.isNoTransition(clip.getOutTransition().effect)) {
                                ClipEffect noTrans = new ClipEffect(EffectManager.getEffect("private_", "NoTransition"));
                                noTrans.setDurationUs(2_000_000L);
                                clip.setOutTransition(noTrans);
                                System.out.println("Reset former.postTransition to noTransition");
                            } else {
                                // An existing no-transition is resized to half of the smallest of
                                // 4,000,000 and the two neighbour durations. For example,
                                // 3,000,000 and 10,000,000 give 1,500,000, and two neighbours both
                                // over 4,000,000 give 2,000,000.
                                long maxDuration = 4_000_000L;
                                long duration = Math.min(maxDuration, Math.min(former.getDurationUs(), latter.getDurationUs())) / 2;
                                clip.getOutTransition().setDurationUs(duration);
                                System.out.println("Reset former.postTransition duration to " + duration);
                            }
                        }
                    }
                }

                // Every zero-length unit on these tracks is removed, whatever clip it holds.
                track.removeUnit(item);
            }
        }
    }

    // Without a "volume" entry, the volume comes from "audioGain" or defaults to 0.25
    public final void applyAudioGain(Track track, JsonObject json) {
        // Only the presence of the key is checked; when "volume" exists, the value Gson already
        // read into the track is kept.
        JsonElement volumeObject = json.get("volume");
        if (volumeObject != null) {
            return;
        }

        JsonElement audioGainObject = json.get("audioGain");
        if (audioGainObject == null){
            // For example, {"audioGain": 0.8} gives a volume of 0.8, and a track with neither key
            // gets 0.25.
            track.setVolume(0.25f);
        } else {
            track.setVolume(audioGainObject.getAsFloat());
        }
    }
}
