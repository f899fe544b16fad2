/*
 * Checks that every cut a layer's transitions refer to is present in one of that layer's two
 * tracks. validate walks a stream's groups, validateClip takes each group's layer, and
 * validateTimeline tests each transition cut with containsCut. A null stream, null layer or null
 * transition list counts as valid. The first cut that fails is logged with its media path, and the
 * result is false.
 */
package app.timeline2;

import android.util.Log;

import java.util.Iterator;

/**
 * This class is to check exception cases that need to skip the movie.
 */
public class MovieValidator {

    private static final String TAG = "MovieValidator";

    public MovieValidator() {
    }

    /**
     * Matches by identity (==), not equals, so an equal but separate Cut object counts as missing.
     */
    public final boolean containsCut(Cut cut, Track track) {
        for(Cut cutCandidate : track.getCuts()) {
            if(cut == cutCandidate) {
                return true;
            }
        }
        return false;
    }

    public final boolean validateClip(Group clip) {
        Layer timeline = clip.getLayer();

        if(timeline == null) {
            return true;
        }

        return validateTimeline(timeline);
    }

    public final boolean validateTimeline(Layer timeline) {
        if(timeline == null) {
            return true;
        }

        Track[] tracks = new Track[]{
                timeline.getTrack1(), timeline.getTrack2()
        };

        for(Track track : tracks) {
            if(track != null) {
                track.getCuts();
            }
        }

        if(timeline.getTransitions() != null) {
            for (Transition transition : timeline.getTransitions()) {
                for(Cut cut : transition.getCuts()) {
                    // A cut passes when it is in track1 or track2; a null track counts as not
                    // containing it.
                    if(!(timeline.getTrack1() != null && containsCut(cut, timeline.getTrack1()))
                            && !(timeline.getTrack2() != null && containsCut(cut, timeline.getTrack2()))) {
                        Log.e(TAG, "[" + cut.getMedia().getPath() + "] ERROR: cut is not in track1 or track2");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public boolean validate(MediaStream stream) {
        if(stream == null) {
            Log.w(TAG, "validate: stream == null");
            return true;
        }

        // Stops at the first group that fails, so later groups are not checked.
        for(Group clip : stream.getGroups()) {
            if(!validateClip(clip)) {
                return false;
            }
        }

        return true;
    }

}
