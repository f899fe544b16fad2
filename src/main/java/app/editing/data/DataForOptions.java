/*
 * Mutable holder of a labelled option set: repeat count plus reverse, title and time-shift flags.
 */
package app.editing.data;

public class DataForOptions extends BaseData {
    public String label;
    public int repeatCount;
    public boolean enableReverse;
    public boolean enableReverseRepeat;
    public boolean hasTitle;
    public boolean hasTimeShifts;
}
