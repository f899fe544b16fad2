/*
 * Holds one integer cut level, 50 by default, next to an enabled flag; equality and hashing use
 * only the level, and copy returns a shallow clone.
 */
package app.timeline;

import com.google.gson.annotations.SerializedName;

public class CutLevelEffect implements Cloneable {

  public boolean enabled = false;

  @SerializedName("cutLevel")
  private int cutLevel = 50;

  public CutLevelEffect() {

  }

  public CutLevelEffect copy() {
    try {
      return (CutLevelEffect) this.clone();
    } catch (CloneNotSupportedException e) {
    }
    return null;
  }

  public int getCutLevel() {
    return cutLevel;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public boolean isCutLevelZero() {
    return cutLevel == 0;
  }

  @Override
  public boolean equals(Object obj) {
    // A level of 0 makes equals(null) true, so a zero-level effect matches having none; any other
    // level fails against null at the instanceof check.
    if (obj == null && isCutLevelZero()) return true;
    if (!(obj instanceof CutLevelEffect)) return false;
    CutLevelEffect other = (CutLevelEffect) obj;
    return this.cutLevel == other.cutLevel;
  }

  public void setCutLevel(int cutLevel) {
    this.cutLevel = cutLevel;
  }

  @Override
  public int hashCode() {
    return cutLevel;
  }
}
