/*
 * Plain holder for one sampled frame: five three-component float channels.
 */
package anim.curve;

public class InterpolatedValues {
    public float[] anchor = new float[3];
    public float[] position = new float[3];
    public float[] scale = new float[3];
    public float[] rotation = new float[3];
    public float[] opacity = new float[3];
}
