/*
 * Describes a region-of-interest effect as a type code plus begin and end rectangles held as
 * normalized floats. createFromPath asks RoiGenerator for a spec matching a file and target aspect
 * ratio and turns its begin and end regions into NormalizedRect values. Cloning copies both
 * rectangles, so a copy can be edited without changing the original, and equality compares the
 * type and both rectangles, with two nulls counted as equal.
 */
package app.timeline;

import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;

import app.timeline2.Cut;
import app.text.layout.RoiGenerator;

public class RoiEffect implements Cloneable {

  /**
   * Used by toString as an index into typeNames, so only 0, 1 and 2 print; other values throw
   * ArrayIndexOutOfBoundsException.
   */
  @SerializedName("type")
  private int type = 0;

  @SerializedName("beginROI")
  private NormalizedRect beginRoi;

  @SerializedName("endROI")
  private NormalizedRect endRoi;

  public RoiEffect(int type, NormalizedRect beginRoi, NormalizedRect endRoi) {
    this.type = type;
    this.beginRoi = beginRoi;
    this.endRoi = endRoi;
  }

  public static NormalizedRect convertRoi(Cut.RoiEffect.Roi roi) {
    // Null in gives null out, so a spec lacking a region leaves that side of the effect null.
    return roi != null ? new NormalizedRect(roi.toRectF()) : null;
  }

  public static RoiEffect createFromPath(String inputPath, float dstAspectRatio) {
    Cut.RoiEffect fxSpec = RoiGenerator.getRoi(inputPath, dstAspectRatio);
    // No spec means no effect; with a spec, either rectangle may still be null.
    if (fxSpec == null) return null;
    NormalizedRect beginRoi = convertRoi(fxSpec.getBegin());
    NormalizedRect endRoi = convertRoi(fxSpec.getEnd());
    // type 1 is "RANDOM"
    return new RoiEffect(1, beginRoi, endRoi);
  }

  public RoiEffect copy() {
    try {
      return (RoiEffect) clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    RoiEffect fx = (RoiEffect) super.clone();
    // super.clone shares the rectangle references, so each non-null one is replaced by its own
    // copy.
    if (beginRoi != null) {
      fx.beginRoi = beginRoi.copy();
    }
    if (endRoi != null) {
      fx.endRoi = endRoi.copy();
    }
    return fx;
  }

  public NormalizedRect getBeginRoi() {
    return beginRoi;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RoiEffect)) return false;
    RoiEffect other = (RoiEffect) obj;
    if (this.type != other.type) return false;
    // A null rectangle here matches only a null there; a non-null one relies on
    // NormalizedRect.equals, which is false for null.
    if (this.beginRoi != null) {
      if (!this.beginRoi.equals(other.beginRoi)) {
        return false;
      }
    } else if (other.beginRoi != null) {
      return false;
    }
    if (this.endRoi != null) {
      if (!this.endRoi.equals(other.endRoi)) {
        return false;
      }
    } else if (other.endRoi != null) {
      return false;
    }
    return true;
  }

  public NormalizedRect getEndRoi() {
    return endRoi;
  }

  public int getType() {
    return type;
  }

  public void setBeginRoi(NormalizedRect beginRoi) {
    this.beginRoi = beginRoi;
  }

  public void setEndRoi(NormalizedRect endRoi) {
    this.endRoi = endRoi;
  }

  @Override
  public String toString() {
    return "(movie.ROIEffect [type = " + RoiType.getTypeNames()[type] + ", beginROI = " +
        (beginRoi != null ? beginRoi.toRectF() : null) + ", endROI = " +
        (endRoi != null ? endRoi.toRectF() : null) + "])";
  }

  public static class RoiType {

    public static final String[] typeNames = {"NONE", "RANDOM", "CUSTOM"};

    public static String[] getTypeNames() {
      return typeNames;
    }
  }

  public static class NormalizedRect implements Cloneable {

    /**
     * With the field defaults the rectangle spans 0 to 1 on both axes.
     */
    @SerializedName("left")
    private float left = 0;

    @SerializedName("top")
    private float top = 0;

    @SerializedName("right")
    private float right = 1;

    @SerializedName("bottom")
    private float bottom = 1;

    public NormalizedRect(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public NormalizedRect(RectF rect) {
      left = rect.left;
      top = rect.top;
      right = rect.right;
      bottom = rect.bottom;
    }

    public NormalizedRect copy() {
      try {
        return (NormalizedRect) clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

    public float getBottom() {
      return bottom;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }

    /**
     * No ordering check: bottom above top gives a negative height; top 0.2 and bottom 0.7 give
     * about 0.5.
     */
    public float getHeight() {
      return this.bottom - this.top;
    }

    @Override
    public boolean equals(Object obj) {
      // Exact float comparison of all four edges, so edges that differ only by rounding make the
      // rects unequal.
      return obj instanceof NormalizedRect && this.left == ((NormalizedRect) obj).left && this.top == ((NormalizedRect) obj).top && this.right == ((NormalizedRect) obj).right && this.bottom == ((NormalizedRect) obj).bottom;
    }

    public float getLeft() {
      return left;
    }

    public RectF toRectF() {
      // Builds a new RectF on every call, so callers may change it without touching this rect.
      return new RectF(left, top, right, bottom);
    }

    public float getRight() {
      return right;
    }

    public float getTop() {
      return top;
    }

    public float getWidth() {
      return right - left;
    }
  }
}
