/*
 * Undo history entry: undo reverses, redo reapplies, toString describes it.
 */
package app.undo;

public interface Command {
    void redo();

    void undo();

    String toString();
}
