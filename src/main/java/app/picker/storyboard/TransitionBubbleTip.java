/*
 * Declares the new-feature tip for the transition bubble as a NewFeatureTracker with one enum
 * constant. The constant exposes its keys and numbers through the NewFeatureInfo methods.
 */
package app.picker.storyboard;

import app.editor.actioneffect.NewFeatureTracker;
import app.editor.actioneffect.NewFeatureTracker.NewFeatureInfo;

public final class TransitionBubbleTip extends NewFeatureTracker {

    // -- config

    public enum TipId implements NewFeatureInfo {

        /**
         * Constructor arguments are, in order: pinned flag, priority, seen-flag key and preference
         * key.
         */
        TRANSITION_BUBBLE(true, 0, "SEEN_IN_TRANSITION_BUBBLE", "KEY_SEEN_TRANSITION_BUBBLE");

        public final boolean persistent;
        public final int priority;
        public final String seenFlag;
        public final String prefKey;

        TipId(boolean pin, int priority, String seenFlag, String prefKey) {
            this.persistent = pin;
            this.priority = priority;
            this.seenFlag = seenFlag;
            this.prefKey = prefKey;
        }

        @Override
        public String getVersionKey() {
            // The preference key serves as the version key; getVersion returns the priority and
            // isPinned returns the persistent flag boxed.
            return this.prefKey;
        }

        @Override
        public String getSeenKey() { return this.seenFlag; }

        @Override
        public Boolean isPinned() {
            return this.isPersistent();
        }

        @Override
        public int getVersion() {
            return this.priority;
        }

        public boolean isPersistent() {
            return this.persistent;
        }
    }

}
