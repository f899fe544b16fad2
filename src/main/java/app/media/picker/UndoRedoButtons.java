/*
 * Connects an undo and a redo button to a CommandKeeper history for a picker storyboard, whose
 * list and view are reached only through the UndoRedoHost interface. addClip, moveClip and
 * removeClip each wrap a change in a command. The command's redo and undo edit the host, set the
 * media item's favorite and crop flags, notify the RecyclerView adapter and show a message.
 * runAction records the command and refreshes the buttons, and every later history change
 * refreshes them again from canUndo and canRedo. The constructor needs a non-null host, because it
 * calls setModified on it right away.
 */
package app.media.picker;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.undo.CommandKeeper;
import app.undo.Command;
import app.undo.PickerStoryboardCommand;
import app.picker.storyboard.PickerStoryboardItem;

import java.util.Collections;
import java.util.List;

/**
 * Undo/redo buttons for the picker storyboard
 */
public class UndoRedoButtons {
    // [BEGIN] Data Members
    public interface UndoRedoHost {
        /**
         * The constructor calls this once with true, through setHistoryEnabled.
         */
        void setModified(boolean modified);

        RecyclerView.Adapter getAdapter();

        RecyclerView getTimelineView();

        int getClipCount();

        boolean containsClip(String clip);

        void showMessage(String msg);

        void insertClip(PickerStoryboardItem item, int position);

        void removeClipAt(int position);
    }

    /**
     * The command classes reach this field through the static getHost accessor.
     */
    public UndoRedoHost host;
    public ImageView undoButton;
    public ImageView redoButton;
    /**
     * Created by the constructor; every method that uses it checks it for null first.
     */
    public CommandKeeper history;
    // [END] Data Members

    // [BEGIN] Construction Functions
    public UndoRedoButtons(UndoRedoHost host,
                           ImageView undoButton,
                           ImageView redoButton,
                           String historyName) {
        this.undoButton = undoButton;
        this.redoButton = redoButton;
        this.host = host;
        this.history = new CommandKeeper(historyName, null);

        // setHistoryEnabled must come after host is assigned, because it calls host.setModified.
        // updateButtons then sets the initial enabled states before the click listeners are wired.
        setHistoryEnabled(true);
        updateButtons();
        bindClickListeners();
    }

    /**
     * The anonymous command classes use this accessor to reach the host of the enclosing instance.
     */
    public static UndoRedoHost getHost(UndoRedoButtons buttons){
        return buttons.host;
    }
    // [END] Construction Functions

    // [BEGIN] Event Handlers
    private void onUndoClicked(View v) {
        undoAction();
    }

    private void onRedoClicked(View v) {
        redo();
    }
    // [ END ] Event Handlers

    // [BEGIN] Operation Commands
    public final void runAction(Command cmd, CommandKeeper history) {
        // Nothing is recorded when there is no history. Otherwise cmd is added and the buttons are
        // refreshed to reflect the new entry.
        if (history == null) {
            return;
        }
        history.addCommand(cmd);
        updateButtons();
    }

    public void undo() {
        // Clears the whole history rather than stepping back, then refreshes the buttons from the
        // cleared keeper. The undo button calls undoAction, not this method.
        if (history != null) {
            history.clear();
            updateButtons();
        }
    }

    /**
     * <b>Description:</b><br>
     * <code>&nbsp;&nbsp;&nbsp;&nbsp;Add Timeline clips</code><br>
     * Records adding a clip at the end of the storyboard.
     * @param item
     */
    public void addClip(PickerStoryboardItem item) {
        Command cmd = new PickerStoryboardCommand(item) {
            @Override
            public void redo() {
                // Appends at the current count. With 3 clips, the item goes to index 3, the count
                // becomes 4, and notifyItemInserted receives 4 - 1 = 3.
                int count = getHost(UndoRedoButtons.this).getClipCount();
                getHost(UndoRedoButtons.this).insertClip(item, count);
                if (item.mediaItem != null) {
                    item.mediaItem.setFavorite(true);
                    if (item.mediaItem.getExtra() != null) {
                        item.mediaItem.getExtra().setFavorite(true);
                    }
                    if (item.mediaItem.getCropInfo() != null) {
                        item.mediaItem.getCropInfo().setEnabled(true);
                    }

                }
                RecyclerView.Adapter a = getHost(UndoRedoButtons.this).getAdapter();
                if (a != null) {
                    a.notifyItemInserted(getHost(UndoRedoButtons.this).getClipCount() - 1);
                }
                // The message template is formatted with the file path, or with an empty string
                // when the item has no valid file.
                String fn = (item.hasValidFile() ? item.mediaItem.getFilePath() : "");
                String msg = String.format(App.getStringRes(R.string.redo_string) + ": " + App.getStringRes(R.string.undo_redo_add_clip), fn);
                getHost(UndoRedoButtons.this).showMessage(msg);
            }

            @Override
            public void undo() {
                // Removes the last clip, so this relies on the added clip still being last when
                // undo runs, which holds when commands are undone in reverse order.
                int pos = getHost(UndoRedoButtons.this).getClipCount() - 1;
                getHost(UndoRedoButtons.this).removeClipAt(pos);
                // The favorite and crop flags are cleared only when the host still reports the
                // path after the removal.
                if (item.mediaItem != null
                        && getHost(UndoRedoButtons.this).containsClip(item.mediaItem.getFilePath())) {
                    item.mediaItem.setFavorite(false);
                    if (item.mediaItem.getExtra() != null) {
                        item.mediaItem.getExtra().setFavorite(false);
                    }
                    if (item.mediaItem.getCropInfo() != null) {
                        item.mediaItem.getCropInfo().setEnabled(false);
                    }
                }
                RecyclerView.Adapter a = getHost(UndoRedoButtons.this).getAdapter();
                if (a != null) {
                    a.notifyItemRemoved(pos);
                }
                String fn = (item.hasValidFile() ? item.mediaItem.getFilePath() : "");
                String msg = String.format(App.getStringRes(R.string.undo_string) + ": " + App.getStringRes(R.string.undo_redo_add_clip), fn);
                getHost(UndoRedoButtons.this).showMessage(msg);
            }
        };

        runAction(cmd, history);
    }

    public void moveClip(int fromPosition, int toPosition, List<PickerStoryboardItem> pickerStoryboardItems) {
        Command cmd = new PickerStoryboardCommand(fromPosition, toPosition, pickerStoryboardItems) {
            @Override
            public void undo() {
                // Both directions swap the same two positions, so undo reverses what redo did. The
                // message names the item that is now back at fromPosition.
                swapItems(toPosition, fromPosition);
                PickerStoryboardItem c = pickerStoryboardItems.get(fromPosition);
                String fn = (c != null && c.hasValidFile() ? c.mediaItem.getFilePath() : "");
                String msg = String.format(App.getStringRes(R.string.undo_string) + ": " +App.getStringRes(R.string.undo_redo_move_clip), fn);
                getHost(UndoRedoButtons.this).showMessage(msg);
            }

            // Swaps the shared list first, then scrolls to the lower index and notifies the move.
            // If the adapter or timeline view is missing, the view update is skipped but the list
            // is still swapped.
            public final void swapItems(int a, int b) {
                Collections.swap(pickerStoryboardItems, a, b);
                RecyclerView.Adapter adapter = getHost(UndoRedoButtons.this).getAdapter();
                RecyclerView tl = getHost(UndoRedoButtons.this).getTimelineView();
                if (adapter != null && tl != null) {
                    tl.scrollToPosition(Math.min(a, b));
                    adapter.notifyItemMoved(a, b);
                }
            }

            @Override
            public void redo() {
                swapItems(fromPosition, toPosition);
                // After redo, the moved item sits at toPosition, so the message is built from that
                // index.
                PickerStoryboardItem c = pickerStoryboardItems.get(toPosition);
                String fn = (c != null && c.hasValidFile() ? c.mediaItem.getFilePath() : "");
                String msg = String.format(App.getStringRes(R.string.redo_string) + ": " + App.getStringRes(R.string.undo_redo_move_clip), fn);
                getHost(UndoRedoButtons.this).showMessage(msg);
            }
        };

        runAction(cmd, history);
    }

    public void removeClip(final int position, PickerStoryboardItem item) {
        Command cmd = new PickerStoryboardCommand(item, position) {
            @Override
            public void undo() {
                // Reinserts at the recorded position, which restores the item to its old place as
                // long as the list has the same length as just after the removal.
                getHost(UndoRedoButtons.this).insertClip(item, position);
                if (item.mediaItem != null) {
                    item.mediaItem.setFavorite(true);
                    if (item.mediaItem.getExtra() != null) {
                        item.mediaItem.getExtra().setFavorite(true);
                    }
                    if (item.mediaItem.getCropInfo() != null) {
                        item.mediaItem.getCropInfo().setEnabled(true);
                    }
                }
                RecyclerView.Adapter a = getHost(UndoRedoButtons.this).getAdapter();
                if (a != null) {
                    a.notifyItemInserted(position);
                }
                String fn = (item.hasValidFile() ? item.mediaItem.getFilePath() : "");
                String msg = String.format(App.getStringRes(R.string.undo_string) + ": " + App.getStringRes(R.string.undo_redo_remove_clip), fn);
                getHost(UndoRedoButtons.this).showMessage(msg);
            }

            @Override
            public void redo() {
                // Removes by index, not by identity, so whatever item sits at that position is
                // removed.
                getHost(UndoRedoButtons.this).removeClipAt(position);
                if (item.mediaItem != null
                        && getHost(UndoRedoButtons.this).containsClip(item.mediaItem.getFilePath())) {
                    item.mediaItem.setFavorite(false);
                    if (item.mediaItem.getExtra() != null) {
                        item.mediaItem.getExtra().setFavorite(false);
                    }
                    if (item.mediaItem.getCropInfo() != null) {
                        item.mediaItem.getCropInfo().setEnabled(false);
                    }
                }
                RecyclerView.Adapter a = getHost(UndoRedoButtons.this).getAdapter();
                if (a != null) {
                    a.notifyItemRemoved(position);
                }
                String fn = (item.hasValidFile() ? item.mediaItem.getFilePath() : "");
                String msg = String.format(App.getStringRes(R.string.redo_string) + ": " + App.getStringRes(R.string.undo_redo_remove_clip), fn);
                getHost(UndoRedoButtons.this).showMessage(msg);
            }
        };

        runAction(cmd, history);
    }

    public final void redo() {
        if (history == null) {
            return;
        }
        // The redo button calls this method; the buttons are refreshed afterwards so their enabled
        // states follow the history.
        history.redo();
        updateButtons();
    }
    // [END] Operation Commands

    // [BEGIN] Private Helper Functions
    public final void bindClickListeners() {
        // When either button is absent, no listeners are set, and updateButtons also returns
        // early.
        if (undoButton == null || redoButton == null) {
            return;
        }
        undoButton.setOnClickListener(v -> onUndoClicked(v));
        redoButton.setOnClickListener(v -> onRedoClicked(v));
    }

    public final void setHistoryEnabled(boolean enabled) {
        host.setModified(enabled);
    }

    public final void undoAction() {
        if (history == null) {
            return;
        }
        // Calls the history's undo, unlike the public undo method, which clears the history.
        history.undo();
        updateButtons();
    }

    public final void updateButtons() {
        if (undoButton == null || redoButton == null) {
            return;
        }
        // Without a history, both buttons are hidden. With one, they are shown and enabled only as
        // far as canUndo and canRedo allow.
        if (history == null) {
            undoButton.setVisibility(View.INVISIBLE);
            redoButton.setVisibility(View.INVISIBLE);
        } else {
            undoButton.setVisibility(View.VISIBLE);
            redoButton.setVisibility(View.VISIBLE);

            undoButton.setEnabled(history.canUndo());
            redoButton.setEnabled(history.canRedo());
        }
    }
    // [END] Private Helper Functions
}
