/*
 * Null-tolerant downcasts from a timeline unit's clip to concrete clip types, shared through one
 * static instance. Each cast reads the unit's clip and returns it only when it is an instance of
 * the target type, otherwise null. getText builds on the Track2 cast.
 */
package app.timeline;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ClipCastHolder {
    /**
     * Built through the marker constructor, which ignores its argument and delegates to the
     * no-argument one.
     */
    public static final ClipCasts casts = new ClipCasts(null);

    public static final class ClipCasts
    {
        public ClipCasts()
        {
        }

        public final Track2 asTextClip(TimelineUnit unit) {
            // A null unit gives a null clip, and instanceof is false for null, so every cast
            // returns null instead of throwing.
            Clip clip = unit != null ? unit.getClip() : null;
            return clip instanceof Track2 ?
                    (Track2)clip : null;
        }

        public final EditorProject asMediaClip(TimelineUnit unit) {
            Clip clip = unit != null ? unit.getClip() : null;
            return clip instanceof EditorProject ?
                    (EditorProject)clip : null;
        }

        public final TextStyle asEffectClip(TimelineUnit unit) {
            Clip clip = unit != null ? unit.getClip() : null;
            return clip instanceof TextStyle ?
                    (TextStyle)clip : null;
        }

        public final MediaClip asColorClip(TimelineUnit unit) {
            Clip clip = unit != null ? unit.getClip() : null;
            return clip instanceof MediaClip ?
                    (MediaClip)clip : null;
        }

        /**
         * Returns the Track2 title, or an empty string when the unit is null, its clip is not a
         * Track2, or the title is null.
         */
        public final String getText(TimelineUnit unit) {
            Track2 clip = this.asTextClip(unit);
            if (clip != null)
            {
                String title = clip.getTitle();
                if (title != null)
                {
                    return title;
                }
            }
            return "";
        }

        /**
         * The marker argument is never read.
         */
        public ClipCasts(DefaultConstructorMarker marker)
        {
            this();
        }
    }
}
