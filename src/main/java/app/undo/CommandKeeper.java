/*
 * Bounded undo/redo history for one editor: commands holds at most 25 entries and currentIndex
 * marks the last applied one, with -1 meaning none. undo runs the entry at the index then steps
 * back, redo steps forward then runs it, and addCommand discards entries past the index before
 * pushing.
 */
package app.undo;

import android.content.Context;
import android.util.Log;

import com.en.creative.video.editing.App;

import app.movie.controller.EditorFragment;

import java.util.ArrayList;

public class CommandKeeper {
    public static final String TAG = "a";
    public final String tag;

    public EditorFragment owner;

    public Context context;

    public final ArrayList<Command> commands = new ArrayList<>();
    public int currentIndex = -1;
    public CommandKeeper(String group, EditorFragment owner) {
        this.tag = TAG + "::" + group;
        Log.e(tag, "create CommandKeeper");
        this.owner = owner;
        this.context = App.getAppContext();
    }

    /**
     * Worked example: with 5 commands and currentIndex 2 (two undone), removeUnusedCommands drops
     * indices 4 and 3, then pushCommand makes the index 3 and appends, leaving 4 entries.
     */
    public void addCommand(Command command) {
        Log.e(tag, "Before addCommand: mCurrentIndex = " + currentIndex);
        Log.e(tag, "addCommand: " + command.toString());
        removeUnusedCommands();
        pushCommand(command);
        Log.e(tag, "Finish addCommand: mCurrentIndex = " + currentIndex);
    }

    public void clear() {
        Log.e(tag, "Clear all command");
        resetIndex();
        commands.clear();
    }

    public final void removeUnusedCommands() {
        while (commands.size() - 1 != currentIndex) {
            Log.e(tag, "clear Unused commands" + commands.size());
            commands.remove(commands.size() - 1);
        }
    }

    public void redo() {
        Log.e(tag, "doRedo");
        if (!canRedo()) {
            return;
        }
        currentIndex++;
        if (currentIndex < 0) {
            return;
        } else if (currentIndex < commands.size()) {
            Command command = commands.get(currentIndex);
            Log.e(tag, "doRedo: " + command.toString());
            command.redo();
        }

        Log.e(tag, "doRedo: mCurrentIndex = " + currentIndex);
    }

    public void undo() {
        Log.e(tag, "doUndo");
        if (currentIndex < 0) {
            return;
        } else if (currentIndex < commands.size()) {
            Command command = commands.get(currentIndex);
            Log.e(tag, "doUndo: " + command.toString());
            command.undo();
        }
        currentIndex--;

        Log.e(tag, "doUndo: mCurrentIndex = " + currentIndex);
    }

    public boolean canRedo() {
        return currentIndex < commands.size() - 1;
    }

    public boolean canUndo() {
        return currentIndex >= 0;
    }

    public final boolean isFull() {
        return 25 == commands.size();
    }

    public final void resetIndex() {
        currentIndex = -1;
    }

    /**
     * addCommand trims first, so a full list here has currentIndex 24. The oldest entry is dropped
     * and the index stays 24, now naming the new command appended at the end.
     */
    public final void pushCommand(Command command) {
        if (isFull()) {
            commands.remove(0);
        } else {
            currentIndex++;
        }
        commands.add(command);
    }

    /**
     * Returns the most recent applied command of type T, searching from currentIndex down to 0.
     * Undone entries past the index are skipped, and null comes back if none matches or nothing is
     * applied.
     */
    public <T> T findCommand(Class<T> clazz) {
        for (int index = currentIndex; 0 <= index; index--) {
            Command command = commands.get(index);
            try {
                return clazz.cast(command);
            } catch (ClassCastException e) {
                // not of the requested type, try an earlier command
            }
        }
        return null;
    }
}
