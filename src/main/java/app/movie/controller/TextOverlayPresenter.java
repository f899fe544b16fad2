/*
 * Renders a TextStyle into a TextView and works out where the text box sits inside a container
 * view, in container pixels. setStyle and refresh push the text, color, typeface, pixel size and
 * gravity into the text view. layout measures the displayed text, turns the style's fractional
 * position and size into pixels, shifts them by the alignment, and reports center, size and
 * rotation to a BoundsListener. Font sizes are stored as fractions of container width, so the
 * container should be set before styling, or a 100px fallback size is used.
 */
package app.movie.controller;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ResizerView;

import app.image.ThreadUtils;
import d.e.a.logging.Logger2;
import app.text.layout.TextLayoutHelper;
import app.timeline.TextStyle;

import java.util.concurrent.Executor;

/**
 * Presents {@link TextStyle} data in a view layer while hiding rendering details.
 */
public final class TextOverlayPresenter implements Logger2{
    public Executor executor = ThreadUtils.newBoundedPool(1);

    public View containerView;               // A container that positions and font sizes are relative to
    public TextView textView;                // The view to perform rendering steps.
    public TextStyle style;                  // The style data model
    public BoundsListener listener;          // Calculate bounds callback
    public View anchorView;
    public ImageView iconView;

    public void refresh() {
        applyStyle();
    }

    public void layout() {
        // Without a style there is nothing to place, so no callback fires.
        if (isStyleMissing()) return;
        ResizerView.Bounds bounds = computeBounds();
        notifyListener(bounds.centerX, bounds.centerY, bounds.width, bounds.height, bounds.rotation);
    }

    public final Rect measureText() {
        // An empty rect makes computeBounds fall back to zero width and height when no size comes
        // from coordinates.
        if (isTextMissing() || isStyleMissing()){
            return new Rect();
        }
        return measureTextRect(textView);
    }

    public final Rect measureTextRect(TextView textView) {
        // Text
        String text = getDisplayText(textView);

        // Font style
        final Typeface typeface = textView.getTypeface();
        // A null typeface counts as NORMAL.
        final int fontStyle = (typeface == null) ? Typeface.NORMAL : typeface.getStyle();

        // Effect
        int effectSize = (int)(Math.ceil(style.getEffectBorderWidth()));
        int fontSize = (int)(Math.ceil(scaleTextSize(style.getNormFontSize())));

        return TextLayoutHelper.measureTextBounds(text, typeface, fontSize, effectSize, fontStyle, Integer.MAX_VALUE, -1);
    }

    /**
     * Returns the text if it is non-empty, else the hint, else an empty string. With empty text,
     * applyText sets the default hint, so the placeholder is what gets measured.
     */
    public final String getDisplayText(TextView textView) {
        // Text
        CharSequence text = textView.getText(), hint = textView.getHint();
        CharSequence content = null;
        for (CharSequence seq : new CharSequence[] {text, hint}){
            if (!TextUtils.isEmpty(seq)){
                content = seq;
                break;
            }
        }
        return (content == null) ? "" : content.toString();
    }


    /**
     * Style and container view are dereferenced here without checks; layout guards only the style.
     */
    public ResizerView.Bounds computeBounds() {
        // Fetch params
        TextStyle.Coordinates coords = style.getCoordinates();
        final Rect textRect = measureText();

        // Try to get text position
        int containerWidth = containerView.getWidth();
        int containerHeight = containerView.getHeight();

        float x, y;
        float width = -1, height = -1, rotate = 0;
        int horizontalAlign, verticalAlign;

        // Coordinates hold fractions of the container size plus rotation; for example, coordX 0.25
        // in an 800px-wide container gives x = 200.
        if ( coords != null){
            x = coords.coordX * containerWidth;
            y = coords.coordY * containerHeight;
            width = coords.width * containerWidth;
            height = coords.height * containerHeight;
            rotate = coords.rotateAngle;
            horizontalAlign = coords.horizontalAlign;
            verticalAlign = coords.verticalAlign;
        } else {
            // Without coordinates only position and alignment come from the style, while width and
            // height stay -1 and rotation stays 0.
            x = style.getPositionX() * containerWidth;
            y = style.getPositionY() * containerHeight;
            verticalAlign = style.getVerticalAlign();
            horizontalAlign = style.getHorizontalAlign();
        }

        // Any non-positive size, including the -1 default, falls back to the measured text size;
        // the negated comparison also catches NaN.
        if (!(width > 0)) width = textRect.width();
        if (!(height > 0)) height = textRect.height();

        // Recalc text alignment
        float horizontalOffset = horizontalOffset(horizontalAlign, width);
        float verticalOffset = verticalOffset(verticalAlign, height);

        ResizerView.Bounds data = new ResizerView.Bounds();
        // Turns the anchor point into a center: with x = 200 and width = 100, alignment 0 gives
        // 250, alignment 2 gives 200 and alignment 1 gives 150.
        data.centerX = x + horizontalOffset + width * 0.5f;
        data.centerY = y + verticalOffset + height * 0.5f;
        data.width = width;
        data.height = height;
        data.rotation = rotate;
        return data;
    }

    // Alignment 1 anchors the text at its right edge, 2 at its center
    public static float horizontalOffset(int horizontalAlign, float width) {
        if (horizontalAlign == 1){
            return -width;
        } else if (horizontalAlign == 2){
            return -0.5f * width;
        }
        // Any other value, such as 0, keeps x as the left edge.
        return 0;
    }

    // Alignment 1 anchors the text at its bottom edge, 2 at its center
    public static float verticalOffset(int verticalAlign, float height) {
        if (verticalAlign == 1){
            return -height;
        } else if (verticalAlign == 2){
            return -0.5f * height;
        }
        // Any other value, such as 0, keeps y as the top edge.
        return 0;
    }

    public final boolean isStyleMissing() {
        return style == null;
    }

    public final boolean isContainerMissing() {
        return containerView == null;
    }

    public final boolean isTextMissing() {
        return textView == null;
    }


    public final void notifyListener(float x, float y, float width, float height, float rotate) {
        // With no listener the computed bounds are dropped.
        if (listener != null) listener.onBoundsComputed(x, y, width, height, rotate);
    }

    public final void applyStyle() {
        // Does nothing until both the text view and style are set, so calling setStyle before
        // setTextView needs a later refresh to take effect.
        if (isTextMissing()) return;

        if (isStyleMissing()) return;

        float textSize = scaleTextSize(style.getNormFontSize());
        applyText(style.getText());
        textView.setTextColor(style.getFontColor());
        textView.setTypeface(style.getTypeface(), style.getFontStyle());
        // The size is already in pixels from scaleTextSize, hence COMPLEX_UNIT_PX rather than the
        // default sp unit.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setGravity(style.getAlignmentFlags());
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setListener(BoundsListener listener) {
        this.listener = listener;
    }

    public void setContainerView(View containerView) {
        this.containerView = containerView;
    }

    public final void applyText(CharSequence text) {
        if (isTextMissing()) return;

        textView.setText(text);
        // Empty text gets the default placeholder hint so the view is not blank; non-empty text
        // clears the hint.
        if (TextUtils.isEmpty(text)){
            textView.setHint(R.string.panel_ti_text_effect_default_content);
        } else {
            textView.setHint("");
        }

    }

    /**
     * Applies at once; a null style is stored but leaves the view untouched.
     */
    public void setStyle(TextStyle data) {
        this.style = data;
        applyStyle();
    }

    public final float scaleTextSize(float textSize) {
        // Scales a width-relative size: 0.05 on a 720px-wide container gives 36px. Results below
        // 1, as with a zero-width container, become 1, and 100px is used when there is no
        // container.
        return isContainerMissing() ? 100f : Math.max(textSize * containerView.getWidth(), 1f);
    }

    /**
     * Receives the box center, width and height in container pixels, and the rotation taken from
     * the coordinates or 0.
     */
    public interface BoundsListener {
        void onBoundsComputed(float x, float y, float width, float height, float rotation);
    }
}
