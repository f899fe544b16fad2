package app.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The undo history's rules: an edit after an undo drops what could be redone, and the history
 * keeps the latest 25 edits, so undoing past them stops at the oldest kept; a redo with nothing
 * to redo changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandKeeperTest {

    private final List<String> log = new ArrayList<>();

    @Test
    public void newEditDropsRedoAndHistoryKeepsTheLatest25() {
        CommandKeeper keeper = new CommandKeeper("test", null);
        keeper.addCommand(edit("a"));
        keeper.addCommand(edit("b"));
        keeper.undo();
        keeper.addCommand(edit("c"));
        assertFalse(keeper.canRedo());
        keeper.undo();
        keeper.undo();
        assertEquals(List.of("undo b", "undo c", "undo a"), log);

        keeper.clear();
        log.clear();
        for (int i = 1; i <= 26; i++) {
            keeper.addCommand(edit("e" + i));
        }
        while (keeper.canUndo()) {
            keeper.undo();
        }
        assertEquals(25, log.size());
        assertEquals("undo e26", log.get(0));
        assertEquals("undo e2", log.get(24));
    }

    @Test
    public void redoWithNothingToRedoKeepsTheHistory() {
        CommandKeeper keeper = new CommandKeeper("test", null);
        keeper.addCommand(edit("a"));
        keeper.redo();
        keeper.addCommand(edit("b"));
        keeper.undo();
        keeper.undo();
        assertEquals(List.of("undo b", "undo a"), log);
    }

    private Command edit(String name) {
        return new Command() {
            @Override
            public void redo() {
                log.add("redo " + name);
            }

            @Override
            public void undo() {
                log.add("undo " + name);
            }
        };
    }
}
