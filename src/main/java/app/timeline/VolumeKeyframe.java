/*
 * Keyframe with a microsecond time and a weight. Equality and hash both cover position, timeUs and
 * weight. copy relies on the shallow clone, which suffices because every field is primitive.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

public class VolumeKeyframe extends Keyframe implements Cloneable
{
    @SerializedName("timeUS")
    private long timeUs;

    @SerializedName("weight")
    private float weight;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VolumeKeyframe)) {
            return false;
        }
        VolumeKeyframe kf = (VolumeKeyframe) obj;
        if (this.position != kf.position) {
            return false;
        }
        if (this.timeUs != kf.timeUs) {
            return false;
        }
        return this.weight == kf.weight;
    }

    @Override
    public int hashCode()
    {
        // Arguments are boxed to Float, Long and Float before Arrays.hashCode.
        return Keyframe.hash(position, timeUs, weight);
    }

    public VolumeKeyframe copy()
    {
        VolumeKeyframe kf = null;
        try
        {
            // Returns null only if clone throws. The class is Cloneable, so Object.clone does not
            // throw here.
            kf = (VolumeKeyframe)clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return kf;
    }
}
