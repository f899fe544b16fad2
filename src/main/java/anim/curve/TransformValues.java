/*
 * Holds four three-component vectors (anchor point, position, scale and rotation), each chosen by
 * a TransformType. Both methods accept a play time but never read it, so the stored values do not
 * change with time. getValue hands out copies, and setValue copies the input in.
 */
package anim.curve;

public class TransformValues {
    public float[] anchorPoint = new float[3];
    public float[] position = new float[3];
    public float[] scale = new float[3];
    public float[] rotation = new float[3];

    /**
     * Returns a fresh three-element copy, so callers cannot change the stored vector through it.
     * An unrecognized or null type yields null.
     */
    public float[] getValue(float nPlayTime, TransformType type) {
        float[] retVal;
        if (TransformType.TT_AnchorPoint == type) {
            retVal = new float[anchorPoint.length];
            System.arraycopy(anchorPoint, 0, retVal, 0, anchorPoint.length);
        } else if (TransformType.TT_Position == type) {
            retVal = new float[position.length];
            System.arraycopy(position, 0, retVal, 0, position.length);
        } else if (TransformType.TT_Scale == type) {
            retVal = new float[scale.length];
            System.arraycopy(scale, 0, retVal, 0, scale.length);
        } else if (TransformType.TT_Rotation == type) {
            retVal = new float[rotation.length];
            System.arraycopy(rotation, 0, retVal, 0, rotation.length);
        } else {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Copies one to three values into the leading slots and leaves the rest unchanged. For
     * example, setting scale {2, 2} on {1, 1, 1} gives {2, 2, 1}. An empty or longer array returns
     * E_INVALIDARG, and an unrecognized or null type returns E_FAIL.
     */
    public HResult setValue(float nPlayTime, TransformType type, float[] values) {
        if (values == null) {
            return HResult.E_INVALIDARG;
        }
        HResult ret = HResult.S_OK;
        if (TransformType.TT_AnchorPoint == type) {
            if (0 >= values.length || values.length > 3) {
                ret = HResult.E_INVALIDARG;
            } else {
                System.arraycopy(values, 0, anchorPoint, 0, values.length);
            }
        } else if (TransformType.TT_Position == type) {
            if (0 >= values.length || values.length > 3) {
                ret = HResult.E_INVALIDARG;
            } else {
                System.arraycopy(values, 0, position, 0, values.length);
            }
        } else if (TransformType.TT_Scale == type) {
            if (0 >= values.length || values.length > 3) {
                ret = HResult.E_INVALIDARG;
            } else {
                System.arraycopy(values, 0, scale, 0, values.length);
            }
        } else if (TransformType.TT_Rotation == type) {
            if (0 >= values.length || values.length > 3) {
                ret = HResult.E_INVALIDARG;
            } else {
                System.arraycopy(values, 0, rotation, 0, values.length);
            }
        } else {
            ret = HResult.E_FAIL;
        }

        return ret;
    }
}
