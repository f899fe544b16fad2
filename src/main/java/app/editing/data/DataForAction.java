/*
 * Mutable holder of a clip's action settings: a title flag, two reverse flags, a repeat count,
 * speed progress, and in/out marks in microseconds. It can be duplicated in two ways. copy()
 * returns a new shallow clone, while copyTo() overwrites an existing instance field by field.
 * equals and hashCode both use the same seven fields.
 */
package app.editing.data;

import java.util.Objects;

public class DataForAction extends BaseData implements Cloneable {
    public boolean hasTitle;
    public boolean enableReverse;
    public boolean enableReverseRepeat;
    public int repeatCount;
    public int speedProgress;
    public long markInUs;
    public long markOutUs;

    /**
     * Uses Object.clone(); every field is a primitive, so the clone shares no state with this
     * object. The class implements Cloneable, so clone() does not throw here.
     */
    public DataForAction copy() {
        try {
            return (DataForAction) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * The target must be non-null. It is updated in place rather than replaced, so any existing
     * references to it see the new values.
     */
    public void copyTo(DataForAction dataForAction) {
        dataForAction.hasTitle = this.hasTitle;
        dataForAction.enableReverse = this.enableReverse;
        dataForAction.enableReverseRepeat = this.enableReverseRepeat;
        dataForAction.repeatCount = this.repeatCount;
        dataForAction.speedProgress = this.speedProgress;
        dataForAction.markInUs = this.markInUs;
        dataForAction.markOutUs = this.markOutUs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() means an instance of a subclass never equals a plain DataForAction,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        DataForAction that = (DataForAction) o;
        return hasTitle == that.hasTitle && enableReverse == that.enableReverse && enableReverseRepeat == that.enableReverseRepeat && repeatCount == that.repeatCount && speedProgress == that.speedProgress && markInUs == that.markInUs && markOutUs == that.markOutUs;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects always get equal hash codes.
        return Objects.hash(hasTitle, enableReverse, enableReverseRepeat, repeatCount, speedProgress, markInUs, markOutUs);
    }

    @Override
    public String toString() {
        return "DataForAction{" +
                "hasTitle=" + hasTitle +
                ", enableReverse=" + enableReverse +
                ", enableReverseRepeat=" + enableReverseRepeat +
                ", repeatCount=" + repeatCount +
                ", speedProgress=" + speedProgress +
                ", markInUs=" + markInUs +
                ", markOutUs=" + markOutUs +
                '}';
    }
}
