/*
 * Base keyframe holding a float position and an integer type, serialized as "p" and "type".
 * KeyframeMap files each keyframe under its position.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Keyframe
{
    @SerializedName("p")
    public float position;

    @SerializedName("type")
    public int type = 0;

    /**
     * Delegates to Arrays.hashCode over the arguments, so their order changes the result.
     */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * False for NaN and for either infinity.
     */
    public static boolean isFinite(float f)
    {
        return !(Float.isNaN(f) || Float.isInfinite(f));
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position)
    {
        this.position = position;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
