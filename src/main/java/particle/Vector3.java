/*
 * Mutable 3D vector: add, normalize, scale and scaleAxes change it in place, while the copy
 * constructor gives an independent copy.
 */
package particle;

public class Vector3
{
    public float valueX;
    public float valueY;
    public float valueZ;

    public Vector3 (float x, float y, float z) {
        this.valueX = x;
        this.valueY = y;
        this.valueZ = z;
    }

    public void add (Vector3 other) {
        valueX += other.valueX;
        valueY += other.valueY;
        valueZ += other.valueZ;
    }

    public float length () {
        return (float) Math.sqrt(valueX*valueX + valueY*valueY + valueZ*valueZ);
    }

    /**
     * A zero-length vector gives NaN components, since each becomes 0 divided by 0.
     */
    public void normalize () {
        float length = length();
        valueX /= length;
        valueY /= length;
        valueZ /= length;
    }

    public void scale (float factor) {
        valueX *= factor;
        valueY *= factor;
        valueZ *= factor;
    }

    /**
     * Per-axis scale, e.g. (2, 3, 4) scaled by (1, 0, 0.5) becomes (2, 0, 2).
     */
    public void scaleAxes (float x, float y, float z) {
        valueX *= x;
        valueY *= y;
        valueZ *= z;
    }

    public Vector3 (Vector3 copy) {
        valueX = copy.valueX;
        valueY = copy.valueY;
        valueZ = copy.valueZ;
    }
}
