/*
 * Mutable pair of flags recording whether reverse and reverse-repeat are switched on.
 */
package app.editing.data;

public class DataForReverse extends BaseData {
    public boolean reverseEnabled;
    public boolean reverseRepeatEnabled;
}
