package app.editor.actioneffect;

/**
 * Receives a panel's cancel, apply and reset actions.
 */
public interface PanelCallback {

	void onCancel();

	void onApply();

	void onReset();
}
