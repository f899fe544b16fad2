/*
 * Enum of analytics action labels, each carrying its string value.
 */
package app.analytics;

public enum UnoEventAction {
    ACTION("action");

    public final String value;

    UnoEventAction(String action) {
        value = action;
    }
}
