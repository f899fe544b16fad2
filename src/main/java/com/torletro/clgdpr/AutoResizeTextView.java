/*
 * Picks the largest whole-pixel text size that lets the view's text fit inside its measured size
 * minus compound padding, searching between minTextSize and maxTextSize. resizeText sets up the
 * available rectangle and a fresh paint copy, searchTextSize runs a binary search, and the
 * anonymous TextFitter lays the text out at each trial size. Setters for text, lines, caps,
 * typeface, size and view size call resizeText, which does nothing until the constructor finishes
 * or while the usable width is not positive. setTextSize changes the upper bound rather than the
 * drawn size; the chosen size reaches the parent in pixels before the listener is told.
 */
package com.torletro.clgdpr;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that scales its text size to best fit the height and width of the control.
 */
public class AutoResizeTextView extends AppCompatTextView {
    public interface OnTextSizeChangeListener {
        void onTextSizeChanged();
    }

    /** Rect reused in calculating how to fit the text. */
    public final RectF availableRect = new RectF();

    /**
     * -1 means no line limit and 1 switches measuring to single-line mode; with no initializer, a
     * value set through the overrides during the super constructor survives.
     */
    public int maxLines;

    public float resizedTextSize;
    public float getResizedTextSize() {
        return resizedTextSize;
    }

    public float minTextSize;
    /** Paint reused in calculating how to fit the text. */
    public TextPaint textPaint;
    public final TextFitter textFitter;

    /**
     * Usable width set by resizeText; it is the wrap width for trial layouts.
     */
    public int availableWidth;
    public float lineSpacingMultiplier = 1.0f;
    public float lineSpacingExtra = 0.0f;

    public OnTextSizeChangeListener sizeChangeListener;

    /** Set at the end of construction; until then no resizing is done. */
    public boolean initialized = false;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A setLines, setMaxLines or setSingleLine override run from the super constructor would
        // have left a non-zero value here.
        if (maxLines == 0) {
            // no value was assigned during construction
            maxLines = -1;
        }
        // The field initializers ran after the super constructor, so take the spacing it applied.
        lineSpacingMultiplier = getLineSpacingMultiplier();
        lineSpacingExtra = getLineSpacingExtra();

        // Lower bound of 4 dp; at a density of 2.0 that is 8 px.
        minTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // Text size from attributes or style becomes the upper bound of the search.
        maxTextSize = getTextSize();

        // Trial sizes go to this copy, so measuring does not change the paint that draws the text.
        textPaint = new TextPaint(getPaint());
        textFitter = new TextFitter() {
            public final RectF measuredBounds = new RectF();
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public int checkFit(int textSize, RectF availableRect) {
                paintOf(AutoResizeTextView.this).setTextSize(textSize);
                // Measures the transformed text, such as all-caps, so the fit matches what is
                // drawn.
                String text = (getTransformationMethod() != null) ? getTransformationMethod().getTransformation(getText(), AutoResizeTextView.this).toString() : getText().toString();
                boolean singleLine = getMaxLines() == 1;
                if (singleLine) {
                    // One line: height is the font spacing and width the unwrapped text width.
                    measuredBounds.bottom = paintOf(AutoResizeTextView.this).getFontSpacing();
                    measuredBounds.right = paintOf(AutoResizeTextView.this).measureText(text);
                } else {
                    StaticLayout layout = new StaticLayout(text, paintOf(AutoResizeTextView.this), widthOf(AutoResizeTextView.this),
                            Layout.Alignment.ALIGN_NORMAL, spacingMultiplierOf(AutoResizeTextView.this), spacingExtraOf(AutoResizeTextView.this), true);
                    // More lines than maxLines counts as too big whatever the height.
                    if (AutoResizeTextView.this.getMaxLines() != -1
                            && layout.getLineCount() > AutoResizeTextView.this.getMaxLines()) {
                        // Only at the smallest trial size is the text cut: it ends where the last
                        // allowed line ends, minus three characters, plus an ellipsis, so an
                        // overflow at 40 keeps 37 characters. setText fires onTextChanged, which
                        // runs resizeText again on the shorter text.
                        if (textSize == (int) minSizeOf(AutoResizeTextView.this)) {
                            // automatic text truncation
                            final int overflow = layout.getLineEnd(AutoResizeTextView.this.getMaxLines() - 1);
                            if (overflow > 3 && overflow < text.length()) {
                                text = text.subSequence(0, overflow - 3) + "...";
                                AutoResizeTextView.this.setText(text);
                            }
                        }
                        return 1;
                    } else {
                        measuredBounds.bottom = layout.getHeight();
                    }
                    // Widest line in whole pixels becomes the measured width.
                    int maxWidth = -1;
                    for (int i = 0, count = layout.getLineCount(); i < count; i++) {
                        if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i))
                            maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
                    }
                    measuredBounds.right = maxWidth;
                }
                // availableRect only sets right and bottom, so both rectangles must start at the
                // origin for contains to compare sizes.
                measuredBounds.offsetTo(0, 0);

                if (availableRect.contains(measuredBounds)) {
                    // may be too small, don't worry we will find the best match
                    return -1;
                } else {
                    // too big
                    return 1;
                }
            }
        };

        initialized = true;
    }

    public static TextPaint paintOf(AutoResizeTextView view) {
        return view.textPaint;
    }

    public static int widthOf(AutoResizeTextView view) {
        return view.availableWidth;
    }

    public static float spacingMultiplierOf(AutoResizeTextView view) {
        return view.lineSpacingMultiplier;
    }

    public static float spacingExtraOf(AutoResizeTextView view) {
        return view.lineSpacingExtra;
    }

    public static float minSizeOf(AutoResizeTextView view) {
        return view.minTextSize;
    }

    /** Resize the text size with default width and height. */
    public final void resizeText() {
        if (!initialized) {
            return;
        }

        final int startSize = (int) minTextSize;
        // Both limits exclude compound padding, which covers drawables as well as plain padding.
        final int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (availableWidth <= 0) {
            return;
        }
        // A fresh copy picks up any paint change since the last resize, such as a new typeface.
        textPaint = new TextPaint(getPaint());
        availableRect.right = availableWidth;
        availableRect.bottom = heightLimit;
        applyTextSize(startSize);
    }

    /**
     * Binary search over sizes start to end-1 using the sign from the fitter. Example with start
     * 8, end 20 and text fitting up to 14: 13 fits so the low end moves to 14; 16 is too big so
     * high and best become 15; 14 fits so best is 14 and low moves to 15; 15 is too big so high
     * and best become 14, and the loop ends with 14. A zero from the fitter stops at that size at
     * once.
     */
    public final int searchTextSize(int start, int end, TextFitter fitter, RectF availableRect) {
        int tooLarge = end - 1;
        int tooSmall = start;
        int bestFit = start;

        while (tooSmall <= tooLarge) {
            int middle = (tooSmall + tooLarge) >>> 1;
            int fit = fitter.checkFit(middle, availableRect);
            if (fit < 0) {
                bestFit = tooSmall;
                tooSmall = middle + 1;
            } else if (fit > 0) {
                tooLarge = middle - 1;
                bestFit = tooLarge;
            } else {
                bestFit = middle;
                break;
            }
        }

        return bestFit;
    }

    public final void applyTextSize(int start) {
        // Calls the parent setter in pixels, so the override below does not reset maxTextSize and
        // call resizeText again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, resizedTextSize = searchTextSize(start, (int) maxTextSize, textFitter, availableRect));

        if(sizeChangeListener != null) {
            sizeChangeListener.onTextSizeChanged();
        }
    }

    public interface TextFitter {
        /**
         * Returns a value lower than zero when the text fits at this size, or a value
         * greater than zero when the size is too big.
         */
        int checkFit(int size, RectF availableRect);
    }

    /**
     * Set the lower text size limit and resize the text.
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        resizeText();
    }

    public float maxTextSize;

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        resizeText();
    }

    @Override
    public void setTextSize(float size) {
        // A unitless size is read as sp, as the parent class does.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        // Without a context the system resources supply the display metrics.
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();

        // The size becomes the new upper bound; the shown size is whatever the search picks.
        maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        resizeText();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        resizeText();
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        resizeText();
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        resizeText();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        resizeText();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        // only re-adjust text size if the view size has really changed
        if ((width != oldwidth || height != oldheight))
            resizeText();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored for the next trial layout; no resize runs here.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        resizeText();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);

        // Leaving single-line mode removes the line limit entirely.
        if (singleLine)
            maxLines = 1;
        else
            maxLines = -1;

        resizeText();
    }

    public void setOnTextSizeChangeListener(OnTextSizeChangeListener listener) {
        sizeChangeListener = listener;
    }
}
