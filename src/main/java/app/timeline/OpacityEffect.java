/*
 * A keyframe carrying an opacity value at a position, created with keyframe type 1; setters return
 * the same object for chaining, and copy prints the failure and returns null if cloning throws.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

public class OpacityEffect extends Keyframe implements Cloneable {

  @SerializedName("o")
  private float opacity;

  public OpacityEffect() {
    setType(1);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof OpacityEffect)) return false;
    final OpacityEffect that = (OpacityEffect) obj;
    if (this.position != that.position) return false;
    // Float != makes 0.0f and -0.0f equal and NaN unequal to itself.
    if (this.opacity != that.opacity) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return hash(position, opacity);
  }

  public OpacityEffect copy() {
    try {
      return (OpacityEffect) this.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }

  public float getOpacity() {
    return opacity;
  }

  public boolean isOpacityValid() {
    // Rejects NaN and infinities; the default opacity of 0 passes.
    return isFinite(opacity);
  }

  public OpacityEffect setOpacity(float opacity) {
    this.opacity = opacity;
    return this;
  }

  public OpacityEffect(float position) {
    this();
    setPosition(position);
  }
}
