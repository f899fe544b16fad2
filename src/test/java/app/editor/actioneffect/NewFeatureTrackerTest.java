package app.editor.actioneffect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The "new" badges on the editor's tool buttons: a tool counts as new until it is seen at its
 * version, and raising the version makes it new again; only pinned tools report a version bump.
 */
@RunWith(RobolectricTestRunner.class)
public class NewFeatureTrackerTest {

    /** A feature under the tracker's contract, at a version the test chooses. */
    private static NewFeatureTracker.NewFeatureInfo feature(int version, boolean pinned) {
        return new NewFeatureTracker.NewFeatureInfo() {
            @Override
            public String getVersionKey() {
                return "TEST_VERSION";
            }

            @Override
            public String getSeenKey() {
                return "TEST_SEEN";
            }

            @Override
            public Boolean isPinned() {
                return pinned;
            }

            @Override
            public int getVersion() {
                return version;
            }
        };
    }

    @Test
    public void aToolIsNewUntilSeenAndAgainAfterAVersionBump() {
        NewFeatureTracker tracker = new NewFeatureTracker();
        assertTrue(tracker.isUnseen(feature(3, false)));

        tracker.markSeen(feature(3, false));
        assertFalse(tracker.isUnseen(feature(3, false)));
        assertTrue(tracker.isUnseen(feature(4, false)));
        // A fresh tracker reads the same stored state.
        assertFalse(new NewFeatureTracker().isUnseen(feature(3, false)));
    }

    @Test
    public void onlyPinnedToolsReportAVersionBump() {
        NewFeatureTracker tracker = new NewFeatureTracker();
        assertFalse(tracker.isUnseenOnVersionBump(feature(2, false)));
        assertTrue(tracker.isUnseenOnVersionBump(feature(2, true)));

        tracker.markVersionSeen(feature(2, true));
        assertFalse(tracker.isUnseenOnVersionBump(feature(2, true)));
        // Marking the version seen leaves the seen flag alone.
        assertTrue(tracker.isUnseen(feature(2, true)));
    }
}
