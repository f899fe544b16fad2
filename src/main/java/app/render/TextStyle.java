/*
 * Holds immutable styling for a text box: a Paint carrying size, typeface and stroke width, plus
 * colors, shadow, padding, gravity, alignment and scale. Values are collected in the nested
 * Builder, either set one by one, taken from a TextView, or from density-scaled defaults. build()
 * then copies them into a TextStyle. DEFAULT is one style built from those defaults when the class
 * loads.
 */
package app.render;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout.Alignment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Styling information for a text box.
 */
public final class TextStyle {
  /**
   * Filled by setToDefaults in the static block and not read from a Display; useDefaults scales by
   * its density values.
   */
  public static final DisplayMetrics DISPLAY_METRICS = new DisplayMetrics();

  static {
    DISPLAY_METRICS.setToDefaults();
  }

  public static DisplayMetrics getDisplayMetrics() {
    return DISPLAY_METRICS;
  }


  /**
   * A class that allows for a builder pattern for TextStyle.
   */
  public static class Builder {

    /**
     * Holds text size, typeface and stroke width; build() copies it, so each built style has its
     * own Paint.
     */
    private Paint paint = new Paint();
    private int textColor = Color.WHITE;
    private int strokeColor = Color.BLACK;
    private int shadowColor = Color.BLACK;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private float paddingLeft;
    private float paddingTop;
    private float paddingRight;
    private float paddingBottom;
    private float strokeWidth;
    private Alignment alignment = Alignment.ALIGN_CENTER;
    /**
     * Neither scale nor alignment has a setter here, so every built style keeps 1 and centered
     * alignment.
     */
    private double scale = 1;

    public Builder() {
      paint.setAntiAlias(true);
      paint.setStrokeJoin(Join.BEVEL);
    }

    public Builder setTextColor(int textColor) {
      this.textColor = textColor;
      return this;
    }

    /**
     * Padding and stroke width scale with density and text size with scaledDensity. For example,
     * density 2 and scaledDensity 2 give top and bottom padding of 28, text size 48 and stroke
     * width 10. The shadow has radius 5, no offset, and uses strokeColor, which stays black
     * because no setter changes it.
     */
    public Builder useDefaults() {
      return setPadding(0, 14 * getDisplayMetrics().density, 0, 14 * getDisplayMetrics().density)
              .setTextSize(24 * getDisplayMetrics().scaledDensity)
              .setStrokeWidth(5 * getDisplayMetrics().density)
              .setShadow(5, 0, 0, strokeColor);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void copyShadow(TextView textView) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        setShadow(
                textView.getShadowRadius(),
                textView.getShadowDx(),
                textView.getShadowDy(),
                textView.getShadowColor());
      }
    }

    /**
     * Copies the shadow first, then text size, the default text color, typeface, pixel padding and
     * gravity. Stroke width is not taken from the view, so the builder's value stays.
     */
    public Builder fromTextView(TextView text) {
      copyShadow(text);
      return setTextSize(text.getTextSize())
              .setTextColor(text.getTextColors().getDefaultColor())
              .setTypeface(text.getTypeface())
              .setPadding(
                      text.getPaddingLeft(),
                      text.getPaddingTop(),
                      text.getPaddingRight(),
                      text.getPaddingBottom())
              .setGravity(text.getGravity());
    }

    public Builder setStrokeWidth(float strokeWidth) {
      // Stored both in the Paint, for drawing, and in the field that build() exposes.
      this.paint.setStrokeWidth(strokeWidth);
      this.strokeWidth = strokeWidth;
      return this;
    }


    public Builder setGravity(int gravity) {
      // Only bits inside the horizontal and vertical masks survive. Clip flags and the
      // relative-direction flag are dropped, so START is stored as LEFT.
      this.gravity = gravity & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK);
      return this;
    }

    public Builder setTextSize(float size) {
      // Text size and typeface live only in the Paint, not in builder fields.
      this.paint.setTextSize(size);
      return this;
    }

    public Builder setTypeface(Typeface fontFamily) {

      this.paint.setTypeface(fontFamily);
      return this;
    }

    /**
     * Values are in pixels; fromTextView passes the view's pixel padding unchanged.
     */
    public Builder setPadding(float left, float top, float right, float bottom) {
      this.paddingLeft = left;
      this.paddingTop = top;
      this.paddingRight = right;
      this.paddingBottom = bottom;
      return this;
    }

    /**
     * Sets the shadow. Use {@link #setStrokeWidth(float)} to only set a stroke.
     *
     * @param shadowRadius radius of the shadow
     * @param shadowDx     x offset of the shadow
     * @param shadowDy     y offset of the shadow
     * @param shadowColor  color of the shadow
     */
    public Builder setShadow(
            float shadowRadius,
            float shadowDx,
            float shadowDy,
            int shadowColor) {
      this.shadowRadius = shadowRadius;
      this.shadowDx = shadowDx;
      this.shadowDy = shadowDy;
      this.shadowColor = shadowColor;
      return this;
    }

    /**
     * Can be called more than once, because each TextStyle copies the builder's Paint.
     */
    public TextStyle build() {
      return new TextStyle(this);
    }
  }

  public final float paddingRight;
  public final float paddingBottom;
  public final float strokeWidth;
  public final int textColor;
  public final int strokeColor;
  public final float shadowRadius;
  public final float shadowDx;
  public final float shadowDy;
  public final int shadowColor;
  public final float paddingLeft;
  public final float paddingTop;
  public final int gravity;
  public final Alignment alignment;
  public final double scale;
  public final Paint paint;


  private TextStyle(Builder builder) {
    // Copies the Paint, so later builder changes do not reach this style.
    this.paint = new Paint(builder.paint);
    this.gravity = builder.gravity;
    this.alignment = builder.alignment;
    this.paddingLeft = builder.paddingLeft;
    this.paddingTop = builder.paddingTop;
    this.paddingRight = builder.paddingRight;
    this.paddingBottom = builder.paddingBottom;
    this.strokeWidth = builder.strokeWidth;
    this.textColor = builder.textColor;
    this.strokeColor = builder.strokeColor;
    this.shadowRadius = builder.shadowRadius;
    this.shadowDx = builder.shadowDx;
    this.shadowDy = builder.shadowDy;
    this.shadowColor = builder.shadowColor;
    this.scale = builder.scale;
  }

  /**
   * Built after the static block above has filled DISPLAY_METRICS, because static initializers run
   * in source order.
   */
  public static final TextStyle DEFAULT = new Builder().useDefaults().build();
}
