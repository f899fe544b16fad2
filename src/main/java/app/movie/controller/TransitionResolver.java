/*
 * Picks a numeric layout type from the first clip of a Project's main track (1) and tail track
 * (3), and reports whether the choice was forced. finishType then acts on type 2 by calling
 * TimelineEditor.swapVideoAndAudio. TRANSITION_NAMES labels types 0 to 2 by index.
 */
package app.movie.controller;

import app.timeline.Clip;
import app.timeline.ClipTypes;
import app.timeline.Project;
import app.timeline.TimelineEditor;

public class TransitionResolver {

    public static final class TransitionChoice {
        public int type;
        public boolean changed;

        public TransitionChoice(int type, boolean changed) {
            this.type = type;
            this.changed = changed;
        }
    }

    public static final String[] TRANSITION_NAMES = new String[]{
            "unset",
            "1_Title_2_Sticker",
            "1_Sticker_2_Title"
    };

    /**
     * With modified set, the type is reset from what exists. No clips gives 0. Only a sticker-like
     * tail gives 2, with changed true if the type was not already 2. Only a title-like main clip
     * gives 1. Any other mix keeps the passed type. Without modified, only type 0 is resolved. A
     * title main with a sticker tail gives 1, and the reverse gives 2. A tail clip alone sets 1 or
     * 2 with changed true. Any other pair that includes a tail clip gives 0.
     */
    public static TransitionChoice resolveType(int type, Project proj, boolean modified) {
        boolean changed = false;
        if (proj == null) {
            return new TransitionChoice(type, false);
        }

        int lead = proj.getClipCount(1);
        int trail = proj.getClipCount(3);

        Clip leadClip = null;
        Clip trailClip = null;

        if (lead > 0) {
            leadClip = proj.getClip(1, 0).getClip();
        }

        if (trail > 0) {
            trailClip = proj.getClip(3, 0).getClip();
        }

        if (modified) {
            if (leadClip == null && trailClip == null) {
                type = 0;
            } else if (leadClip == null && isStickerLike(trailClip)) {
                changed = type != 2;
                type = 2;
            } else if (isTitleLike(leadClip) && trailClip == null) {
                type = 1;
            }
        } else if (type == 0) {
            if (isTitleLike(leadClip) && isStickerLike(trailClip)) {
                type = 1;
            } else if (isStickerLike(leadClip) && isTitleLike(trailClip)) {
                type = 2;
            } else if (leadClip == null && trailClip == null) {
                type = 0;
            } else if (trailClip != null) {
                if (leadClip == null) {
                    if (isTitleLike(trailClip)) {
                        type = 1;
                        changed = true;
                    } else if (isStickerLike(trailClip)) {
                        type = 2;
                        changed = true;
                    }
                } else {
                    type = 0;
                }
            } else if (isTitleLike(leadClip)) {
                type = 1;
            } else if (isStickerLike(leadClip)) {
                type = 2;
            }
        }

        return new TransitionChoice(type, changed);
    }

    /**
     * Stickers and color clips both count.
     */
    public static boolean isStickerLike(Clip clip) {
        return ClipTypes.isStickerOrColorClip(clip);
    }

    public static boolean isTitleLike(Clip clip) {
        return ClipTypes.isGroupClip(clip) || ClipTypes.isSubtitleClip(clip);
    }

    public static void finishType(int type, Project proj) {
        if (type == 2) {
            TimelineEditor.swapVideoAndAudio(proj);
        }
    }
}
