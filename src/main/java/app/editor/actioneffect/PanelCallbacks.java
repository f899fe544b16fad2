package app.editor.actioneffect;

import app.undo.CommandKeeper;

/**
 * Basic callbacks for an edit panel.
 */
public interface PanelCallbacks {
    /**
     * Handles a cancel event.
     */
    void cancel();

    /**
     * Executes an apply operation.
     */
    void apply();

    /**
     * Returns the command keeper used for the editing operations.
     * @return The command keeper
     */
    CommandKeeper getCommandKeeper();
}
