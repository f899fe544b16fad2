package anim.curve;

import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits text into words at line-break opportunities, packs them into lines and searches for a
 * font downscale at which those lines fit.
 */
public class TextWrapUtils {
    // Try to wrap text to fit given text bounds. The scale is lowered in steps of 0.05 until the lines fit.
    //
    // @szText:         input string.
    // @textBounds:     text bounds to fit them.
    // @wrappedLines:        output wrapped text as list of lines.
    // @return:         Downscale factor to use so that text can fit in given bounds.
    public static float autoWrapString(String szText, RectF textBounds, float originalFontSize,
            float canvasPPM, float nominalTextBoundsHeight, float minFontSizeRatio,
            Typeface fontFace, float lineHeight, float lineLeading,
            List<String> wrappedLines) {
        float boundingWidth = textBounds.width();
        float boundingHeight = textBounds.height();
        log("autoWrapString(), minFontSizeRatio: %f, bound size %fx%f (orig %fx%f)",
            minFontSizeRatio,
            boundingWidth, boundingHeight,
            textBounds.width(), textBounds.height());

        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTypeface(fontFace);
        textPaint.setTextSize(originalFontSize);

        List<String> wordArray = splitIntoWords(szText);
        float fontDownsample = 1.f;
        if (wordArray != null) {
            float nextDownsample = 1.f;
            while (true) {
                // Lines are measured at full font size, so the bounds are enlarged instead of the
                // font being shrunk. A width of 200 at scale 0.8 allows 250 unscaled.
                float widthRemains = boundingWidth / fontDownsample;
                float heightRemains = boundingHeight / fontDownsample;
                log("== round for scale: %f, bound %fx%f", fontDownsample, widthRemains, heightRemains);
                // Inverse of the block height lineHeight + (n - 1) * lineLeading. A height of 100
                // with lineHeight 40 and leading 30 gives (60 / 30) + 1 = 3 lines. The int cast
                // truncates toward zero.
                int expectedLineCount = (int)((heightRemains - lineHeight) / lineLeading) + 1;
                log("  expected line count %d", expectedLineCount);
                // wrappedLines is cleared and refilled in every round. After the loop it holds the
                // lines from the last round, which may be empty.
                RectF lineBounds = splitWordsIntoLines(wordArray, wrappedLines, textPaint, canvasPPM, lineHeight, lineLeading, widthRemains, expectedLineCount);
                // Null means the word list produced no line at all, so scaling cannot help.
                if (null == lineBounds) {
                    break;
                }
                // An empty rect means more lines were needed than fit the height.
                if (!lineBounds.isEmpty() && fitsWithinBounds(lineBounds, fontDownsample, textBounds)) {
                    log("-- can fit in textBounds");
                    break;
                }
                if (!(fontDownsample - 0.05f >= minFontSizeRatio)) {
                    log("-- Cannot scale down anymore");
                    break;
                }
                nextDownsample = fontDownsample - 0.05f;
                log("-- Update scale: %f", nextDownsample);
                fontDownsample = nextDownsample;
            }
        }
        log("autoWrapString(), done");

        // This is the last scale tried, whether or not the lines fitted.
        return fontDownsample;
    }

    /**
     * The rect is in unscaled units, so it is multiplied by the downscale before comparing. For
     * example, 250x90 at 0.8 gives 200x72, which fits 200x100.
     */
    public static boolean fitsWithinBounds(RectF lineBounds, float fontDownsample, RectF textBounds) {
        return lineBounds.width() * fontDownsample <= textBounds.width()
                && lineBounds.height() * fontDownsample <= textBounds.height();
    }

    // Split a string into words. 
    public static List<String> splitIntoWords(String text) {
        log("splitStringIntoWords: %s", text);
        List<String> wlResult = new ArrayList<>();
        char[]   chars      = text.toCharArray();
        int        nLength     = chars.length;
        log("  string length: %d (%d)", nLength, text.length());
        // A boundary at position p means a break is allowed after character p - 1. The end-of-text
        // boundary marks the last character, so the final word is always flushed.
        BreakIterator lineIterator = BreakIterator.getLineInstance();
        lineIterator.setText(text);
        boolean[]     canLineWrapAfter = new boolean[nLength];
        for (int nLineWrap = lineIterator.first(); nLineWrap != BreakIterator.DONE; nLineWrap = lineIterator.next()) {
            if (nLineWrap > 0 && nLineWrap <= nLength) {
                canLineWrapAfter[nLineWrap - 1] = true;
            }
        }
        boolean bFoundEnter       = false;
        // -1 while inside a word. The first space sets it to 0 so that one space stays with the
        // word, and a line feed sets it to 1 so that the feed is dropped. Each further whitespace
        // adds one.
        int    nNewLineNum       = -1;
        int    nWordStartIdx     = -1;
        for (int i = 0; i < nLength; ++i) {
            char   ch               = chars[i];
            boolean  isWhiteSpace    = Character.isWhitespace(ch);
            log("  Char %d '%c', isWhiteSpace %b, canLineWrapAfter %b", i, ch, isWhiteSpace, canLineWrapAfter[i]);

            if ('\n' == ch) {
                if (nNewLineNum < 0) {
                    nNewLineNum             = 1;
                } else {
                    ++nNewLineNum;
                }
                bFoundEnter               = true;
            } else if (!isWhiteSpace) {
                if (-1 == nWordStartIdx) {
                    nWordStartIdx   = i;
                }
                nNewLineNum = -1;
            } else {
                // Use ' ' to replace any white space left
                chars[i] = ' ';
                // Whitespace other than line feeds, such as tabs or '\r', is output as a plain
                // space.
                if (0 > nNewLineNum) {
                    nNewLineNum = 0;
                } else {
                    ++nNewLineNum;
                }
            }

            // Can we wrap text and make new word?
            if (canLineWrapAfter[i]) {
                // Exclusive end of the word. For "ab  c" the break follows index 3 with a count of
                // 1, giving "ab " with one space. For "ab\nc" it gives "ab", followed by a "\n"
                // token.
                int iPrevChar = i + 1;
                // Drop trailing line feeds and extra spaces, keeping a single space after the word.
                if (nNewLineNum > 0) {
                    iPrevChar -= nNewLineNum;
                }
                // Runs made up only of whitespace have no start index and add no word.
                int nOffset = (-1 != nWordStartIdx ? iPrevChar - nWordStartIdx : 0);
                if (nOffset > 0) {
                    char[] pWordChar = Arrays.copyOfRange(chars, nWordStartIdx, iPrevChar);
                    wlResult.add(new String(pWordChar));
                }
                // process enter if any
                if (bFoundEnter) {
                    // Create a fake word with enter('\n') as a single character to represent single line or multiple line feed.
                    wlResult.add("\n");
                    bFoundEnter = false;
                }
                nNewLineNum = -1;
                nWordStartIdx              = -1;
            }
        }

        // Display split words
        for (int i = 0; i < wlResult.size(); ++i) {
            log("  Word %d: \"%s\"", i, wlResult.get(i));
        }

        return wlResult;
    }

    // Split words into lines that fit the given line width. Returns an empty rect when more lines than expected
    // are needed, and null when there is no line at all.
    public static RectF splitWordsIntoLines(List<String> wordLines, List<String> wrappedLines, Paint paint, float scale,
                                                   float lineHeight, float lineLeading, float lineWidth, int expectedLineCount) {
        log("splitWordsIntoLines(), scale %f, line height %f, line leading %f, target line width %f, target line count %d", scale, lineHeight, lineLeading, lineWidth, expectedLineCount);
        wrappedLines.clear();
        float lineWidthInPixel = lineWidth;
        // Widths are floats, so fractional word widths accumulate. Adding words of 10.7 twice
        // gives 21.4.
        float currentLineWidth = 0;
        float maxLineWidth = 0;
        String currentLine = "";
        float wordWidthScaled = 0;
        for (int i = 0; i < wordLines.size(); ++i) {
            String curWord       = wordLines.get(i);
            float fWordWidth = paint.measureText(curWord);
            log("  Word %d, \"%s\", width %f\n", i, curWord, fWordWidth);

            // The measured width at the paint's text size is multiplied by the scale argument.
            wordWidthScaled      = fWordWidth * scale;

            // Whenever we encounter a line feed, we finish current line and start another one.
            if (!curWord.equalsIgnoreCase("\n") && currentLineWidth + wordWidthScaled < lineWidthInPixel) {
                currentLine         += curWord;
                currentLineWidth    += wordWidthScaled;
            } else {
                // An empty line is emitted as "\n", so consecutive "\n" tokens produce blank
                // lines.
                if (currentLine.isEmpty()) {
                    currentLine = "\n";
                }
                wrappedLines.add(currentLine);
                log("  == Add a new line for \"%s\", current line count %d", currentLine, wrappedLines.size());
                // Too many lines returns an empty rect and clears wrappedLines. The caller treats that
                // as "does not fit".
                if (wrappedLines.size() > expectedLineCount) {
                    log("splitWordsIntoLines(), break due to line count %d is more than the expected value %d\n", wrappedLines.size(), expectedLineCount);
                    wrappedLines.clear();
                    return new RectF(0, 0, 0, 0);
                }
                if (maxLineWidth < currentLineWidth) {
                    maxLineWidth = currentLineWidth;
                }
                // The "\n" token closes the line and is not carried into the next one.
                if (!curWord.equalsIgnoreCase("\n")) {
                    currentLine         = "" + curWord;
                    currentLineWidth    = 0 + wordWidthScaled;
                } else {
                    currentLine         = "";
                    currentLineWidth    = 0;
                }
            }
        }
        if (!currentLine.isEmpty()) {
            wrappedLines.add(currentLine);
            log("  == Add last line for \"%s\", current line count %d\n", currentLine, wrappedLines.size());
            if (maxLineWidth < currentLineWidth) {
                maxLineWidth    = currentLineWidth;
            }
        }

        int nLineCount = wrappedLines.size();
        if (nLineCount > 0) {
            // For example, 3 lines with height 40 and leading 30 give 40 + 2 * 30 = 100, rounded
            // up.
            float recLastLineH = lineHeight + (nLineCount - 1) * lineLeading;
            return new RectF(0, 0, maxLineWidth, (float) Math.ceil(recLastLineH));
        }

        // Reached only when no line was produced, for example from an empty word list.
        return null;
    }

    public static void log(String fmt, Object... arg) {
    }

}
