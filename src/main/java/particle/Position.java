/*
 * Mutable 3D point: translate and add shift it in place, while the copy constructor gives an
 * independent point, so a copy can be offset without moving the source.
 */
package particle;

public class Position
{
    public float posX;
    public float posY;
    public float posZ;

    public Position (float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public void translate (float x, float y, float z) {
        posX += x;
        posY += y;
        posZ += z;
    }

    public void add (Vector3 offset) {
        posX += offset.valueX;
        posY += offset.valueY;
        posZ += offset.valueZ;
    }

    public Position (Position copy) {
        posX = copy.posX;
        posY = copy.posY;
        posZ = copy.posZ;
    }
}
