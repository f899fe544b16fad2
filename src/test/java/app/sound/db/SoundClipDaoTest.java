/*
 * Saves three BGM clips named Rain, two of them identical, and counts the Rain rows in the
 * database.
 */
package app.sound.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.clip.SoundClip;
import app.audio.clip.SoundLibrary;

/**
 * Saved sound clips: clips are told apart by name and file name, so saving one again keeps one row.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundClipDaoTest {

    /**
     * Builds a BGM clip with only its name and file path varying; the name fills three of its
     * string fields.
     */
    private static SoundClip clip(String name, String filePath) {
        return new SoundClip(SoundLibrary.SoundType.BGM, name, "", "", name, name, filePath, "", "",
                true, 0L, 1000L, 0, 0);
    }

    @Test
    public void savingASecondClipWithTheSameNameAgainKeepsOneRowForIt() {
        SoundClipDao dao = new SoundClipDao();
        assertTrue(dao.saveItem(clip("Rain", "/music/rain_a.mp3")));
        assertTrue(dao.saveItem(clip("Rain", "/music/rain_b.mp3")));
        assertTrue(dao.saveItem(clip("Rain", "/music/rain_b.mp3")));

        // rain_a.mp3 and rain_b.mp3 give two rows. The third save repeats rain_b.mp3 and adds
        // none, even though saveItem still returned true.
        assertEquals(2, DatabaseUtils.queryNumEntries(dao.readDb, "SoundClip", "name=?", new String[]{"Rain"}));
    }
}
