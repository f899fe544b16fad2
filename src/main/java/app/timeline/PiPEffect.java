/*
 * A keyframe placing a picture-in-picture layer at a position: x and y, width and height,
 * whole-number rotation and opacity, under keyframe type 0. Setters return the same object for
 * chaining. Equality compares the position and all six fields, and hashCode combines the same
 * values in the same order with a local hash that treats both zeros alike. The validity checks
 * test that coordinates, size and opacity are finite.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

// Picture-in-Picture Effect
public class PiPEffect extends Keyframe implements Cloneable {

  @SerializedName("x")
  private float x;
  @SerializedName("y")
  private float y;
  @SerializedName("w")
  private float width;
  @SerializedName("h")
  private float height;

  @SerializedName("r")
  private int rotation;

  /**
   * Because a no-arg constructor exists, Gson runs it and a missing "o" key leaves opacity at 1.
   */
  @SerializedName("o")
  private float opacity = 1;

  public PiPEffect() {
    setType(0);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PiPEffect)) return false;
    final PiPEffect that = (PiPEffect) obj;
    if (this.position != that.position) return false;
    if (this.x != that.x) return false;
    if (this.y != that.y) return false;
    if (this.width != that.width) return false;
    if (this.height != that.height) return false;
    if (this.rotation != that.rotation) return false;
    if (this.opacity != that.opacity) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int h = hash(position);
    h = 31 * h + hash(x);
    h = 31 * h + hash(y);
    h = 31 * h + hash(width);
    h = 31 * h + hash(height);
    h = 31 * h + rotation;
    h = 31 * h + hash(opacity);
    return h;
  }

  /**
   * Both zeros return 0 since 0.0 and -0.0 have different bits yet compare equal; otherwise the
   * double's high and low 32 bits are XORed, so 1.0 gives 0x3FF00000.
   */
  private static int hash(double v) {
    if (v == 0) return 0;
    long bits = Double.doubleToLongBits(v);
    return (int) (bits ^ (bits >>> 32));
  }

  public PiPEffect copy() {
    try {
      return (PiPEffect) this.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }

  public float getOpacity() {
    return opacity;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  public int getRotation() {
    return rotation;
  }

  public float getHeight() {
    return height;
  }

  public float getWidth() {
    return width;
  }

  public boolean isOpacityValid() {
    return isFinite(opacity);
  }

  /**
   * Tests the x/y placement, not the keyframe's timeline position.
   */
  public boolean isPositionValid() {
    return isFinite(x) && isFinite(y);
  }

  @Override
  public String toString() {
    return String.format(
        "PiPEffect{" +
            "type = %s, " +
            "p = %.2f, " +
            "(x, y) = (%.3f, %.3f), " +
            "(w, h) = (%.3f, %.3f), " +
            "r = %s, " +
            "o = %s}",
        type,
        position,
        x, y,
        width, height,
        rotation,
        opacity);
  }

  public boolean isSizeValid() {
    return isFinite(width) && isFinite(height);
  }

  public PiPEffect setOpacity(float opacity) {
    this.opacity = opacity;
    return this;
  }

  /**
   * Sets x and y; the one-argument setPosition used by the float constructor sets the keyframe
   * position instead.
   */
  public PiPEffect setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public PiPEffect setRotation(int rotation) {
    this.rotation = rotation;
    return this;
  }

  public PiPEffect setSize(float width, float height) {
    this.width = width;
    this.height = height;
    return this;
  }

  public PiPEffect(float position) {
    this();
    setPosition(position);
  }
}
