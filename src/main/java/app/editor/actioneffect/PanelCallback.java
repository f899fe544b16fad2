package app.editor.actioneffect;

import app.undo.CommandKeeper;

/**
 * What the editor asks of its main panel: undo and redo, the return to the main panel after a
 * tool panel closes, and which tool buttons to show for the selected clip (video, photo or colour
 * board).
 */
public interface PanelCallback {

	void onUndo();

	void onRedo();

	void onAttachPanel();

	void showActionButtons();

	void showKenBurnsButton();

	void showEditMenu();

	CommandKeeper getCommandKeeper();
}
