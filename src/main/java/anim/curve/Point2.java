/*
 * Mutable 2D point whose float coordinates both start at zero.
 */
package anim.curve;

public class Point2 {
    public float x = 0.0f;
    public float y = 0.0f;
};
