/*
 * A keyframe that holds one mask's settings: type, center, rotation, size, feather and an inverse
 * flag, each read and written by Gson under its JSON name. The constructor tags the keyframe with
 * type 2. equals and hashCode compare the inherited position plus every mask field. copy wraps
 * clone for callers that do not want the checked exception.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

public class MaskParams extends Keyframe implements Cloneable {

    @SerializedName("maskType")
    private int maskType;

    @SerializedName("centerPositionX")
    private float centerPositionX;

    @SerializedName("centerPositionY")
    private float centerPositionY;

    @SerializedName("rotation")
    private float rotation;

    @SerializedName("sizeX")
    private float sizeX;

    @SerializedName("sizeY")
    private float sizeY;

    @SerializedName("feather")
    private float feather;

    @SerializedName("inverse")
    private boolean inverse;

    /**
     * Sets the inherited keyframe type to 2 so this keyframe is told apart from other Keyframe
     * subclasses that share the base class.
     */
    public MaskParams() {
        super();
        setType(2);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails instanceof, so equals(null) returns false.
        if (!(other instanceof MaskParams))
            return false;

        MaskParams another = (MaskParams) other;
        if (position != another.position)
            return false;
        if (maskType != another.maskType)
            return false;
        if (centerPositionX != another.centerPositionX)
            return false;
        if (centerPositionY != another.centerPositionY)
            return false;
        if (rotation != another.rotation)
            return false;
        if (sizeX != another.sizeX)
            return false;
        if (sizeY != another.sizeY)
            return false;
        if (feather != another.feather)
            return false;
        if (inverse != another.inverse)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Adding 0.0f turns -0.0f into 0.0f, so values that equals treats as equal (-0.0f == 0.0f
        // under !=) also give the same hash.
        return hash(position + 0.0f, maskType, centerPositionX + 0.0f, centerPositionY + 0.0f, sizeX + 0.0f, sizeY + 0.0f, rotation + 0.0f, feather + 0.0f, inverse);
    }

    /**
     * Returns null, after printing the stack trace, if clone throws, so callers must handle a null
     * result.
     */
    public MaskParams copy() {
        MaskParams copy = null;
        try {
            copy = (MaskParams) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }
}
