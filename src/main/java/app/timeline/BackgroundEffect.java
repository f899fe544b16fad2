/*
 * Fills its host with one solid color once attached; two background effects are compatible when
 * they hold the same color, and the constructor marks the effect type as 1 and leaves it disabled.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

public class BackgroundEffect extends EffectBase implements Cloneable {

  @SerializedName("backgroundColor")
  private int backgroundColor;

  public boolean enabled;

  public BackgroundEffect(int backgroundColor) {
    this.effectType = 1;
    this.backgroundColor = backgroundColor;
    enabled = false;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public boolean isCompatibleWith(EffectBase fx) {
    if (equals(fx)) return true;
    if (!(fx instanceof BackgroundEffect)) return false;
    BackgroundEffect other = (BackgroundEffect) fx;
    if (other.backgroundColor != this.backgroundColor) return false;
    return true;
  }

  @Override
  public void onAttach() {
    // Attaching before a host is set does nothing.
    if (host == null) return;
    host.setSolidColor(backgroundColor);
  }
}
