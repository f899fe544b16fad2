package app.editing.data;

import app.timeline.ClipTiming;
import app.timeline.RoiEffect;

import java.util.Arrays;

/**
 * Trim settings, including a time-shift array and a RoiEffect that are shared or copied depending
 * on the copy method used.
 */
public class DataForTrim extends BaseData implements Cloneable {
    public int degree;
    public long beginUs;
    public boolean hasTimeShifts;
    public ClipTiming[] timeShifts;
    public boolean hasTitle;
    public long indicatorUs;
    public RoiEffect roiEffect;
    public long lengthUs;
    public long offsetUs;

    /**
     * Shallow clone: the result shares the timeShifts array and the roiEffect object with this
     * instance, unlike copyTo().
     */
    public DataForTrim copy() {
        try {
            return (DataForTrim) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Gives the target its own timeShifts array, though the elements are still shared, and a
     * RoiEffect.copy(), or no RoiEffect where this has none (a clip without a crop). The
     * timeShifts array must be non-null.
     */
    public void copyTo(DataForTrim dataForTrim) {
        dataForTrim.degree = this.degree;
        dataForTrim.beginUs = this.beginUs;
        dataForTrim.hasTimeShifts = this.hasTimeShifts;
        dataForTrim.timeShifts = this.timeShifts.clone();
        dataForTrim.hasTitle = this.hasTitle;
        dataForTrim.indicatorUs = this.indicatorUs;
        dataForTrim.roiEffect = this.roiEffect == null ? null : this.roiEffect.copy();
        dataForTrim.lengthUs = this.lengthUs;
        dataForTrim.offsetUs = this.offsetUs;
    }

    @Override
    public String toString() {
        return "DataForTrim{" +
                "degree=" + degree +
                ", beginUs=" + beginUs +
                ", hasTimeShifts=" + hasTimeShifts +
                ", timeShifts=" + Arrays.toString(timeShifts) +
                ", hasTitle=" + hasTitle +
                ", indicatorUs=" + indicatorUs +
                ", roiEffect=" + roiEffect +
                '}';
    }
}
