/*
 * Measures and lays out caption text for drawing with Android's StaticLayout, and finds the fonts
 * it is drawn with. calculateBestFitTextSize calls calculateTextBoundsRect again and again to
 * search for a font size whose bounds fit a given rectangle. calculateTextPositionInfo lays the
 * text out once and records each line and each character cluster, with its pixel rectangle, in a
 * TextPositionInfo. Both build their paint through createTextPaint and measure glyphs through
 * getTextBoundsRect, which switches to plain text bounds for code points that isEmoji accepts.
 * Font lookup goes from an "asset:" or "file:" prefix, to the asset "font" folder, to a given
 * directory, to a system family, and the asset listing is cached in a static field that every
 * caller shares.
 */
package app.text.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.editor.MovieEditor;

import java.io.IOException;
import java.lang.Character.UnicodeBlock;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Iterator;

public class TextLayoutHelper {
    /**
     * Has no state or methods. calculateBestFitTextSize takes it only as an argument that must be
     * null, because any non-null value makes the search throw a NullPointerException before
     * anything is measured.
     */
    public static class BestFitListener {}

    // Logging is disabled in this build.
    public static void logTrace(String format, Object... args) {}

    public static void logDebug(String format, Object... args) {}

    /**
     * Counts a code point as emoji when it falls in any of five Unicode blocks (emoticons,
     * dingbats, the two miscellaneous symbol blocks and symbols-and-arrows), in the ranges of
     * isInSupplementalEmojiRange, or equals the joiner code point tested last. The checks run in
     * order, the first match returns, and the logDebug calls do nothing.
     */
    public static boolean isEmoji(int codePoint) {
        UnicodeBlock unicodeBlock = UnicodeBlock.of(codePoint);
        if (UnicodeBlock.EMOTICONS.equals(unicodeBlock)) {
            logDebug("isEmoji(0x%X), EMOTICONS", codePoint);
            return true;
        }
        if (UnicodeBlock.DINGBATS.equals(unicodeBlock)) {
            logDebug("isEmoji(0x%X), DINGBATS", codePoint);
            return true;
        }
        if (UnicodeBlock.MISCELLANEOUS_SYMBOLS.equals(unicodeBlock)) {
            logDebug("isEmoji(0x%X), MISCELLANEOUS_SYMBOLS", codePoint);
            return true;
        }
        if (UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS.equals(unicodeBlock)) {
            logDebug("isEmoji(0x%X), MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS", codePoint);
            return true;
        }
        if (UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_ARROWS.equals(unicodeBlock)) {
            logDebug("isEmoji(0x%X), MISCELLANEOUS_SYMBOLS_AND_ARROWS", codePoint);
            return true;
        }
        if (isInSupplementalEmojiRange(codePoint)) {
            logDebug("isEmoji(0x%X), SUPPLEMENTAL_SYMBOLS_AND_PICTOGRAPHS", codePoint);
            return true;
        }
        // Matched as a plain decimal code point that the log labels zero-width joiner. Counting it
        // as emoji lets a joined sequence still pass isAllEmoji.
        if (codePoint == 8205) {
            logDebug("isEmoji(0x%X), ZERO_WIDTH_JOINER", codePoint);
            return true;
        }
        logDebug("isEmoji(0x%X), Not an Emoji", codePoint);
        return false;
    }

    /**
     * Tests five inclusive decimal ranges. The single code points between neighbouring ranges
     * (129339, 129350, 129401 and 129484) fall outside and return false.
     */
    public static boolean isInSupplementalEmojiRange(int codePoint) {
        if (codePoint >= 129292 && codePoint <= 129338) {
            return true;
        }
        if (codePoint >= 129340 && codePoint <= 129349) {
            return true;
        }
        if (codePoint >= 129351 && codePoint <= 129400) {
            return true;
        }
        if (codePoint >= 129402 && codePoint <= 129483) {
            return true;
        }
        if (codePoint >= 129485 && codePoint <= 129535) {
            return true;
        }
        return false;
    }

    /**
     * Walks the string by code point rather than by char, so a surrogate pair is tested once as a
     * whole. offset moves with offsetByCodePoints while index only counts. The result is true if
     * any code point is emoji, the loop never stops early, and an empty string gives false.
     */
    public static boolean hasEmoji(String captionString) {
        boolean detected = false;
        int offset = 0;
        for (int index = 0; index < captionString.codePointCount(0, captionString.length()); index++) {
            detected |= isEmoji(captionString.codePointAt(offset));
            offset = captionString.offsetByCodePoints(offset, 1);
        }
        logDebug("detectEmoji(\"%s\"): %b", captionString, Boolean.valueOf(detected));
        return detected;
    }

    /**
     * Same walk as hasEmoji, but the results are ANDed, so one non-emoji code point makes the
     * result false. An empty string gives true because the loop never runs. A line that mixes
     * emoji and spaces is therefore not all-emoji.
     */
    public static boolean isAllEmoji(String captionString) {
        boolean allEmoji = true;
        int offset = 0;
        for (int index = 0; index < captionString.codePointCount(0, captionString.length()); index++) {
            allEmoji &= isEmoji(captionString.codePointAt(offset));
            offset = captionString.offsetByCodePoints(offset, 1);
        }
        logDebug("allEmoji(\"%s\"): %b", captionString, Boolean.valueOf(allEmoji));
        return allEmoji;
    }

    /**
     * Returns false at the first code point that Character.isWhitespace rejects. An empty string
     * counts as all whitespace. It flags CharPosInfo clusters, which may hold several code points.
     */
    public static boolean isAllWhitespace(String captionString) {
        int offset = 0;
        for (int index = 0; index < captionString.codePointCount(0, captionString.length()); index++) {
            if (!Character.isWhitespace(captionString.codePointAt(offset))) {
                return false;
            }
            offset = captionString.offsetByCodePoints(offset, 1);
        }
        return true;
    }

    /**
     * Binary search over font sizes from minFontSize up to maxFontSize - 1; maxFontSize itself is
     * never tried. A fit moves the low end up, a miss moves the high end down, and bestSize holds
     * the boundary reached. Trace with 10 and 20: 14 fits, 17 misses (best 16), 15 fits (best 15),
     * 16 fits (best 16), then the loop ends and 16 is returned. If nothing fits the result is
     * minFontSize, and if minFontSize >= maxFontSize the loop is skipped and minFontSize is
     * returned.
     */
    public static int calculateBestFitTextSize(String text, Typeface typeface, float ratio, int fontStyle, int maxWidth, int maxLines, float refFontSize, float lineSpacing, float letterSpacing, int minFontSize, int maxFontSize, Rect availableSpace, BestFitListener bestFitListener) {
        logTrace("calculateBestFitTextSize(), text \"%s\", refFontSize %f, MaxWidth %d, MaxLine %d", text, Float.valueOf(refFontSize), Integer.valueOf(maxWidth), Integer.valueOf(maxLines));
        logTrace("  lineSpace %f, textSpace %f, fontStyle %d, availableSpace (%d, %d) ~ (%d, %d)", Float.valueOf(lineSpacing),
                Float.valueOf(letterSpacing), Integer.valueOf(fontStyle), Integer.valueOf(availableSpace.left), Integer.valueOf(availableSpace.top), Integer.valueOf(availableSpace.right),
                Integer.valueOf(availableSpace.bottom));
        int lowSize = minFontSize;
        int bestSize = lowSize;
        int highSize = maxFontSize - 1;
        while (lowSize <= highSize) {
            // The unsigned shift halves the sum without going negative if low + high overflows
            // int.
            int fontSize = (lowSize + highSize) >>> 1;
            // The border scales with the size. At size 40 and ratio 0.05 it is 2 px, which
            // calculateTextBoundsRect adds on every side of each line.
            int borderWidth = Math.round(fontSize * ratio);
            if (bestFitListener != null) {
                throw null;
            }
            Rect textBounds = calculateTextBoundsRect(text, typeface, fontSize, lineSpacing, letterSpacing, borderWidth, fontStyle, maxWidth, maxLines);
            // null means the text needs more lines than allowed
            if (textBounds != null) {
                // Moving the rect to the origin keeps its size but drops offsets such as a
                // negative left from an overhanging first glyph, so only width and height take
                // part in the comparison.
                textBounds.offsetTo(0, 0);
            }
            if (bestFitListener != null) {
                throw null;
            }

            int compareResult;
            // Rect.contains works in availableSpace's own coordinates, so the moved rect fits only
            // when availableSpace starts at or before the origin and reaches at least the rect's
            // width and height. A null result from too many lines always counts as a miss.
            if (textBounds != null && availableSpace.contains(textBounds)) {
                compareResult = -1;
            } else {
                compareResult = 1;
            }
            if (compareResult < 0) {
                bestSize = Math.min(lowSize, maxFontSize);
                lowSize = fontSize + 1;
            } else if (compareResult <= 0) {
                return fontSize;
            } else {
                highSize = fontSize - 1;
                bestSize = Math.max(highSize, minFontSize);
            }
        }
        logTrace("calculateBestFitTextSize(), result %d", Integer.valueOf(bestSize));
        return bestSize;
    }

    /**
     * Measures the pixel rectangle that text covers when wrapped at maxWidth, or returns null when
     * the wrap needs more than maxLines lines (-1 means no limit). Height starts from the layout
     * and changes by the extra spacing of each line after the first. Width is the widest span over
     * all lines of bordered glyph bounds and the layout's own line edges. Left starts at 0 and
     * only goes negative, top stays 0, and null or empty text yields an all-zero rect.
     */
    public static Rect calculateTextBoundsRect(String text, Typeface typeface, int textSize, float lineSpacing, float letterSpacing, int borderWidth, int fontStyle, int maxWidth, int maxLines) {
        logTrace("calculateTextBoundsRect(), text \"%s\", fontSize %d, MaxWidth %d, MaxLine %d", text, Integer.valueOf(textSize), Integer.valueOf(maxWidth), Integer.valueOf(maxLines));
        logTrace("  lineSpace %f, textSpace %f, borderWidth %d, fontStyle %d", Float.valueOf(lineSpacing), Float.valueOf(letterSpacing), Integer.valueOf(borderWidth), Integer.valueOf(fontStyle));
        Rect result = new Rect();
        if (text == null || text.isEmpty()) {
            return result;
        }
        TextPaint textPaint = createTextPaint(typeface, textSize, letterSpacing, borderWidth, fontStyle);
        // Here lineSpacing is a multiple of the font size: size 40 at 1.5 asks for 60 px from one
        // baseline to the next.
        float fixedAdditionalSpace = (float) textSize * lineSpacing;
        // Wrapping uses a spacing multiplier of 1 and no added spacing, with font padding
        // included. The requested line spacing is applied afterwards, only to the returned height,
        // never to this layout.
        StaticLayout stringLayout = new StaticLayout(text, textPaint, maxWidth, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        // Fitting fails as soon as wrapping at maxWidth produces too many lines, and
        // calculateBestFitTextSize treats the null as a miss.
        if (maxLines != -1 && stringLayout.getLineCount() > maxLines) {
            return null;
        }
        int textSpaceRightOffset;
        // Half of the letter spacing, in pixels. Size 40 with letterSpacing 0.1 gives 2, which
        // shifts each line's glyph bounds 2 px left and pulls the layout's right edge in by 4. The
        // int cast truncates, so 0.1 at size 30 gives 1.
        if (letterSpacing > 0.0f) {
            textSpaceRightOffset = (int) ((((float) textSize) * letterSpacing) * 0.5f);
        } else {
            textSpaceRightOffset = 0;
        }
        result.bottom = stringLayout.getHeight();
        result.left = 0;
        result.right = 0;
        int lastLineBaseline = 0;
        for (int i = 0; i < stringLayout.getLineCount(); i++) {
            // Glyph bounds of the line's visible characters, relative to the line's own pen
            // origin, so trailing whitespace that getLineVisibleEnd leaves out is not measured.
            Rect lineBoundsRect = measureLineBounds(textPaint, text, stringLayout.getLineStart(i), stringLayout.getLineVisibleEnd(i));
            // Each line after the first adds the difference between the wanted baseline gap and
            // the layout's gap, rounded. Wanting 60 where the layout puts 52 adds 8. A wanted gap
            // smaller than the layout's removes pixels, so the height can shrink.
            if (i > 0 && fixedAdditionalSpace != 0.0f) {
                // add additional line spacing
                int lineSpacingAdjust = (Math.round(
                        (fixedAdditionalSpace - (stringLayout.getLineBaseline(i) - lastLineBaseline))));
                result.bottom += lineSpacingAdjust;
            }
            logTrace("  line %d, original bound (%d, %d) ~ (%d, %d))", Integer.valueOf(i), Integer.valueOf(lineBoundsRect.left), Integer.valueOf(lineBoundsRect.top),
                    Integer.valueOf(lineBoundsRect.right), Integer.valueOf(lineBoundsRect.bottom));
            lastLineBaseline = stringLayout.getLineBaseline(i);
            // A negative inset grows the rect by the border on all four sides: a border of 3 adds
            // 6 px to both the line's width and its height.
            lineBoundsRect.inset(-borderWidth, -borderWidth);
            logTrace("    inset (%d, %d), adjusted bound (%d, %d) ~ (%d, %d))", Integer.valueOf(-borderWidth), Integer.valueOf(-borderWidth),
                    Integer.valueOf(lineBoundsRect.left), Integer.valueOf(lineBoundsRect.top), Integer.valueOf(lineBoundsRect.right), Integer.valueOf(lineBoundsRect.bottom));
            // The layout's line edges are cut down to int and compared with the glyph bounds
            // below, so whichever is wider, ink or layout edge, sets the span.
            int layoutLineLeft = (int) stringLayout.getLineLeft(i);
            int layoutLineRight = (int) stringLayout.getLineRight(i);
            logTrace("    layout line bound: left %d right %d", Integer.valueOf(layoutLineLeft), Integer.valueOf(layoutLineRight));
            if (textSpaceRightOffset > 0) {
                lineBoundsRect.offset(-textSpaceRightOffset, 0);
                logTrace("    offset (%d, 0) for textSpace %f, adjusted bound (%d, %d) ~ (%d, %d)", Integer.valueOf(-textSpaceRightOffset), Float.valueOf(letterSpacing),
                        Integer.valueOf(lineBoundsRect.left), Integer.valueOf(lineBoundsRect.top), Integer.valueOf(lineBoundsRect.right), Integer.valueOf(lineBoundsRect.bottom));
                layoutLineRight -= textSpaceRightOffset * 2;
                logTrace("    compensate layoutRight %d for textSpace %f, adjusted layoutRight%d", Integer.valueOf(-textSpaceRightOffset * 2), Float.valueOf(letterSpacing), Integer.valueOf(layoutLineRight));
            }
            int minLeft = Math.min(lineBoundsRect.left, layoutLineLeft);
            // extraSpacing adds a pixel (by default) past the layout's right edge. result keeps
            // the union of all line spans, and its left can only move below 0 because it starts
            // there.
            int maxRight = Math.max(lineBoundsRect.right, layoutLineRight + extraSpacing);
            if (result.right < maxRight) {
                result.right = maxRight;
            }
            if (result.left > minLeft) {
                result.left = minLeft;
            }
            logTrace("  line %d, line left %d right %d => textRect left %d right %d", Integer.valueOf(i), Integer.valueOf(minLeft), Integer.valueOf(maxRight), Integer.valueOf(result.left),
                    Integer.valueOf(result.right));
        }

        // let all text bounds size fit 2f
        result.right = (result.left + (result.width() + 1)) & ~1;
        // top is 0 here, so this rounds the height up to an even number: 47 becomes 48 and 48
        // stays 48. The line above does the same for right, which gives an even width only when
        // left is even.
        result.bottom = (result.top + (result.height() + 1)) & ~1;

        logTrace("calculateTextBoundsRect(), result (%d, %d) ~ (%d, %d)", Integer.valueOf(result.left), Integer.valueOf(result.top),
                Integer.valueOf(result.right), Integer.valueOf(result.bottom));
        return result;
    }

    /**
     * Bounds with no line spacing and no letter spacing, so the only extra beyond glyphs and
     * layout edges is the border. It returns null under the same maxLines rule.
     */
    public static Rect measureTextBounds(String text, Typeface typeface, int fontSize, int borderWidth, int fontStyle, int maxWidth, int maxLines) {
        Rect textBounds = calculateTextBoundsRect(text, typeface, fontSize, 0.0f, 0.0f, borderWidth, fontStyle, maxWidth, maxLines);
        return textBounds;
    }

    /**
     * Lays the text out in two passes. The first wraps at maxWidth with left alignment to find how
     * wide the text is and what extra line spacing to use. The second builds a layout of that
     * width with the requested alignment and walks it line by line, splitting each line into
     * character clusters (or keeping it whole when horizontalBorderExtension is set) and recording
     * each cluster's pen position, advance and bordered rect. Lines past maxLines are left out,
     * but the reported height is the whole layout's. The paint has no stroke, so borders appear
     * only as rect insets.
     */
    public static TextPositionInfo calculateTextPositionInfo(String text, Typeface typeface, float fontSize, float lineSpacing, float letterSpacing, float borderWidth, int fontStyle, Align textAlignment, int maxWidth, int maxLines,
                                                              boolean horizontalBorderExtension) {
        TextPositionInfo textPositionInfo;
        logTrace("calculateTextPositionInfo(), text \"%s\", fontSize %f, MaxWidth %d, MaxLine %d, WholeLine %b", text, Float.valueOf(fontSize), Integer.valueOf(maxWidth),
                Integer.valueOf(maxLines), Boolean.valueOf(horizontalBorderExtension));

        logTrace("  lineSpace %f, textSpace %f, borderWidth %f, fontStyle %d",
                Float.valueOf(lineSpacing), Float.valueOf(letterSpacing), Float.valueOf(borderWidth), Integer.valueOf(fontStyle));

        TextPaint textPaint = createTextPaint(typeface, fontSize, letterSpacing, 0, fontStyle);
        StaticLayout stringLayout = new StaticLayout(text, textPaint, maxWidth, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        // The first-pass layout. It supplies line data for the width, and it is reused as the
        // aligned layout for left alignment with no extra spacing.
        StaticLayout normalLayout = stringLayout;
        int textSpaceRightOffset = 0;
        // This is the same half-spacing shift as in calculateTextBoundsRect. Here it trims each
        // line's right edge and offsets each char rect.
        if (letterSpacing > 0.0f) {
            textSpaceRightOffset = (int) ((fontSize * letterSpacing) * 0.5f);
            logTrace("    textSpaceShift %d for textSpace %f", textSpaceRightOffset, letterSpacing);
        } else {
            textSpaceRightOffset = 0;
        }
        int lineCount = normalLayout.getLineCount();
        if (maxLines != -1) {
            lineCount = Math.min(lineCount, maxLines);
        }
        // Top is 0 and bottom is the full layout height, including lines beyond maxLines. Left and
        // right start at 0 and only widen.
        Rect textRect = new Rect(0, 0, 0, normalLayout.getHeight());
        int lastLineBaseLine = 0;
        float fixedAdditionalSpace = 0.0f;
        for (int i = 0; i < lineCount; i++) {
            int lineLeft;
            int lineRight;
            Rect lineBoundsRect = measureLineBounds(textPaint, text, normalLayout.getLineStart(i), normalLayout.getLineVisibleEnd(i));
            logTrace("  line %d, text bound (%d, %d) ~ (%d, %d), size %dx%d ", Integer.valueOf(i), Integer.valueOf(lineBoundsRect.left),
                    Integer.valueOf(lineBoundsRect.top), Integer.valueOf(lineBoundsRect.right), Integer.valueOf(lineBoundsRect.bottom),
                    Integer.valueOf(lineBoundsRect.width()), Integer.valueOf(lineBoundsRect.height()));
            logTrace("      lineBaseLine %d, lineTop %d, lineAscent %d, lineDecent %d, lineBottom %d", normalLayout.getLineBaseline(i),
                    normalLayout.getLineTop(i), normalLayout.getLineAscent(i), normalLayout.getLineDescent(i), normalLayout.getLineBottom(i));
            // Unlike in calculateTextBoundsRect, lineSpacing here is an absolute baseline
            // distance in pixels, not a multiple of fontSize. The result becomes spacingAdd for
            // the aligned layout, and only the last line pair's value survives. With lineSpacing
            // 60 and a layout gap of 47, each line gets 13 px more.
            if (i > 0 && lineSpacing != 0.0f) {
                float distanceBetweenLines = normalLayout.getLineBaseline(i) - lastLineBaseLine;
                logTrace("   distanceBetweenLines %f, layout lineHeight %f", Float.valueOf(lineSpacing), Float.valueOf(distanceBetweenLines));
                fixedAdditionalSpace = lineSpacing - distanceBetweenLines;
                logTrace("  set layoutLineSpace as %f", Float.valueOf(fixedAdditionalSpace));
            }
            lastLineBaseLine = normalLayout.getLineBaseline(i);
            lineLeft = (int) normalLayout.getLineLeft(i);
            lineRight = (int) normalLayout.getLineRight(i);
            // add extra padding to avoid char clip
            int minLeft = Math.min(lineBoundsRect.left, lineLeft);
            // Same widening as in calculateTextBoundsRect but with no border and no letter-spacing
            // shift, so this span covers the unbordered text plus extraSpacing.
            int maxRight = Math.max(lineBoundsRect.right, lineRight + extraSpacing);
            if (textRect.right < maxRight) {
                textRect.right = maxRight;
            }
            if (textRect.left > minLeft) {
                textRect.left = minLeft;
            }
        }
        logTrace("  First static layout, Bound (%d, %d) ~ (%d, %d), size %dx%d", Integer.valueOf(textRect.left), Integer.valueOf(textRect.top), Integer.valueOf(textRect.right), Integer.valueOf(textRect.bottom),
                Integer.valueOf(textRect.width()), Integer.valueOf(textRect.height()));
        ArrayList<LineInfo> lineInfos = new ArrayList<LineInfo>();
        // A zero or negative size yields an info with no lines and zero width and height, but it
        // still carries textRect as measured.
        if (textRect.width() <= 0 || textRect.height() <= 0) {

            logTrace("  Invalid textRect size %dx%d, quit", Integer.valueOf(textRect.width()), Integer.valueOf(textRect.height()));
            textPositionInfo = new TextPositionInfo(0, 0, textRect, lineInfos);

        } else {

            StaticLayout layout = null;
            // The aligned layout's width is textRect.right, the span measured from x 0, so
            // centering and right alignment happen within the text's own width rather than within
            // maxWidth. fixedAdditionalSpace becomes the spacingAdd of every line. Any alignment
            // other than CENTER and RIGHT takes the left-aligned case.
            switch (textAlignment) {
                case CENTER:
                    logTrace("  Center aligned, width %d", Integer.valueOf(textRect.right));
                    layout = new StaticLayout(text, textPaint, textRect.right, Alignment.ALIGN_CENTER, 1.0f, fixedAdditionalSpace, true);
                    break;
                case RIGHT:
                    logTrace("  Right aligned, width %d", Integer.valueOf(textRect.right));
                    layout = new StaticLayout(text, textPaint, textRect.right, Alignment.ALIGN_OPPOSITE, 1.0f, fixedAdditionalSpace, true);
                    break;
                default:
                    logTrace("  Left aligned, width %d", Integer.valueOf(textRect.right));
                    // With no extra spacing, the first-pass layout is already left-aligned, so it
                    // is reused rather than wrapped again, and its lines keep the maxWidth
                    // wrapping.
                    if (fixedAdditionalSpace != 0) {
                        layout = new StaticLayout(text, textPaint, textRect.right, Alignment.ALIGN_NORMAL, 1.0f, fixedAdditionalSpace, true);
                        break;
                    }
                    layout = normalLayout;
                    break;
            }

            int normalLineCount = normalLayout.getLineCount();
            int alignedLineCount = layout.getLineCount();
            // Caps the aligned layout's lines by maxLines, the same way as the first pass.
            int finalLineCount = alignedLineCount;
            if (maxLines != -1) {
                finalLineCount = Math.min(alignedLineCount, maxLines);
            }
            logTrace("  line count: normal layout %d, aligned layout %d", normalLineCount, alignedLineCount);

            CharSequence textStringAligned = layout.getText();

            // The overall rect is rebuilt from the aligned layout. Left and right start from 0 and
            // are widened by each line's rect below, and bottom is the aligned layout's full
            // height.
            textRect.left = 0;
            textRect.right = 0;
            textRect.top = 0;
            textRect.bottom = layout.getHeight();

            // State for the italic emoji correction, shared across lines. Once a positive ratio is
            // found it is reused for later lines, and italicEmojiHandled stops further attempts
            // once the correction is ruled out.
            boolean italicEmojiHandled = false;
            float emojiWidthIncreaseRatio = 0f;
            for (int i = 0; i < finalLineCount; i++) {

                logTrace("line %d, normal layout %f ~ %f, aligned layout %f ~ %f", i, normalLayout.getLineLeft(i), normalLayout.getLineRight(i),
                        layout.getLineLeft(i), layout.getLineRight(i));

                int lineStart = layout.getLineStart(i);
                // Line edges are rounded here, not cut down as in the first pass, and the right
                // edge gets extraSpacing before rounding.
                int lineLeft = Math.round(layout.getLineLeft(i));
                int lineRight = Math.round(layout.getLineRight(i) + extraSpacing);
                int lineTop = layout.getLineTop(i);
                int lineBottom = layout.getLineBottom(i);
                int lineBaseLine = layout.getLineBaseline(i);
                logTrace("  == line layout (%d, %d) ~ (%d, %d)", lineLeft, lineTop, lineRight, lineBottom);

                if (textSpaceRightOffset > 0) {
                    lineRight -= textSpaceRightOffset * 2;
                    logTrace("    compensate lineRight %d for textSpace %f, adjusted lineRight %d", -textSpaceRightOffset * 2, letterSpacing, lineRight);
                }

                // lineLength counts only up to the visible end, so trailing whitespace gets no
                // CharPosInfo. A line with no visible characters takes the empty branch further
                // down.
                int lineEnd = layout.getLineVisibleEnd(i);
                int lineLength = lineEnd - lineStart;
                // Starts as the layout's line box and is widened by every cluster rect, so it can
                // reach past the box where borders or italic corrections overhang.
                Rect lineBoundsRect2 = new Rect(lineLeft, lineTop, lineRight, lineBottom);
                logTrace("  == lineBoundsRect (%d, %d) ~ (%d, %d)", lineBoundsRect2.left, lineBoundsRect2.top, lineBoundsRect2.right, lineBoundsRect2.bottom);
                ArrayList<CharPosInfo> charInfos = new ArrayList<CharPosInfo>();

                if (lineLength > 0) {
                    boolean emojiFlag;
                    int boundRectHeight = lineBottom - lineTop;
                    String lineString = textStringAligned.subSequence(lineStart, lineStart + lineLength).toString();
                    int stringLength = lineString.length(); // get char count in one line
                    logTrace("  == line %d, \"%s\", baseLine %d", i, lineString, lineBaseLine);
                    int breakPointsCount = 0;
                    // Both arrays are sized to the line's char count, which is enough because each
                    // cluster holds at least one char. Only the first breakPointsCount entries are
                    // used.
                    final int[] breakPointsStart = new int[stringLength];
                    final int[] breakPointsEnd = new int[stringLength];
                    if (horizontalBorderExtension) {
                        // horizontal border extension, draw whole line
                        emojiFlag = isAllEmoji(lineString);
                        logTrace("  == WholeLine case, allEmoji %b", emojiFlag);
                        breakPointsStart[0] = 0;
                        breakPointsEnd[0] = stringLength;
                        breakPointsCount = 1;
                    } else {
                        // char stroke extension, draw char by char
                        emojiFlag = hasEmoji(lineString);
                        logTrace("  == PerChar case, hasEmoji %b", emojiFlag);
                        BreakIterator breakIterator = BreakIterator.getCharacterInstance();
                        breakIterator.setText(lineString);
                        // first() returns 0, which the breakStart > 0 test skips, so each later
                        // boundary closes the cluster that began at the previous one.
                        // BreakIterator.DONE (-1) ends the loop. For two letters followed by a
                        // surrogate pair, the clusters are [0,1), [1,2) and [2,4).
                        int breakStart = breakIterator.first();
                        int lastPointPos = 0;
                        while (breakStart != -1) {
                            if (breakStart > 0 && breakStart <= stringLength) {
                                breakPointsStart[breakPointsCount] = lastPointPos;
                                breakPointsEnd[breakPointsCount] = breakStart;
                                logTrace("    Char %d, break at %d", breakPointsCount, breakStart);
                                breakPointsCount++;
                                lastPointPos = breakStart;
                            }
                            breakStart = breakIterator.next();
                        }
                        // When the boundaries stop short of the line end, the remaining chars form
                        // one last cluster.
                        if (breakPointsEnd[breakPointsCount - 1] != stringLength) {
                            // add last char at final
                            logTrace("    Forcedly add last Char %d, break at %d", breakPointsCount, stringLength);
                            breakPointsStart[breakPointsCount] = lastPointPos;
                            breakPointsEnd[breakPointsCount] = stringLength;
                            breakPointsCount++;
                        }
                    }

                    // special case Italic Emoji
                    if (!italicEmojiHandled) {
                        if (emojiFlag) {
                            // Bit 2 is Typeface.ITALIC, the bit cleared below to get the upright
                            // style. Bit 1, tested in createTextPaint, is fake bold.
                            if (2 == (fontStyle & 2)) { // italic style with emoji
                                if (!(emojiWidthIncreaseRatio > 0f)) {
                                    int targetFontStyle = fontStyle & ~2;
                                    logTrace("  special case for Italic emoji case, try style %d", targetFontStyle);
                                    // Both probe paints use the default typeface, not the
                                    // caller's, and differ only in the italic bit. The sample
                                    // string is measured as emoji, so through getTextBounds.
                                    TextPaint fixedPaint = createTextPaint(Typeface.DEFAULT, fontSize, letterSpacing, 0, fontStyle);
                                    TextPaint targetPaint = createTextPaint(Typeface.DEFAULT, fontSize, letterSpacing, 0, targetFontStyle);
                                    Rect testBound1 = getTextBoundsRect(fixedPaint, "\uD83E\uDD70", 0, 2, true);
                                    Rect testBound2 = getTextBoundsRect(targetPaint, "\uD83E\uDD70", 0, 2, true);
                                    int widthIncrease = testBound1.width() - testBound2.width();
                                    logTrace("  Italic Emoji width diff %d", widthIncrease);
                                    // The correction applies only when italic makes the sample at
                                    // most 1 px wider (Emoji_Italic_Max_Width_Inc). A larger
                                    // difference switches the handling off for the rest of this
                                    // call.
                                    if (widthIncrease <= Emoji_Italic_Max_Width_Inc) {
                                        Rect iBoundRect1 = getTextBoundsRect(fixedPaint, "I", 0, 1, false);
                                        Rect iBoundRect2 = getTextBoundsRect(targetPaint, "I", 0, 1, false);
                                        // The ratio is how much wider the italic "I" is, plus one
                                        // pixel, per pixel of upright "I" height. Widths of 15 and
                                        // 10 with a height of 30 give (1 + 5) / 30 = 0.2.
                                        emojiWidthIncreaseRatio = ((float) (1 + (iBoundRect1.width() - iBoundRect2.width()))) / ((float) iBoundRect2.height());
                                        logTrace("  emojiWidthIncreaseRatio %f (by I) (inc %d/h %d) ", emojiWidthIncreaseRatio, (1 + (iBoundRect1.width() - iBoundRect2.width())), iBoundRect2.height());
                                    } else {
                                        logTrace("  ignore ItalicEmoji special handling (diff %d)", widthIncrease);
                                        emojiWidthIncreaseRatio = 0f;
                                        italicEmojiHandled = true;
                                    }
                                }
                            }
                        }
                    }

                    int posX = lineLeft;
                    float lastPosition = 0;
                    for (int j = 0; j < breakPointsCount; j++) {
                        int charIndex = breakPointsStart[j];
                        int charEndIndex = breakPointsEnd[j];
                        // A cluster can hold several chars, such as a surrogate pair. In
                        // whole-line mode it is the entire visible line.
                        String charString = lineString.substring(charIndex, charEndIndex); // get char string (maybe several "real chars")
                        int absCharIndex = lineStart + charIndex;
                        int absCharEndIndex = lineStart + charEndIndex;
                        boolean charIsEmoji = hasEmoji(charString);
                        // Measured on the aligned text at absolute indexes. The rect is relative
                        // to a pen origin on the baseline, with a negative top above it.
                        Rect charBoundsRect = getTextBoundsRect(textPaint, textStringAligned.toString(), absCharIndex, absCharEndIndex, charIsEmoji);
                        logTrace(" = char %d: \"%s\", index %d~%d, original charBoundsRect (%d, %d) ~ (%d, %d), boundSize %dx%d", j, charString,
                                charIndex, charEndIndex, charBoundsRect.left, charBoundsRect.top, charBoundsRect.right, charBoundsRect.bottom, charBoundsRect.width(), charBoundsRect.height());

                        // compensate Emoji width
                        if (charIsEmoji) {
                            if (emojiWidthIncreaseRatio > 0f) {
                                // Emoji rects widen in proportion to how far they reach below and
                                // above the baseline. With ratio 0.2, a bottom of 8 moves left out
                                // by ceil(1.6) = 2, and an ascent of 32 moves right out by
                                // ceil(6.4) = 7.
                                int charBottom = charBoundsRect.bottom;
                                int leftStroke = (int) Math.ceil(((float) charBottom) * emojiWidthIncreaseRatio);
                                charBoundsRect.left -= leftStroke;
                                int charAscent = -charBoundsRect.top;
                                int rightStroke = (int) Math.ceil(((float) charAscent) * emojiWidthIncreaseRatio);
                                charBoundsRect.right += rightStroke;
                                logTrace("  adjust charBoundsRect left as %d (HL %d), and right as %d (HA %d), for scaleRatio %f", charBoundsRect.left, charBottom, charBoundsRect.right, charAscent, emojiWidthIncreaseRatio);
                            }
                        }

                        // Negated and rounded so that the inset grows the rect: a borderWidth of
                        // 2.6 becomes -3, adding 3 px on each side.
                        int scaledBorderWidth = -Math.round(borderWidth);

                        charBoundsRect.inset(scaledBorderWidth, scaledBorderWidth);
                        logTrace("   inset (%d, %d),  adjusted charBoundsRect (%d, %d) ~ (%d, %d), boundSize %dx%d",
                                scaledBorderWidth, scaledBorderWidth, charBoundsRect.left, charBoundsRect.top, charBoundsRect.right, charBoundsRect.bottom, charBoundsRect.width(), charBoundsRect.height());
                        if (textSpaceRightOffset > 0) {
                            charBoundsRect.offset(-textSpaceRightOffset, 0);
                            logTrace("    offset (%d, 0) for textSpace %f, adjusted charBoundsRect (%d, %d) ~ (%d, %d)", -textSpaceRightOffset, letterSpacing,
                                    charBoundsRect.left, charBoundsRect.top, charBoundsRect.right, charBoundsRect.bottom);
                        }
                        // Moves the rect from glyph space to layout space: x by the running pen
                        // position, y by the line's baseline.
                        charBoundsRect.offset(posX, lineBaseLine);
                        logTrace("   offset (%d, %d), adjusted charBoundsRect (%d, %d) ~ (%d, %d), boundSize %dx%d", posX, lineBaseLine,
                                charBoundsRect.left, charBoundsRect.top, charBoundsRect.right, charBoundsRect.bottom, charBoundsRect.width(), charBoundsRect.height());
                        // The charWidth stored in CharPosInfo is this advance rounded up. It is
                        // separate from how posX steps.
                        int measureCharWidth = (int) Math.ceil(textPaint.measureText(textStringAligned, absCharIndex, absCharEndIndex));
                        float currPos;
                        // From API 23, getRunAdvance gives the pen position at the cluster's end,
                        // measured from the line start with the whole text as shaping context.
                        // Older versions measure the substring from the line start instead. Both
                        // are cumulative, which the stepping below relies on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            currPos = textPaint.getRunAdvance(textStringAligned, lineStart, lineEnd, 0, textStringAligned.length(), false, absCharEndIndex);
                            logTrace("   currPosition as %f (from runAdvance)", currPos);
                        } else {
                            currPos = textPaint.measureText(textStringAligned, lineStart, absCharEndIndex);
                            logTrace("   currPosition as %f (from measureText)", currPos);
                        }
                        lineBoundsRect2.left = Math.min(charBoundsRect.left, lineBoundsRect2.left);
                        lineBoundsRect2.right = Math.max(charBoundsRect.right, lineBoundsRect2.right);

                        // char white space info
                        boolean charIsWhitespace = isAllWhitespace(charString);
                        logTrace("   create CharPosInfo, pos (%d, %d), measureSize %dx%d, Emoji %b, WhiteSpace %b", posX, lineTop, measureCharWidth, boundRectHeight, charIsEmoji, charIsWhitespace);
                        CharPosInfo lineCharPosInfo = new CharPosInfo(posX, lineTop, measureCharWidth, boundRectHeight,  lineBaseLine, charBoundsRect, absCharIndex, charString, charIsEmoji, charIsWhitespace);
                        charInfos.add(lineCharPosInfo);
                        // posX steps by the rounded difference between cumulative advances, one
                        // step at a time. Ends at 10.4 and then 20.8 give steps of 10 and 10, so
                        // posX reaches 20 where the advance is 20.8.
                        float diff = currPos - lastPosition;
                        posX += Math.round(diff);
                        logTrace("   set posX as %d (from positionAdvance %f)", posX, diff);
                        lastPosition = currPos;
                    }
                    // The line width is the sum of pen steps (posX minus the line's left edge),
                    // not the layout's width for the line.
                    lineInfos.add(new LineInfo(lineLeft, lineTop, posX - lineLeft, boundRectHeight, lineBoundsRect2, lineBaseLine, lineStart, lineEnd, charInfos));
                    logTrace("  == line %d, \"%s\", lineBoundsRect (%d, %d) ~ (%d, %d), done", i, lineString, lineBoundsRect2.left, lineBoundsRect2.top, lineBoundsRect2.right, lineBoundsRect2.bottom);
                } else {
                    // A line with no visible characters still gets an entry, with the layout box
                    // as its position and no clusters, so line indexes match the layout's up to
                    // finalLineCount.
                    lineInfos.add(new LineInfo(lineBoundsRect2.left, lineBoundsRect2.top, lineBoundsRect2.width(), lineBoundsRect2.height(), lineBoundsRect2, lineBaseLine, lineStart, lineEnd, charInfos));
                }
                // The overall rect takes the union of the line rects horizontally only. Its left
                // stays at 0 or below because it starts at 0.
                textRect.left = Math.min(textRect.left, lineBoundsRect2.left);
                textRect.right = Math.max(textRect.right, lineBoundsRect2.right);
            }

            // let all text bounds size fit 2f
            textRect.right = (textRect.left + (textRect.width() + 1)) & ~1;
            // Right and bottom become even here by the same (v + 1) & ~1 rule as in
            // calculateTextBoundsRect.
            textRect.bottom = (textRect.top + (textRect.height() + 1)) & ~1;

            logTrace("  Final textRect (%d, %d) ~ (%d, %d), done", Integer.valueOf(textRect.left), Integer.valueOf(textRect.top), Integer.valueOf(textRect.right), Integer.valueOf(textRect.bottom));
            logTrace("calculateTextPositionInfo(), done with measure size %dx%d", Integer.valueOf(textRect.width()), Integer.valueOf(layout.getHeight()));
            // Width comes from the evened textRect, but height comes from the aligned layout
            // rather than from textRect's evened bottom.
            textPositionInfo = new TextPositionInfo(textRect.width(), layout.getHeight(), textRect, lineInfos);
        }
        return textPositionInfo;
    }

    /**
     * Takes the emoji branch of getTextBoundsRect if any code point in the range is emoji, so a
     * mixed range is measured with getTextBounds as a whole.
     */
    public static Rect measureLineBounds(Paint paint, String textString, int start, int end) {
        return getTextBoundsRect(paint, textString, start, end, hasEmoji(textString.substring(start, end)));
    }

    public static Typeface applyStyle(Typeface typeface, int style) {
        return Typeface.create(typeface, style);
    }

    /**
     * Passes no font directory, so only prefixes, bundled assets and system families are tried.
     */
    public static Typeface getDefaultTypeface(String fontName, int style) {
        return resolveTypeface(fontName, style, MovieEditor.getContext(), null);
    }

    /**
     * Tries sources in a fixed order and returns the first typeface found. An "asset:" or "file:"
     * prefix goes straight to that source and skips the style. Otherwise it tries font/<name>.ttf
     * and .otf in the assets when there is a context, then the same file names inside fontPath
     * unless it is null or "res/xml", then a system family. Lowercase names are tried only when
     * they differ, so "Title" tries font/Title.ttf, font/title.ttf, font/Title.otf and
     * font/title.otf. It may return null.
     */
    public static Typeface resolveTypeface(String fontName, int style, Context context, String fontPath) {
        logTrace("getTypeface(%s), style %s, fontPath: %s", fontName, style, fontPath);
        if (fontName.startsWith("asset:")) {
            return createTypefaceFromAsset(context, fontName.replace("asset:", ""));
        }
        if (fontName.startsWith("file:")) {
            return createTypefaceFromFile(fontName.replace("file:", ""));
        }
        Typeface typeface = null;
        String lowercaseName = fontName.toLowerCase();
        // compareResult is true when lowercasing does not change the name, which skips the
        // duplicate lowercase attempts.
        boolean compareResult = fontName.equals(lowercaseName);
        if (context != null) {
            typeface = createTypefaceFromAsset(context, fontName + ".ttf");
            if (typeface == null && !compareResult) {
                typeface = createTypefaceFromAsset(context, lowercaseName + ".ttf");
            }
            if (typeface == null) {
                typeface = createTypefaceFromAsset(context, fontName + ".otf");
                if (typeface == null && !compareResult) {
                    typeface = createTypefaceFromAsset(context, lowercaseName + ".otf");
                }
            }
            // A non-normal style derives a styled variant of the loaded face. If that gives null,
            // the unstyled face is kept.
            if (!(typeface == null || style == Typeface.NORMAL)) {
                Typeface styledTypeface= Typeface.create(typeface, style);
                if (styledTypeface!=null) {
                    typeface=styledTypeface;
                }
            }
            if (typeface != null) {
                return typeface;
            }
        }
        if (!(fontPath == null || fontPath.equalsIgnoreCase("res/xml"))) {
            typeface = createTypefaceFromFileInPath(fontName + ".ttf", fontPath);
            if (typeface == null && !compareResult) {
                typeface = createTypefaceFromFileInPath(lowercaseName + ".ttf", fontPath);
            }
            if (typeface == null) {
                typeface = createTypefaceFromFileInPath(fontName + ".otf", fontPath);
                if (typeface == null && !compareResult) {
                    typeface = createTypefaceFromFileInPath(lowercaseName + ".otf", fontPath);
                }
            }
            if (!(typeface == null || style == Typeface.NORMAL)) {
                Typeface styledTypeface= Typeface.create(typeface, style);
                if (styledTypeface!=null) {
                    typeface=styledTypeface;
                }
            }
            if (typeface != null) {
                return typeface;
            }
        }
        // The last resort reads the name as a system family, with an optional style suffix after
        // '-'.
        typeface = createSystemTypeface(fontName, style);
        if (typeface != null) {
            return typeface;
        }
        return null;
    }

    /**
     * Loads font/<fileName> from the app assets. A null context, or any exception from the loader
     * such as a missing asset, gives null.
     */
    public static Typeface createTypefaceFromAsset(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        logTrace("createTypefaceFromAsset(\"%s\")", fileName);
        Resources resources = context.getResources();
        String assetPath = "font/" + fileName;
        try {
            return Typeface.createFromAsset(resources.getAssets(), assetPath);
        } catch (Exception e) {
            logTrace("createTypefaceFromAsset(), exception %s", e.getMessage());
            return null;
        }
    }

    /**
     * Paths starting with "asset:" load from the assets. Anything else is treated as a file path,
     * with any "file:" marker removed. The style is applied as in resolveTypeface.
     */
    public static Typeface getTypefaceFromFontPath(String fontPath, int style, Context context) {
        logTrace("getTypefaceFromFontPath(%s), style %d", fontPath, style);
        Typeface typeface;
        if (fontPath.startsWith("asset:")) {
            typeface = createTypefaceFromAsset(context, fontPath.replace("asset:", ""));
        } else {
            typeface = createTypefaceFromFile(fontPath.replace("file:", ""));
        }
        if (!(typeface == null || style == Typeface.NORMAL)) {
            Typeface styledTypeface= Typeface.create(typeface, style);
            if (styledTypeface!=null) {
                typeface=styledTypeface;
            }
        }
        return typeface;
    }

    /**
     * Any exception while loading the file gives null.
     */
    public static Typeface createTypefaceFromFile(String fontPath) {
        logTrace("createTypefaceFromFile(\"%s\")", fontPath);
        try {
            return Typeface.createFromFile(fontPath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins with exactly one '/' whether or not basePath ends with one: "/fonts" and "/fonts/"
     * both give "/fonts/a.ttf".
     */
    public static Typeface createTypefaceFromFileInPath(String fileName, String basePath) {
        logTrace("createTypefaceFromFile(\"%s\", basePath \"%s\")", fileName, basePath);
        String fontPath;
        if ('/' == basePath.charAt(basePath.length() - 1)) {
            fontPath = String.format("%s%s", basePath, fileName);
        } else {
            fontPath = String.format("%s/%s", basePath, fileName);
        }
        try {
            return Typeface.createFromFile(fontPath);
        } catch (Exception e) {
            logTrace("createTypefaceFromFile(), exception %s", e.getMessage());
            return null;
        }
    }

    /**
     * The parameter holds a family name with an optional suffix after the first '-'.
     * "Serif-BoldItalic" asks for family "Serif" in bold italic, overriding style. An unknown
     * suffix such as "Serif-Light" keeps "Serif" and the given style. Without a '-', the whole
     * string is the family.
     */
    public static Typeface createSystemTypeface(String fontPath, int style) {
        String fontName;
        int fontStyle = Typeface.NORMAL;
        int index = fontPath.indexOf('-');
        if (-1 == index) {
            fontName = fontPath;
        } else {
            fontName = fontPath.substring(0, index);
            // style suffix after the '-'
            String fontStyleStr = fontPath.substring(index + 1);
            if (fontStyleStr.equalsIgnoreCase("Bold")) {
                fontStyle = Typeface.BOLD;
            } else if (fontStyleStr.equalsIgnoreCase("BoldItalic")) {
                fontStyle = Typeface.BOLD_ITALIC;
            } else if (fontStyleStr.equalsIgnoreCase("Italic")) {
                fontStyle = Typeface.ITALIC;
            }
        }
        if (fontStyle != Typeface.NORMAL) {
            style = fontStyle;
        }
        try {
            logTrace("createSystemTypeface(), font %s, style %s", fontName, Integer.valueOf(style));
            return Typeface.create(fontName, style);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the asset file whose name, minus everything from its last '.', equals name exactly,
     * with case counted: "Title Bold.ttf" matches "Title Bold". It loads the listing first if
     * needed, and returns null when the listing is missing or empty or nothing matches.
     */
    public static String findFontFromAsset(Context context, String name) {
        loadFontListFromAsset(context);
        String[] fontList = assetFontList;
        if (!(fontList == null || fontList.length == 0)) {
            for (String assetFont : fontList) {
                if (assetFont.substring(0, assetFont.lastIndexOf(46)).equals(name)) {
                    logTrace("findFontFromAsset(%s), get \"%s\"", name, assetFont);
                    return assetFont;
                }
            }
            logTrace("findFontFromAsset(%s), not found", name);
        }
        return null;
    }

    /**
     * Lists the asset "font" folder once into the static assetFontList, and later calls reuse it.
     * A null context leaves the list unloaded, so a later call can try again. An IOException
     * stores an empty array, so that failure is not retried.
     */
    public static void loadFontListFromAsset(Context context) {
        if (!(context == null || assetFontList != null)) {
            logTrace("createFontListFromAsset()");
            Resources resources = context.getResources();
            try {
                assetFontList = resources.getAssets().list("font");
            } catch (IOException e) {
                logTrace("  \"font\" is not existed");
                assetFontList = new String[0];
            }
        }
    }

    /**
     * Derives the styled typeface first, then sets size, anti-aliasing and the face. Letter
     * spacing, in ems, is set only when positive and on API 21 or newer. A positive border turns
     * the paint into a round-joined stroke of that width. Bit 1 of fontStyle adds fake bold on top
     * of the styled face.
     */
    public static TextPaint createTextPaint(Typeface typeFace, float fontSize, float letterSpacing, float borderWidth, int fontStyle) {
        typeFace = Typeface.create(typeFace, fontStyle);

        TextPaint paint = new TextPaint();
        if (letterSpacing > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setLetterSpacing(letterSpacing);
        }
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setTypeface(typeFace);
        if (borderWidth > 0) {
            paint.setStyle(Style.STROKE);
            paint.setStrokeJoin(Join.ROUND);
            paint.setStrokeMiter(borderWidth);
            paint.setStrokeWidth(borderWidth);
        }
        if ((fontStyle & 1) == 1) {
            paint.setFakeBoldText(true);
        }
        return paint;
    }

    /**
     * Maps a family name and a style string to a pair of font path and style. A style containing
     * "Black" (checked before "Bold") looks for an asset named "<name> Black". If that asset
     * exists, the path becomes "asset:" plus its file name and "Black" in the style becomes
     * "Normal", since the weight now comes from the file. Otherwise the plain name is looked up.
     * "Title" with "BoldItalic" and an asset "Title Bold.ttf" gives "asset:Title Bold.ttf" and
     * "NormalItalic". With no match the inputs come back unchanged, and a null name gives an empty
     * path.
     */
    public static String[] mapFontToFontPath(String fontPath, String fontStyle, Context context) {
        loadFontListFromAsset(context);
        if (fontPath == null) {
            return new String[]{"", fontStyle};
        }
        logTrace("mapFontToFontPath(\"%s\", \"%s\")", fontPath, fontStyle);
        String fontFrom;
        if (fontStyle.contains("Black")) {
            logTrace("  Handle \"Black\" style");
            fontFrom = findFontFromAsset(context, fontPath + " Black");
            if (fontFrom != null) {
                fontStyle = fontStyle.replace("Black", "Normal");
                logTrace("  Found \"Black\" style, update fontStyle as %s", fontStyle);
                fontFrom = "asset:" + fontFrom;
            }
        } else if (fontStyle.contains("Bold")) {
            logTrace("  Handle \"Bold\" style");
            fontFrom = findFontFromAsset(context, fontPath + " Bold");
            if (fontFrom != null) {
                fontStyle = fontStyle.replace("Bold", "Normal");
                logTrace("  Found \"Bold\" style, update fontStyle as %s", fontStyle);
                fontFrom = "asset:" + fontFrom;
            }
        } else {
            fontFrom = null;
        }
        if (fontFrom == null) {
            fontFrom = findFontFromAsset(context, fontPath);
            if (fontFrom != null) {
                logTrace("  Found normal style");
                fontFrom = "asset:" + fontFrom;
            }
        }
        if (fontFrom != null) {
            fontPath = fontFrom;
        }
        logTrace("mapFontToFontPath(), font path \"%s\", style \"%s\"", fontPath, fontStyle);
        return new String[]{fontPath, fontStyle};
    }

    /**
     * Non-emoji text is measured by its glyph outline path, whose bounds are rounded outward to
     * whole pixels. Emoji, and text whose path comes out empty, fall back to getTextBounds. Both
     * results are relative to the pen origin on the baseline.
     */
    public static Rect getTextBoundsRect(Paint paint, String text, int lineStart, int lineEnd, boolean isEmoji) {
        Path charPath = new Path();
        if (!isEmoji) {
            paint.getTextPath(text, lineStart, lineEnd, 0.0f, 0.0f, charPath);
        }
        Rect rect = new Rect();
        if (!charPath.isEmpty()) {
            RectF pathBounds = new RectF();
            charPath.computeBounds(pathBounds, false);
            pathBounds.roundOut(rect);
        } else {
            paint.getTextBounds(text, lineStart, lineEnd, rect);
        }
        return rect;
    }

    /**
     * Static cache of the asset "font" listing, shared by every caller. It is null until loaded.
     */
    public static String[] assetFontList = null;
    /**
     * The most pixels an italic paint may widen the emoji sample before the italic emoji
     * correction is abandoned.
     */
    private static final int Emoji_Italic_Max_Width_Inc = 1;
    /**
     * Pixels added past each layout line's right edge in both measuring methods. Because it is
     * public and static, a change affects every later measurement.
     */
    public static int extraSpacing = 1;

    /**
     * One laid-out line. x and y are the layout line's left and top, and lineWidth is the summed
     * advance of its clusters, or the box width when the line is empty. lineRect is the box
     * widened by the cluster rects, and startIndex to endIndex is the char range in the aligned
     * text up to the visible end.
     */
    public static class LineInfo {
        public final int baseline;
        public final ArrayList<CharPosInfo> chars;
        public final int endIndex;
        public final int lineHeight;
        public final Rect lineRect;
        public final int lineWidth;
        public final int startIndex;
        public final int x;
        public final int y;

        public LineInfo(int x, int y, int lineWidth, int lineHeight, Rect lineRect, int baseline, int startIndex, int endIndex, ArrayList<CharPosInfo> chars) {
            this.x = x;
            this.y = y;
            this.lineWidth = lineWidth;
            this.lineHeight = lineHeight;
            this.lineRect = lineRect;
            this.baseline = baseline;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.chars = chars;
        }
    }

    /**
     * One character cluster. x is the pen position, y the line top, charWidth the rounded-up
     * advance, charHeight the line height, and charRect the bordered glyph bounds in layout
     * coordinates. charIndex is the cluster's first char in the whole text.
     */
    public static class CharPosInfo {
        public final Rect charRect;
        public Path charPath;
        public final int charBaseline;
        public final int charHeight;
        public final int charIndex;
        public final int charWidth;
        public boolean isEmoji;
        public final boolean isWhitespace;
        public final String text;
        public final int x;
        public final int y;

        public CharPosInfo(int x, int y, int charWidth, int charHeight, int charBaseline, Rect charRect, int charIndex, String text, boolean isEmoji, boolean isWhitespace) {
            this.x = x;
            this.y = y;
            this.charWidth = charWidth;
            this.charHeight = charHeight;
            this.charBaseline = charBaseline;
            this.charRect = charRect;
            this.charIndex = charIndex;
            this.text = text;
            this.isEmoji = isEmoji;
            this.isWhitespace = isWhitespace;
        }
    }

    /**
     * Result of calculateTextPositionInfo. The constructor fills charCount and bounds and puts the
     * lookup cursor on the first line, and getCharInfo counts clusters, not string chars.
     */
    public static class TextPositionInfo {

        /**
         * True when any cluster was flagged emoji. It scans every line and leaves the cursor
         * alone.
         */
        public synchronized boolean hasEmojiChar() {
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                Iterator charIterator = ((LineInfo) it.next()).chars.iterator();
                while (charIterator.hasNext()) {
                    if (((CharPosInfo) charIterator.next()).isEmoji) {
                        return true;
                    }
                }
            }
            return false;
        }

        // Looks up a char by its overall index, caching the line that held the last hit.
        public synchronized CharPosInfo getCharInfo(int index) {
            CharPosInfo info;
            if (lines == null || lines.size() == 0) {
                throw new IndexOutOfBoundsException();
            }

            LineInfo lineContainingIndex;
            lineContainingIndex = (LineInfo) lines.get(currentLineIndex);

            // The cached line answers directly when the index falls inside it.
            if (index >= currentLineStart && index < currentLineStart + currentLineCharCount) {
                info = (CharPosInfo) lineContainingIndex.chars.get(index - currentLineStart);
            } else if (index < currentLineStart) {
                int lineStartIndex = currentLineStart;

                // Walking back subtracts each earlier line's count from the cached start, so line
                // i's range is found without rescanning from zero.
                for (int i = currentLineIndex - 1; i >= 0; i--) {
                    lineContainingIndex = (LineInfo) lines.get(i);
                    if (lineContainingIndex == null) {
                        continue;
                    }
                    int lineCharCount = lineContainingIndex.chars.size();
                    lineStartIndex = lineStartIndex - lineCharCount;
                    if (index >= lineStartIndex && index < lineStartIndex + lineCharCount) {
                        currentLineStart = lineStartIndex;
                        currentLineIndex = i;
                        currentLineCharCount = lineCharCount;
                        return (CharPosInfo) lineContainingIndex.chars.get(index - lineStartIndex);
                    }
                }
                info = null;
            } else {
                if (index >= this.currentLineStart + this.currentLineCharCount) {
                    int linesEnd = this.currentLineStart + this.currentLineCharCount;

                    for (int i = this.currentLineIndex + 1; i < this.lines.size(); i++) {
                        lineContainingIndex = this.lines.get(i);
                        if (lineContainingIndex == null) {
                            continue;
                        }
                        int lineCharCount = lineContainingIndex.chars.size();
                        if (index >= linesEnd && index < linesEnd + lineCharCount) {
                            currentLineStart = linesEnd;
                            this.currentLineIndex = i;
                            this.currentLineCharCount = lineCharCount;
                            return (CharPosInfo) lineContainingIndex.chars.get(index - linesEnd);
                        }

                        linesEnd += lineCharCount;
                    }

                }
                info = null;
            }

            return info;
        }

        /**
         * Total number of clusters, as counted by computeCounts.
         */
        public synchronized int getCharCount() { return this.charCount; }

        /**
         * Unions every cluster rect, whitespace clusters included, into bounds. While bounds is
         * empty the next rect replaces it, so the first non-empty rect seeds the union. With no
         * clusters, bounds stays empty.
         */
        public final void computeBounds() {
            this.bounds = new Rect();
            this.bounds.setEmpty();
            if (this.lines != null) {
                Iterator it = this.lines.iterator();
                while (it.hasNext()) {
                    LineInfo line = (LineInfo) it.next();
                    if (line.chars != null) {
                        Iterator charIterator = line.chars.iterator();
                        while (charIterator.hasNext()) {
                            CharPosInfo charInfo = (CharPosInfo) charIterator.next();
                            if (this.bounds.isEmpty()) {
                                this.bounds.set(charInfo.charRect);
                            } else {
                                this.bounds.union(charInfo.charRect);
                            }

                        }
                    }
                }
            }
        }

        public final void computeCounts() {
            this.charCount = 0;
            if (this.lines != null) {
                Iterator it = this.lines.iterator();
                while (it.hasNext()) {
                    LineInfo line = (LineInfo) it.next();
                    if (line.chars != null) {
                        this.charCount += line.chars.size();
                    }
                }
            }
            currentLineIndex = 0;
            currentLineStart = 0;
            currentLineCharCount = 0;
            if (lines != null && lines.size() > 0) {
                LineInfo lineContainingIndex = (LineInfo) lines.get(0);
                if (lineContainingIndex != null && lineContainingIndex.chars != null) {
                    currentLineCharCount = lineContainingIndex.chars.size();
                }
            }
        }

        /**
         * Runs computeCounts before computeBounds. Both read lines, which is stored by reference.
         */
        public TextPositionInfo(final int width, final int height, final Rect textRect, final ArrayList<LineInfo> lines) {
            this.width = width;
            this.height = height;
            this.textRect = textRect;
            this.lines = lines;
            this.charCount = 0;
            this.emojiFlag = false;
            computeCounts();
            computeBounds();
        }
        public final int width;
        public final int height;
        public final Rect textRect;
        public final ArrayList<LineInfo> lines;
        public Rect bounds;
        public int charCount;
        /**
         * Cursor for getCharInfo: the cached line's index, the overall index of its first cluster,
         * and its cluster count. getCharInfo updates them on a hit outside the cached line, and
         * computeCounts resets them.
         */
        public int currentLineIndex;
        public int currentLineStart;
        public int currentLineCharCount;
        public boolean emojiFlag;
    }
}
