/*
 * Holds one layer's identity and display flags plus a three-component offset and anchor point,
 * with setters that copy values into those fixed arrays.
 */
package anim.curve;

import java.util.ArrayList;
import java.util.List;

public class Layer {
    public int index;
    public boolean visible;
    public boolean locked;
    public String name;
    public float[] offset = new float[3];
    public float[] anchorPoint = new float[3];
    public List<Integer> childIds;

    /**
     * childIds starts empty, and offset and anchor point start at zero from array initialisation.
     */
    public Layer(int i, String name, boolean visible, boolean locked) {
        this.index = i;
        this.visible = visible;
        this.locked = locked;
        this.name = name;
        this.childIds = new ArrayList<>();
    }

    /**
     * Returns the internal array itself, so writes through it change the layer's offset directly;
     * getAnchorPoint behaves the same way.
     */
    public float[] getOffset() {
        return this.offset;
    }

    public float[] getAnchorPoint() {
        return this.anchorPoint;
    }

    public void setOffset(float x, float y, float z) {
        float[] fArray = this.offset;
        fArray[0] = x;
        fArray[1] = y;
        fArray[2] = z;
    }

    /**
     * An array with fewer than three elements is ignored without any signal, and elements past
     * index 2 are never read.
     */
    public void setOffset(float[] v) {
        if (v.length < 3) {
            return;
        }
        this.offset[0] = v[0];
        this.offset[1] = v[1];
        this.offset[2] = v[2];
    }

    public void setAnchorPoint(float x, float y, float z) {
        float[] fArray = this.anchorPoint;
        fArray[0] = x;
        fArray[1] = y;
        fArray[2] = z;
    }

    /**
     * Uses the same three-element rule as setOffset(float[]).
     */
    public void setAnchorPoint(float[] v) {
        if (v.length < 3) {
            return;
        }
        this.anchorPoint[0] = v[0];
        this.anchorPoint[1] = v[1];
        this.anchorPoint[2] = v[2];
    }
}
