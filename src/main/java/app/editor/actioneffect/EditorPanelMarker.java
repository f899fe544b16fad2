package app.editor.actioneffect;

/**
 * Interface de marquage.
 */
public interface EditorPanelMarker {
}
