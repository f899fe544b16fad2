/*
 * Turns the text of a TitleData into an animated title laid out in reference-pixel space at a
 * fitted font size and a scale ratio, and caches per-character face, border, second-border and
 * shadow bitmaps and an optional backdrop bitmap. preparePath picks the starting, ending and still
 * TitlePath for the three slots. setProgress then selects the active slot and calls
 * prepareDrawParameter, which rebuilds the layouts, positions and path inputs that the dirty flags
 * and the size, scale, position and rotation changes make stale. The renderer reads bitmaps and
 * per-character transforms through getBitmap, getTransform and the backdrop getters. Each getter
 * first calls ensureBitmapPrepared, which lazily rebuilds any bitmap cache that a release method
 * has cleared. preparePath and prepareDrawParameter are synchronized on the instance; the getters
 * are not.
 */
package app.timeline2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import app.audio.recorder.FloatSize;
import app.text.layout.TextEffects;
import app.text.layout.TextEffects.PositionedBitmap;
import app.text.layout.TextLayoutHelper;
import app.text.layout.TextLayoutHelper.CharPosInfo;
import app.text.layout.TextLayoutHelper.TextPositionInfo;
import app.title.CharInfo;
import app.title.CharPathInfo;
import app.title.TitleData;
import app.title.TitleData.TitleColor;

import com.torletro.cesar.title.TitleManager;
import com.torletro.cesar.title.TitlePath;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaTitle extends Media
{
    public static final String TAG = MediaTitle.class.getSimpleName();

    /**
     * Maps a stored alignment code to a Paint.Align: 0 gives LEFT, 1 gives RIGHT and 2 gives
     * CENTER. Any other value, negatives included, keeps the initial LEFT.
     */
    public static Paint.Align toAlign(int align)
    {
        Paint.Align result = Paint.Align.LEFT;
        switch(align)
        {
            case 0:
                result = Paint.Align.LEFT;
                break;
            case 1:
                result = Paint.Align.RIGHT;
                break;
            case 2:
                result = Paint.Align.CENTER;
                break;
        }
        return result;
    }

    /**
     * Starts with a 1920x1080 reference size, so the layout math has a valid size until
     * setReferenceSize or preparePath supplies the real one.
     */
    public MediaTitle()
    {
        logVerbose("MediaTitle()");
        mRefWidth = 1920;
        mRefHeight = 1080;
    }

    /**
     * Characters are indexed globally. Indices from 0 up to the whole-line count address the line
     * layout, and the per-char layout's characters follow only when per-char animation or emoji is
     * active. Example: "Hi" with per-char animation gives 2 + 2 = 4 indices, and without it gives
     * 2.
     */
    public int totalCharCount()
    {
        int result = mLineTextPosInfo.getCharCount();
        if (mIsCharAnimation || mHasEmoji) {
            result += mCharTextPosInfo.getCharCount();
        }
        return result;
    }

    public String getCharText(int index) {
        return getCharPosInfo(index).text;
    }

    /**
     * Splits a global index at the line layout's character count. Example: with 5 line characters,
     * index 7 reads per-char entry 2. There is no upper-bound check, so callers stay below
     * totalCharCount.
     */
    public final CharPosInfo getCharPosInfo(int index) {
        int count = mLineTextPosInfo.getCharCount();
        if (index < count) {
            logDebug("getCharPosInfo(%d), result WholeLine index %d", index, index);
            return mLineTextPosInfo.getCharInfo(index);
        } else {
            logDebug("getCharPosInfo(%d), result PerChar index %d", index, index - count);
            return mCharTextPosInfo.getCharInfo(index - count);
        }
    }

    /**
     * Size of one character's bitmap area before scaling. Outlined characters use the path's exact
     * bounds plus the border padding. Emoji use their layout rectangle as is, with no border
     * padding. The shadow offset is added only when hasShadow is true and TitleData returns a
     * shadow object; the shadow-enabled flag is not consulted here.
     */
    public FloatSize getCharSize(int index, boolean hasShadow)
    {
        FloatSize size;
        CharPosInfo pos = getCharPosInfo(index);
        if (!pos.isEmoji) {
            Path path = pos.charPath;
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            size = new FloatSize(bounds.width(), bounds.height());
            logDebug("getCharSize(%d, isShadow %b), baseSize %fx%f by Path, borderWidth %f, %f", index, hasShadow,
                    bounds.width(), bounds.height(), mBorderWidth, mSecondBorderWidth);
            // Both borders surround the glyph on every side, so each axis grows by twice their
            // sum. Example: bounds 40x50 with border 3 and second border 2 give 50x60.
            size.width += (mBorderWidth + mSecondBorderWidth) * 2.0f;
            size.height += (mBorderWidth + mSecondBorderWidth) * 2.0f;
        } else {
            // Emoji have no path, so the size comes from the integer layout rectangle of the same
            // entry.
            CharPosInfo charPosInfo = getCharPosInfo(index);
            size = new FloatSize(charPosInfo.charRect.width(), charPosInfo.charRect.height());
            logDebug("getCharSize(%d, isShadow %b), baseSize %dx%d by CharPosInfo, borderWidth %f, %f", index, hasShadow,
                    charPosInfo.charRect.width(), charPosInfo.charRect.height(), mBorderWidth, mSecondBorderWidth);
        }
        if (hasShadow) {
            TitleData.TitleShadow shadow = mTitleData.getShadow();
            if (shadow != null) {
                // Here the shadow scale uses the longer reference side: 1920 / 320 gives 6.
                // blurRadius is 0, so the extra terms stay 0 and only the rounded-up offset is
                // added.
                double ratio = (double) Math.max(mRefWidth, mRefHeight) / 320.0;
                float[] distance = TextEffects.getDistanceOfDirection((float) (shadow.distance * ratio), shadow.direction);
                float blurRadius = 0;
                float distanceWidth = distance[0];
                float distanceHeight = distance[1];
                logDebug("  shadowDistance %fx%f, blurRadius %f", distanceWidth, distanceHeight, blurRadius);
                float extraWidth = 0;
                float extraHeight = 0;
                if (mTitleData.isShadowFill() == false) {
                    if (blurRadius > Math.abs(distanceWidth))
                        extraWidth = blurRadius - Math.abs(distanceWidth);
                    if (blurRadius > Math.abs(distanceHeight))
                        extraHeight = blurRadius - Math.abs(distanceHeight);
                }
                // The offset components can be negative depending on direction, so their absolute
                // values are rounded up to whole pixels. Example: components 12.3 and -7.6 add 13
                // to the width and 8 to the height.
                size.width += (float) Math.ceil(blurRadius + Math.abs(distanceWidth) + extraWidth);
                size.height += (float) Math.ceil(blurRadius + Math.abs(distanceHeight) + extraHeight);
            }
        }
        logDebug("  result size %fx%f", size.width, size.height);
        return size;
    }

    /**
     * With a gradient, the global index is appended so each position gets its own cached bitmaps,
     * e.g. "a" at index 3 becomes "a3". Without a gradient, equal characters share one key and
     * therefore one set of bitmaps.
     */
    public final String charKey(String charText, int index) {
        return mTitleData.hasGradient() ? charText + String.valueOf(index) : charText;
    }

    /**
     * True when the active path animates per character, the title has more than one line, or an
     * emoji was found. It reads mPathSelection, so setProgress must have run first.
     */
    public boolean hasMultipleLayers() {
        boolean multipleLayers = mPathSelection.isCharPath || mLineTextPosInfo.lines.size() > 1 || mHasEmoji;
        logDebug("hasMultipleLayers(), charAnimation %b, lineCount %d, emoji %b, multipleLayers %b",
                mPathSelection.isCharPath, mLineTextPosInfo.lines.size(), mHasEmoji, multipleLayers);
        return multipleLayers;
    }

    public float getRotation() {
        return mRotation;
    }

    /**
     * Path count of the slot chosen by the last computePathSelection; it depends on setProgress
     * having set mPathSelection.
     */
    public int getPathCharCount() {
        return mTitlePaths[mPathSelection.pathIndex].getPathNumber();
    }

    public boolean isShadowEnabled() {
        return mTitleData.isShadowEnabled();
    }

    public boolean isLinePrepared() {
        return mLinePrepared;
    }

    public boolean isBackDropReady() {
        return mBackDropReady;
    }

    public boolean isBitmapReady() {
        return mBitmapReady;
    }

    public void resetBackDropReady() {
        mBackDropReady = false;
    }

    public void resetBitmapReady() {
        mBitmapReady = false;
    }

    /**
     * Decides whether the layers must be composed separately because an upper layer shows through
     * a translucent lower one. A disabled face counts as translucent because nothing covers the
     * borders beneath it.
     */
    public boolean needLayerCompose() {
        boolean translucentS = false;
        boolean translucentB = false;
        boolean translucentF = false;
        if (mTitleData.isSecondBorderEnabled() && getSecondBorderSize() < 1.0f)
            translucentS = true;
        if (mTitleData.isBorderEnabled() && getBorderSize() < 1.0f)
            translucentB = true;
        if (!mTitleData.isFaceEnabled() || getFaceOpacity() < 1.0f)
            translucentF = true;
        // Needed when the second border itself is translucent, when a second border sits under a
        // translucent border or face, or when a border sits under a translucent face. Example:
        // border enabled, second border off, face opacity 0.5 gives true; all layers opaque gives
        // false.
        boolean needLayerCompose = translucentS || (mTitleData.isSecondBorderEnabled() && (translucentB || translucentF)) || (mTitleData.isBorderEnabled() && translucentF);
        logDebug("needLayerCompose(), translucent F %b, B %b, SB %b, needLayerCompose %b", translucentF, translucentB, translucentF, needLayerCompose);
        return needLayerCompose;
    }

    /**
     * Effective face opacity at the current progress: the face opacity times the title's animated
     * opacity, e.g. 0.8 × 0.5 = 0.4, or 0 when the face is disabled.
     */
    public float getFaceOpacity() {
        float opacity = 0.0f;
        if (mTitleData.isFaceEnabled()) {
            opacity = mTitleData.getFaceOpacity() * mTitleData.getOpacityAt(mProgress);
        }
        return opacity;
    }

    /**
     * Returns the border's effective opacity, not a width: the border opacity times the animated
     * title opacity at mProgress, or 0 when the border is off.
     */
    public float getBorderSize() {
        float opacity = 0.0f;
        if (mTitleData.isBorderEnabled()) {
            opacity = mTitleData.getBorderOpacity() * mTitleData.getOpacityAt(mProgress);
        }
        return opacity;
    }

    /**
     * Same rule as getBorderSize for the second border: its opacity times the animated title
     * opacity, or 0 when it is disabled.
     */
    public float getSecondBorderSize() {
        float opacity = 0.0f;
        if (mTitleData.isSecondBorderEnabled()) {
            opacity = mTitleData.getSecondBorderOpacity() * mTitleData.getOpacityAt(mProgress);
        }
        return opacity;
    }

    public boolean isBorderEnabled() {
        return mTitleData.isBorderEnabled();
    }

    public boolean isSecondBorderEnabled() {
        return mTitleData.isSecondBorderEnabled();
    }

    /**
     * Returns the shadow's blurRadius field when shadows are enabled, otherwise 0. getShadow()
     * must return an object whenever shadows are enabled.
     */
    public float getShadowDistance() {
        float distance = 0.0f;
        if (mTitleData.isShadowEnabled()) {
            TitleData.TitleShadow shadow = mTitleData.getShadow();
            distance = shadow.blurRadius;
        }
        return distance;
    }

    /**
     * Combines every whole-line character outline into one Path in reference pixels, at the
     * current scale and rotation. It needs charPath values from preparePaths and one
     * mLineCharInfos entry per line character, both filled by prepareDrawParameter. Characters
     * whose charPath is null, such as emoji without an effect, add nothing. Returns null when the
     * line layout is empty.
     */
    public Path createTitlePath() {
        int charCount = mLineTextPosInfo.getCharCount();
        if (charCount == 0) {
            return null;
        }
        int viewSizeW = mRefWidth;
        int viewSizeH = mRefHeight;
        logVerbose("createTitlePath(), viewSize %dx%d", viewSizeW, viewSizeH);
        Path globalPath = new Path();
        globalPath.reset();
        // mCenterX and mCenterY are fractions of the reference size, so they become the pixel
        // pivot for rotation. Example: 0.5, 0.5 on 1920x1080 gives 960, 540.
        float centerXPixel = mCenterX * viewSizeW;
        float centerYPixel = mCenterY * viewSizeH;
        logVerbose("  Output size %dx%d, Center at (%f, %f), Rotation %f, scaleRatio %f",
                viewSizeW, viewSizeH, mCenterX, mCenterY, mRotation, mScaleRatio);
        for (int index = 0; index < charCount; index++) {
            CharPosInfo char_ = mLineTextPosInfo.getCharInfo(index);
            Path charPath = char_.charPath;
            if (charPath != null) {
                {
                    RectF bound = new RectF();
                    charPath.computeBounds(bound, true);
                    logVerbose("  Char %d (%s), bound (%f, %f) ~ (%f, %f)",
                            index, char_.text, bound.left, bound.top, bound.right, bound.bottom);
                    CharInfo charInfo = mLineCharInfos[index];
                    // The horizontal shift cancels the path's unscaled left bound and moves it to
                    // the character's x. The vertical shift is charInfo.y, which
                    // prepareDrawParameter sets to the character's baseline in view pixels.
                    float dx = charInfo.x - bound.left;
                    float dy = charInfo.y;
                    logVerbose("    charInfo (%f, %f), baseLineY %f, position (%f, %f)", charInfo.x, charInfo.y, charInfo.baselineY, dx, dy);
                    // Post-concatenation applies the steps in call order: scale about the origin
                    // first, then move into place, then optionally rotate about the title center.
                    Matrix matrix = new Matrix();
                    matrix.postScale(mScaleRatio, mScaleRatio);
                    matrix.postTranslate(dx, dy);
                    // Rotation is done by moving the center to the origin, rotating, and moving
                    // back, so the text turns around the title center and not the view's corner.
                    if (mRotation != 0) {
                        matrix.postTranslate(-centerXPixel, -centerYPixel);
                        matrix.postRotate(mRotation);
                        matrix.postTranslate(centerXPixel, centerYPixel);
                    }
                    Path path = new Path();
                    charPath.transform(matrix, path);//apply matrix to path
                    globalPath.addPath(path);
                }
            }
        }
        return globalPath;
    }

    /**
     * Cache-validity flags checked by ensureBitmapPrepared and cleared by the release methods.
     * mBitmapReady is set by both bitmap builders and cleared only through resetBitmapReady.
     */
    public boolean mLinePrepared = false;
    public boolean mShadowPrepared = false;
    /**
     * Face, border and second-border maps are keyed by charKey. The shadow map is keyed by the
     * character text alone. All of them are null until the first prepare and again after a
     * release.
     */
    public Map<String, Bitmap> mFaceBitmaps, mBorderBitmaps, mSecondBorderBitmaps;
    public Map<String, PositionedBitmap> mShadowBitmaps;
    public boolean mBitmapReady = false;

    public Typeface mTypeface = null;
    public int mFontStyle;

    public TitleData mTitleData;
    public PathSelection mPathSelection = null;

    /**
     * Center values are fractions of the reference size. Position values are the pixel origin
     * where the line layout is drawn, derived from the center minus half the measured text size.
     */
    public float mCenterX, mPositionX;
    public float mCenterY, mPositionY;
    /**
     * Pixel font size found by the best-fit search or the reference size; border widths and line
     * spacing are multiplied by it.
     */
    public float mFontSize;
    /**
     * Title width as a fraction of the reference width at which the layout was fitted. Any value
     * of 0 or below makes prepareDrawParameter recompute the font size.
     */
    public float mBaseWidth;
    public float textSpace;
    public float mRotation;
    /**
     * Ratio of the current animated title width to mBaseWidth. Bitmaps, the path transforms and
     * the backdrop are scaled by it instead of relaying out the text every frame.
     */
    public float mScaleRatio;
    /**
     * TitleData's top and bottom metrics in pixels; both must be nonzero for the backdrop to use
     * them in place of the layout height.
     */
    public float mTopOffset, mBottomOffset;

    /**
     * Pixel size of the reference view that all layout, position and bitmap math uses.
     */
    public int mRefWidth, mRefHeight;

    /**
     * Two layouts of the same text. The line layout serves whole-line animation. The per-char
     * layout is used when a path animates characters or the text has emoji. Both are null until
     * prepareDrawParameter builds them.
     */
    public TextPositionInfo mLineTextPosInfo = null;
    public TextPositionInfo mCharTextPosInfo = null;
    public boolean mIsCharAnimation;
    public boolean mHasEmoji;

    /**
     * Three slots: 0 for the starting motion, 1 for the ending motion, 2 for the still state. The
     * names array tracks which path name sits in slots 0 and 1, so preparePath recreates a path
     * only when its name changes.
     */
    public TitlePath[] mTitlePaths;
    public String[] mTitlePathNames;

    /**
     * Per-character placement handed to the title paths, one entry per character of each layout,
     * in view pixels.
     */
    public CharInfo [] mLineCharInfos, mCharCharInfos;
    public float mBorderWidth;
    public float mSecondBorderWidth;

    /**
     * mBackDropPrepared is the cache flag used by ensureBitmapPrepared. mBackDropReady tells
     * outside callers that a bitmap was built, and only resetBackDropReady clears it.
     */
    public boolean mBackDropPrepared = false;
    public boolean mBackDropReady = false;
    public TextEffects.PositionedBitmap mBackDropBitmap = null;

    /**
     * Timeline position of the title. The ending animation is measured back from 1.0, so values
     * run from 0 to 1.
     */
    public float mProgress = 0;
    public TitleData getTitleData() {
        return mTitleData;
    }

    /**
     * Detaches the previous TitleData, attaches this title to the new one and marks everything
     * dirty, so the next prepareDrawParameter rebuilds layouts and bitmaps. titleData must be
     * non-null: its hashCode is taken for the log argument even though logging is off.
     */
    public void setTitleData(TitleData titleData) {
        logVerbose("setTitleData(TitleData %d)", titleData.hashCode());
        if (mTitleData != null) {
            mTitleData.setTemplate(null);
        }
        mTitleData = titleData;
        if (mTitleData != null) {
            mTitleData.setTemplate(this);
            mTitleData.markAllDirty();
        }
    }

    /**
     * A real size change invalidates everything sized in pixels. Setting mBaseWidth to -1 forces a
     * new font fit, clearPaths drops the outlines, and the bitmaps and backdrop are released. The
     * layouts themselves stay until a font size change replaces them.
     */
    public void setReferenceSize(int width, int height) {
        logVerbose("setReferenceSize(referenceWidth: %d, referenceHeight: %d)", width, height);
        if (mRefWidth != width || mRefHeight != height) {
            logVerbose("setReferenceSize(), clear resources", width, height);
            mBaseWidth = -1;
            clearPaths(mLineTextPosInfo);
            clearPaths(mCharTextPosInfo);
            releaseBitmaps();
            releaseBackDrop();
        }
        mRefWidth = width;
        mRefHeight = height;
    }

    public int getRefWidth() {
        return mRefWidth;
    }

    public int getRefHeight() {
        return mRefHeight;
    }

    /**
     * The path selection is recomputed only on the first call or when progress moves. Draw
     * parameters are refreshed on every call, because TitleData may have changed even at the same
     * progress.
     */
    public void setProgress(float progress) {
        logVerbose("setProgress(%f)", progress);
        if (mPathSelection == null || progress != mProgress) {
            mProgress = progress;
            mPathSelection = computePathSelection(progress);
        }
        prepareDrawParameter();
    }

    /**
     * Chooses the slot for a progress value. Without a motion it uses still slot 2. While visible
     * and inside the starting window it uses slot 0, then slot 1 inside the ending window,
     * otherwise slot 2. The start window wins when the two overlap. Only slots 0 and 1 can report
     * per-character animation.
     */
    public final PathSelection computePathSelection(float progress) {
        logDebug("getTitlePathData(%f)", progress);
        int index = 0;
        float innerProgress = 1.0f;
        boolean isCharAnimation = false;
        TitleData.TitleMotion motion = mTitleData.getMotion();
        if (motion == null) {
            index = 2;
            logDebug("  == null motion, using titlePath 2, innerProgress 1.0, isCharAnimation false;");
        } else if (mTitleData.isVisible() && motion.startingDuration > 0.0f && progress <= motion.startingDuration) {
            // Start animation
            index = 0;
            // The start window is mapped to an inner progress from 0 to 1. Example:
            // startingDuration 0.2 and progress 0.1 give 0.5.
            innerProgress = progress / motion.startingDuration;
            isCharAnimation = mTitlePaths[index].isCharacterAnimation();
            logDebug("  == start animation, using titlePath 0 (%s), innerProgress %f, isCharAnimation %b",
                    mTitlePaths[0].getTitle(), innerProgress, isCharAnimation);
        } else if (mTitleData.isVisible() && motion.endingDuration > 0.0f && progress >= 1.0f - motion.endingDuration) {
            // End animation
            index = 1;
            // The inner progress of the end window runs from 1 down to 0. Example: endingDuration
            // 0.25 and progress 0.9 give remain 0.15 and inner 1 − 0.15 / 0.25 = 0.4.
            float remain = progress + motion.endingDuration - 1.0f;
            innerProgress = 1.0f - remain / motion.endingDuration;// 1~0
            isCharAnimation = mTitlePaths[index].isCharacterAnimation();
            logDebug("  == end animation, using titlePath 1 (%s), innerProgress %f, isCharAnimation %b",
                    mTitlePaths[1].getTitle(), innerProgress, isCharAnimation);
        } else {
            // Still animation
            index = 2;
            logDebug("  == still animation, using titlePath 2, innerProgress 1.0, isCharAnimation false");
        }
        return new PathSelection(index, innerProgress, isCharAnimation);
    }

    /**
     * Returns a character's animated transform for the renderer: x, y, scaleX, scaleY, degree,
     * alpha, view width, view height and scale ratio. index picks the character slot inside the
     * TitlePath, and infoIndex is the global character index. It returns null when the character
     * does not belong to the active layout or when any exception is thrown.
     */
    public float[] getTransform(int index, int infoIndex, float progress) {
        try {
            ensureBitmapPrepared();
            logDebug("getTransform(path %d, index %d, progress %f), scaleRatio %f", index, infoIndex, progress, mScaleRatio);
            logDebug("  ref viewSize %dx%d, prepared viewSize %dx%d", mRefWidth, mRefHeight, mRefWidth, mRefHeight);
            int lineCharCount = mLineTextPosInfo.getCharCount();
            float innerProgress = 1.0f;
            TitlePath pathObj = null;
            TitleData.TitleMotion motion = mTitleData.getMotion();
            // Repeats the slot choice of computePathSelection for the given progress, so a caller
            // can query a progress other than the one stored.
            if (motion == null) {
                pathObj = mTitlePaths[2];
                logDebug("  == null motion, using titlePath 2, innerProgress 1.0");
            } else if (mTitleData.isVisible() && motion.startingDuration > 0.0f && progress <= motion.startingDuration) {
                pathObj = mTitlePaths[0];
                // Start animation
                innerProgress = progress / motion.startingDuration;
                logDebug("  == start animation, using titlePath 0 (%s), innerProgress %f", mTitlePaths[0].getTitle(), innerProgress);
            } else if (mTitleData.isVisible() && motion.endingDuration > 0.0f && progress >= 1.0f - motion.endingDuration) {
                pathObj = mTitlePaths[1];
                // End animation
                float remain = progress + motion.endingDuration - 1.0f;
                innerProgress = 1.0f - remain / motion.endingDuration;
                logDebug("  == end animation, using titlePath 1 (%s), innerProgress %f", mTitlePaths[1].getTitle(), innerProgress);
            } else {
                pathObj = mTitlePaths[2];
                // Still animation
                logDebug("  == still animation, using titlePath 2, innerProgress 1.0");
            }
            TextPositionInfo textPosInfo = null;
            // Per-character paths and emoji titles read the per-char layout, so global indices
            // below the line count map to -1. Whole-line paths accept only line indices. Example:
            // with 5 line characters, index 6 becomes per-char 1 or -1.
            if (pathObj.isCharacterAnimation() || mHasEmoji) {
                // per char
                textPosInfo = mCharTextPosInfo;
                if (infoIndex >= lineCharCount) {
                    infoIndex -= lineCharCount;
                    logDebug("  == PerChar animation, inner index %d", infoIndex);
                } else {
                    infoIndex = -1;
                }
            } else {
                // whole line
                textPosInfo = mLineTextPosInfo;
                if (infoIndex < lineCharCount) {
                    logDebug("  == WholeLine animation, inner index %d", infoIndex);
                } else {
                    infoIndex = -1;
                }
            }
            if (-1 != infoIndex) {
                // The slot index is capped at the path's count. The progress inside the path comes
                // from mPathSelection, set by setProgress; without it the call throws and the
                // catch returns null.
                CharPathInfo charPathInfo = pathObj.getCharPathInfo(Math.min(index, pathObj.getPathNumber()), infoIndex, mPathSelection.innerProgress);
                CharPosInfo charPosInfo = textPosInfo.getCharInfo(infoIndex);
                logDebug("  == CharPathInfo, pos (%f, %f), ratio %fx%f, degree %f, alpha %d", charPathInfo.x, charPathInfo.y, charPathInfo.scaleX, charPathInfo.scaleY, charPathInfo.degree, charPathInfo.alpha);
                logDebug("  == CharPosInfo, \"%s\", offset %d, pos (%d, %d), measureSize %dx%d, bound (%d, %d) ~ (%d, %d), baseline %d",
                        charPosInfo.text, charPosInfo.charIndex, charPosInfo.x, charPosInfo.y,
                        charPosInfo.charWidth, charPosInfo.charHeight,
                        charPosInfo.charRect.left, charPosInfo.charRect.top, charPosInfo.charRect.right, charPosInfo.charRect.bottom, charPosInfo.charBaseline);
                // The path's own alpha is multiplied by the title opacity at the stored progress,
                // e.g. 200 × 0.5 = 100.
                float alpha = charPathInfo.alpha;
                alpha = alpha * mTitleData.getOpacityAt(mProgress);
                float centerXPixel = getCenterX() * mRefWidth;
                float centerYPixel = getCenterY() * mRefHeight;
                {
                    // The path gives a baseline position, so the distance from the bitmap top to
                    // the baseline is subtracted to get the bitmap's top. Example: path y 300,
                    // baseline 80 and top 20 give 240.
                    float y = charPathInfo.y - (charPosInfo.charBaseline - charPosInfo.charRect.top);
                    logDebug("  == pos (%f, %f), size %fx%f, degree %f, alpha %f, center (%f, %f)", charPathInfo.x, y, charPathInfo.scaleX, charPathInfo.scaleY, charPathInfo.degree, alpha, centerXPixel, centerYPixel);
                }
                // x, y, scaleX, scaleY, degree, alpha, viewWidth, viewHeight, scaleRatio
                return new float[]{charPathInfo.x, charPathInfo.y - (charPosInfo.charBaseline - charPosInfo.charRect.top), charPathInfo.scaleX, charPathInfo.scaleY, charPathInfo.degree, alpha, mRefWidth, mRefHeight, mScaleRatio};
            } else {
                logDebug("  == Out of range");
                return null;
            }
        } catch(Exception e) {
            logError(e, "getTransform(), exception %s", e.getMessage());
            return null;
        }
    }

    /**
     * Shadows are delegated to getBitmapShadow. Other kinds are looked up by charKey after making
     * sure the caches exist. An index outside 0 to totalCharCount returns null without preparing
     * anything.
     */
    public Bitmap getBitmap(int index, BitmapKind type) {
        Bitmap bitmap = null;
        if (BitmapKind.SHADOW == type) {
            PositionedBitmap shadow = getBitmapShadow(index);
            return shadow != null ? shadow.bitmap : bitmap;
        }
        if (index >= 0 && index < totalCharCount()) {
            ensureBitmapPrepared();
            String charText = getCharText(index);
            String key = charKey(charText, index);
            logDebug("getBitmap(%d), text \"%s\" (key \"%s\", type %s)", index, charText, key, type);
            if (BitmapKind.FACE == type) {
                bitmap = mFaceBitmaps.get(key);
            }
            else if (BitmapKind.BORDER == type) {
                bitmap = mBorderBitmaps.get(key);
            }
            else if (BitmapKind.SECOND_BORDER == type) {
                bitmap = mSecondBorderBitmaps.get(key);
            }
            if (bitmap != null) {
                logDebug("getBitmap(%d), (text \"%s\", key \"%s\", type %s), bitmap size %dx%d", index, charText, key, type, bitmap.getWidth(), bitmap.getHeight());
            } else {
                logDebug("getBitmap(%d), (text \"%s\", key \"%s\", type %s), null bitmap", index, charText, key, type);
            }
        }
        return bitmap;
    }

    /**
     * Shadow bitmaps are stored under the character text alone, so equal characters share one
     * shadow even when a gradient gives their faces separate keys.
     */
    public PositionedBitmap getBitmapShadow(int index) {
        PositionedBitmap bitmap = null;
        if (index >= 0 && index < totalCharCount()) {
            ensureBitmapPrepared();
            String charText = getCharText(index);
            bitmap = mShadowBitmaps.get(charText);
            if (bitmap != null) {
                logDebug("getBitmapShadow(%d), with key \"%s\", bitmap size %dx%d", index, charText, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight());
            } else {
                logDebug("getBitmapShadow(%d), with key \"%s\", bitmap null", index, charText);
            }
        }
        return bitmap;
    }

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    /**
     * Returns null when the backdrop is disabled; otherwise it builds the backdrop lazily and
     * returns its bitmap.
     */
    public Bitmap getBackDropBitmap() {
        if (!mTitleData.isBackdropEnabled()) {
            return null;
        }
        ensureBitmapPrepared();
        Bitmap bitmap = mBackDropBitmap.bitmap;
        logDebug("getBackDropBitmap(), bitmap size %dx%d", bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    /**
     * Places the backdrop using the still path's first character at full inner progress and the
     * first character of the active layout. The result holds x, y, unit scales, degree, alpha in 0
     * to 255, view size, the backdrop offset and the text bounds size.
     */
    public float[] getBackDropTransform(float progress) {
        if (!mTitleData.isBackdropEnabled()) {
            return null;
        }
        ensureBitmapPrepared();
        {
            logDebug("getBackDropTransform(progress %f)", progress);
            logDebug("  backDrop position (%f, %f), size %dx%d", mBackDropBitmap.offsetX, mBackDropBitmap.offsetY, mBackDropBitmap.bitmap.getWidth(), mBackDropBitmap.bitmap.getHeight());
            CharPathInfo charPathInfo = mTitlePaths[2].getCharPathInfo(0, 0, 1.0f);
            logDebug("  Path position (%f, %f), degree %f", charPathInfo.x, charPathInfo.y, charPathInfo.degree);
            TextLayoutHelper.TextPositionInfo textPosInfo = mHasEmoji ? mCharTextPosInfo : mLineTextPosInfo;
            CharPosInfo charPosInfo = textPosInfo.getCharInfo(0);
            Rect borderRect = textPosInfo.bounds;
            logDebug("  Line position (%d, %d), char bounds (%d, %d) ~ (%d, %d), baseLine %d", charPosInfo.x, charPosInfo.y, borderRect.left, borderRect.top, borderRect.right, borderRect.bottom, charPosInfo.charBaseline);
            // Alpha is scaled to 0–255. Example: title opacity 1.0 and backdrop opacity 0.5 give
            // 127.5.
            float alpha = mTitleData.getOpacityAt(progress) * mTitleData.getBackdropOpacity() * 255.0f;
            logDebug("  == pos (%f, %f), degree %f, alpha %f", charPathInfo.x, charPathInfo.y - (charPosInfo.charBaseline - borderRect.top), charPathInfo.degree, alpha);
            float centerXPixel = getCenterX() * mRefWidth;
            float centerYPixel = getCenterY() * mRefHeight;
            {
                // x and y become the layout origin: the first character's x offset is removed, and
                // the baseline-to-top distance of the bounds is subtracted.
                float x = charPathInfo.x - charPosInfo.x;
                float y = charPathInfo.y - (charPosInfo.charBaseline - borderRect.top);
                logDebug("  == pos (%f, %f), center (%f, %f)", x, y, centerXPixel, centerYPixel);
                // The position is scaled about the title center by mScaleRatio. Backdrop type 1
                // keeps x unscaled and scales only y. Example: center x 960, x 1160 and scale 1.5
                // give 1260.
                if (1 != mTitleData.getBackdropType()) {
                    x = centerXPixel + (x - centerXPixel) * mScaleRatio;
                }
                y = centerYPixel + (y - centerYPixel) * mScaleRatio;
                logDebug("  == adjusted pos (%f, %f)", x, y);
                // x, y, sx, sy, degree, opacity, viewWidth, viewHeight,
                // backDropOffsetX, backDropOffsetY, boundsWidth, boundsHeight
                float[] result = {x, y, 1f, 1f,
                        charPathInfo.degree, alpha, mRefWidth, mRefHeight,
                        mBackDropBitmap.offsetX, mBackDropBitmap.offsetY, (float) borderRect.width(), (float) borderRect.height()};
                return result;
            }
        }
    }

    /**
     * Drops the face, border and second-border maps and clears their flag. It also releases the
     * shadows and the backdrop, which are drawn from the same geometry, so the next
     * ensureBitmapPrepared rebuilds all three.
     */
    public final void releaseBitmaps() {
        logVerbose("releaseBitmaps()");
        mFaceBitmaps = null;
        mBorderBitmaps = null;
        mSecondBorderBitmaps = null;
        mLinePrepared = false;
        releaseShadowBitmaps();
        releaseBackDrop();
    }

    /**
     * Clears only the shadow cache, so an effects-only change does not rerender the faces.
     */
    public final void releaseShadowBitmaps() {
        mShadowBitmaps = null;
        mShadowPrepared = false;
    }

    /**
     * Clears only the backdrop, which is rebuilt on the next ensureBitmapPrepared.
     */
    public final void releaseBackDrop() {
        mBackDropBitmap = null;
        mBackDropPrepared = false;
    }

    /**
     * The hash code in the tag separates log lines from several titles alive at once.
     */
    public String getLogTag() {
        return TAG + " [" + hashCode() + "]";
    }

    /**
     * Locale.US keeps number formatting in the message the same on every device locale.
     */
    public void logError(Throwable t, String format, Object... args) {
        Log.e(getLogTag(), String.format(Locale.US, format, args), t);
    }

    // Verbose logging is disabled
    public void logVerbose(String format, Object... args) {
    }

    // Debug logging is disabled
    public void logDebug(String format, Object... args) {
    }

    /**
     * Summarizes the title text and its start and end path names. PATH_NOEFFECT stands in when the
     * motion or a path name is absent. mTitleData must be set.
     */
    @Override
    public String toString() {
        TitleData.TitleMotion motion = mTitleData.getMotion();
        String title = mTitleData.getTitle();
        String pathStart = "PATH_NOEFFECT";
        String pathEnd = "PATH_NOEFFECT";
        if (motion != null) {
            if (motion.startingPath != null)
                pathStart = motion.startingPath;
            if (motion.endingPath != null)
                pathEnd = motion.endingPath;
        }


        StringBuilder result = new StringBuilder();
        result.append("[MediaTitle ");
        result.append(hashCode());
        result.append(" \"");
        result.append(title);
        result.append("\", path ");
        result.append(pathStart);
        result.append(", ");
        result.append(pathEnd);
        result.append("]");

        return result.toString();
    }

    /**
     * Prepares the three title paths for a view size, invalidating size-based resources as
     * setReferenceSize does. Slots 0 and 1 follow the motion's starting and ending path names, and
     * slot 2 is created once. It finishes by refreshing the draw parameters, so TitleData must be
     * set first.
     */
    public synchronized void preparePath(int width, int height) {
        logVerbose("preparePath(), view size %dx%d", width, height);
        if (mRefWidth != width || mRefHeight != height) {
            logVerbose("preparePath(), size changes, reset resource");
            mBaseWidth = -1;
            clearPaths(mLineTextPosInfo);
            clearPaths(mCharTextPosInfo);
            releaseBitmaps();
            releaseBackDrop();
        }
        mRefWidth = width;
        mRefHeight = height;
        boolean needReset = false;
        TitleData.TitleMotion motion = mTitleData.getMotion();
        if (mTitlePaths == null) {
            logVerbose("  Create mTitlePaths");
            mTitlePaths = new TitlePath[3];
            mTitlePathNames = new String[3];
        }
        // A missing motion or path name falls back to PATH_NOEFFECT for that slot.
        String[] titlePathName = {(motion != null && motion.startingPath != null ? motion.startingPath : "PATH_NOEFFECT"),
                (motion != null && motion.endingPath != null ? motion.endingPath : "PATH_NOEFFECT")};
        TitleManager titleManager = TitleManager.getInstance();
        for (int i = 0; i < 2; i++) {
            // A slot is replaced only when it is empty or its name changed, and the old path is
            // released before its reference is overwritten.
            if (mTitlePathNames[i] == null || !titlePathName[i].equals(mTitlePathNames[i])) {
                if (mTitlePaths[i] != null) {
                    mTitlePaths[i].release();
                }
                TitlePath titlePath = null;
                // An unknown name that createPath cannot build falls back to PATH_NOEFFECT, while
                // the requested name is still recorded, so the same name is not retried on later
                // calls.
                if ((titlePath = titleManager.createPath(titlePathName[i])) == null) {
                    titlePath = titleManager.createPath("PATH_NOEFFECT");
                }
                mTitlePaths[i] = titlePath;
                mTitlePathNames[i] = titlePathName[i];
                logVerbose("  Path %d: %s, isCharAnimation %b", i, titlePathName[i], mTitlePaths[i].isCharacterAnimation());
                needReset = true;
            }
        }
        if (mTitlePaths[2] == null) {
            mTitlePaths[2] = titleManager.createPath("PATH_NOEFFECT");
            mTitlePathNames[2] = "PATH_NOEFFECT";
            logVerbose("  Path 2: PATH_NOEFFECT");
            needReset = true;
        }
        // Per-character layouts and bitmaps are built when either animated slot animates
        // characters; still slot 2 does not take part.
        mIsCharAnimation = mTitlePaths[0].isCharacterAnimation() || mTitlePaths[1].isCharacterAnimation();
        // A new path can switch between whole-line and per-char handling, so both layouts, the
        // bitmaps and the base width are rebuilt.
        if (needReset) {
            logVerbose("  Path is updated. clear PosInfo");
            mLineTextPosInfo = null;
            mCharTextPosInfo = null;
            mBaseWidth = -1;
            releaseBitmaps();
        }
        prepareDrawParameter();
        logVerbose("preparePath(), done");
    }

    /**
     * Releases every slot's TitlePath and drops the layouts and all bitmaps. A later preparePath
     * recreates the paths from scratch.
     */
    @Override
    public void clear() {
        logVerbose("release()");
        if (mTitlePaths != null) {
            for (TitlePath titlePath : mTitlePaths) {
                titlePath.release();
            }
            mTitlePaths = null;
            mTitlePathNames = null;
        }
        mLineTextPosInfo = null;
        mCharTextPosInfo = null;
        releaseBitmaps();
        releaseBackDrop();
    }

    /**
     * Result of computePathSelection: the slot index, the progress inside that slot's animation,
     * and whether that slot animates per character.
     */
    public static class PathSelection {
        public int pathIndex;
        public float innerProgress;
        public boolean isCharPath;

        public PathSelection(int pathIndex, float innerProgress, boolean isCharPath) {
            this.pathIndex = pathIndex;
            this.innerProgress = innerProgress;
            this.isCharPath = isCharPath;
        }
    }

    /**
     * Bitmap layer requested from getBitmap; SHADOW is served by getBitmapShadow.
     */
    public enum BitmapKind { FACE, BORDER, SHADOW, SECOND_BORDER }

    /**
     * Brings every derived value up to date for the current progress. It clears caches named by
     * the dirty flags, fits the font size when mBaseWidth is unset, and derives scale, border
     * sizes, alignment position and rotation. It rebuilds the layouts, paths and bitmaps that are
     * missing, then feeds positions and per-character info to each TitlePath. The order matters:
     * old values are compared before they are overwritten, and bitmaps exist before CharInfo reads
     * their widths.
     */
    public final synchronized void prepareDrawParameter() {
        logVerbose("prepareDrawParameter(), progress %f, titleData %d", mProgress, mTitleData.hashCode());
        // A content change invalidates everything text-related. mBaseWidth set to 0 forces a new
        // font fit, and a null typeface is reloaded below.
        if (mTitleData.isDirty()) {
            logVerbose("prepareDrawParameter(), title attributes changes");
            mLineTextPosInfo = null;
            mCharTextPosInfo = null;
            releaseBitmaps();// Clear all when title changes
            mBaseWidth = 0;
            mTypeface = null;
            mTitleData.clearDirty();
        }
        // An effects change only affects shadows, so faces and borders stay cached.
        if (mTitleData.isEffectsDirty()) {
            logVerbose("prepareDrawParameter(), shadow attributes changes");
            releaseShadowBitmaps();
            mTitleData.clearEffectsDirty();
        }
        // A frame change only affects the backdrop.
        if (mTitleData.isFrameDirty()) {
            logVerbose("prepareDrawParameter(), backDrop attributes changes");
            releaseBackDrop();
            mTitleData.clearFrameDirty();
        }
        // TitleData's own typeface is preferred and one is created only when it has none. The font
        // style is read at the same time so both stay paired.
        if (mTypeface == null) {
            mTypeface = mTitleData.getTypeface();
            if (mTypeface == null) {
                mTypeface = mTitleData.createTypeface();
            }
            mFontStyle = mTitleData.getFontStyle();
            logVerbose("prepareDrawParameter(), using typeface %s, fontStyle %d", mTypeface, mFontStyle);
        }

        String title = mTitleData.getTitle();
        float fontSize = mTitleData.getFontSize();

        float titleWidth = mTitleData.getWidthAt(mProgress);
        float titleHeight = mTitleData.getHeightAt(mProgress);
        float titlePositionX = mTitleData.getPositionXAt(mProgress);
        float titlePositionY = mTitleData.getPositionYAt(mProgress);
        logVerbose("prepareDrawParameter(), title \"%s\", FontSize %f, title pos (%f, %f), size %fx%f, baseWidth %f",
                title, fontSize, titlePositionX, titlePositionY, titleWidth, titleHeight, mBaseWidth);
        logVerbose("  face enabled %b, opacity %f", mTitleData.isFaceEnabled(), mTitleData.getFaceOpacity());
        logVerbose("  border enabled %b, opacity %f, width %f", mTitleData.isBorderEnabled(), mTitleData.getBorderOpacity(), mTitleData.getBorderWidth());
        logVerbose("  secondBorder enabled %b, opacity %f, width %f", mTitleData.isSecondBorderEnabled(), mTitleData.getSecondBorderOpacity(), mTitleData.getSecondBorderWidth());
        logVerbose("  shadow enabled %b, opacity %f", mTitleData.isShadowEnabled(), mTitleData.getShadowOpacity());
        int alignment = mTitleData.getTextAlignment();
        // The font size is a fraction of the reference width with a floor of 1 pixel. Example:
        // 0.05 on 1920 gives 96.
        float textSize = Math.max(fontSize * mRefWidth, 1);
        // Both values passed to the best-fit search scale with the reference width and are at
        // least 1. Example: on 1920 they are round(12.0) = 12 and 1920.
        int startTextPerChar = Math.max(Math.round(0.00625f * mRefWidth), 1);
        int endTextPerChar = Math.max(Math.round(1.0f * mRefWidth), 1);
        int limitWidthPixel = Integer.MAX_VALUE;
        int limitHeightPixel = -1;
        float baseLineSpace = 0;
        Paint.Align textAlign = toAlign(alignment);
        float fontScaleX = mTitleData.getPositionXValue();
        float fontScaleY = mTitleData.getPositionYValue();
        float fontScale = mTitleData.getTextSpace();
        float top = mTitleData.getTop();
        float bottom = mTitleData.getBottom();
        float lineSpace = mTitleData.getLineSpace();

        float borderWidth = 0.0f;
        float secondBorderWidth = 0.0f;
        if (mTitleData.isBorderEnabled()) {
            borderWidth = mTitleData.getBorderWidth();
        }
        if (mTitleData.isSecondBorderEnabled()) {
            secondBorderWidth = mTitleData.getSecondBorderWidth();
        }

        // The font is fitted only when mBaseWidth is unset. It is 0 after a content change and -1
        // after a size or path change. Later frames reuse the fitted size and only change the
        // scale ratio.
        if (mBaseWidth <= 0) {

            // Without both top and bottom metrics and with no extra spacing, line spacing stays 0.
            // Otherwise it is bottom − top + lineSpace in font-size units, with the metrics taken
            // from the real paint when TitleData lacks them.
            if ((top == 0 || bottom == 0) && lineSpace == 0) {
                baseLineSpace = 0;
            } else {
                if (top == 0 || bottom == 0) {
                    TextPaint textPaint = TextLayoutHelper.createTextPaint(mTypeface, textSize, fontScale, borderWidth * textSize, mFontStyle);
                    top = textPaint.getFontMetrics().top / textSize;
                    bottom = textPaint.getFontMetrics().bottom / textSize;
                }
                baseLineSpace = bottom - top + lineSpace;
                logVerbose("  baseLineSpace %f", baseLineSpace);
            }

            logVerbose("  baseSize %fx%f", fontScaleX, fontScaleY);
            float newFontSize;
            // When both base values are positive they define a fixed box, as fractions of the
            // reference size, that the font is fitted to. Example: 0.5 × 0.2 on 1920x1080 gives a
            // 960x216 box and mBaseWidth 0.5.
            if (fontScaleX > 0 && fontScaleY > 0) {
                // Using the base size to layout text
                mBaseWidth = fontScaleX;
                int rectWidth = Math.round(fontScaleX * mRefWidth);
                int rectHeight = Math.round(fontScaleY * mRefHeight);
                Rect viewRect = new Rect(0, 0, rectWidth, rectHeight);
                newFontSize = TextLayoutHelper.calculateBestFitTextSize(title, mTypeface, 0, mFontStyle,
                        limitWidthPixel, limitHeightPixel,
                        textSize, baseLineSpace, fontScale, startTextPerChar, endTextPerChar, viewRect, null);
                logVerbose("  Recalculate fontSize %f (refFontSize %f), by baseSize %dx%d", newFontSize, textSize, rectWidth, rectHeight);
            } else {
                // With no size given, the unfitted font size is kept and the base width is the
                // measured text width. Example: 768 pixels on 1920 gives 0.4.
                if (titleWidth <= 0 || titleHeight <= 0) {// Width or height not specified
                    newFontSize = textSize;
                    TextPaint textPaint = TextLayoutHelper.createTextPaint(mTypeface, newFontSize, fontScale, 0.0f, mFontStyle);
                    float measureWidth = textPaint.measureText(title);
                    logVerbose("  Using refFontSize %f, measureWidth %f", newFontSize, measureWidth);
                    mBaseWidth = measureWidth / mRefWidth;
                    logVerbose("  set BaseWidth as %f", mBaseWidth);
                } else {
                    float titleRectWidth = titleWidth;
                    float titleRectHeight = titleHeight;
                    // Use the widest keyframe as the layout size
                    for (int i = 0, weightXInterpolation = mTitleData.getWidthInterpolation(); i < weightXInterpolation; i++) {
                        float widthAtIndex = mTitleData.getWidthAtProgress(i);
                        if (widthAtIndex > titleRectWidth) {
                            // When a width keyframe is wider than the current width, the fit box
                            // takes that width and TitleData's height for that keyframe, so the
                            // font is fitted once at the widest width and smaller widths are
                            // reached by scaling down.
                            titleRectHeight = mTitleData.getHeightAt(mTitleData.getWidthAtIndex(i));
                            logVerbose("  refer to width KF %d: (%f, %f)", i, widthAtIndex, titleRectHeight);
                            titleRectWidth = widthAtIndex;
                        }
                    }
                    mBaseWidth = titleRectWidth;
                    int rectWidth = Math.round(titleRectWidth * mRefWidth);
                    int rectHeight = Math.round(titleRectHeight * mRefHeight);
                    Rect viewRect = new Rect(0, 0, rectWidth, rectHeight);
                    newFontSize = TextLayoutHelper.calculateBestFitTextSize(title, mTypeface, 0, mFontStyle,
                            limitWidthPixel, limitHeightPixel,
                            textSize, baseLineSpace, fontScale, startTextPerChar, endTextPerChar, viewRect, null);
                    logVerbose("  Recalculate fontSize %f (refFontSize %f), by size %dx%d", newFontSize, textSize, rectWidth, rectHeight);
                }
            }

            // A new font size invalidates both layouts and every bitmap. textSpace is updated only
            // here, together with the font size.
            if (mFontSize != newFontSize) {
                logVerbose("  Release resources for fontSize change (%f -> %f)", mFontSize, newFontSize);
                mFontSize = newFontSize;
                this.textSpace = fontScale;
                mLineTextPosInfo = null;
                mCharTextPosInfo = null;
                releaseBitmaps();
                releaseBackDrop();
            }
        }
        float scaleRatio;
        // Example: base width 0.4 and current animated width 0.6 give a scale ratio of 1.5.
        // Without a width or base, the ratio is 1.
        if (titleWidth > 0 && mBaseWidth > 0) {// Using scaleRatio
            scaleRatio = titleWidth / mBaseWidth;
            logVerbose("  update scaleRatio as %f (%f / %f)", scaleRatio, titleWidth, mBaseWidth);
        } else {
            logVerbose("  set scaleRatio as 1.0 (%f / %f)", titleWidth, mBaseWidth);
            scaleRatio = 1.0f;
        }

        // Border widths are stored as fractions of the font size. Example: 0.05 with a 96-pixel
        // font gives 4.8 pixels.
        float borderSize = borderWidth * mFontSize;
        float secondBorderSize = secondBorderWidth * mFontSize;
        float lineSpaceSize = mTitleData.getLineSpace() * mFontSize;
        float ascent = mTitleData.getAscent() * mFontSize;
        float descent = mTitleData.getDescent() * mFontSize;
        top = mTitleData.getTop() * mFontSize;
        bottom = mTitleData.getBottom() * mFontSize;
        logVerbose("  FontMetrics from TitleData: top %f, ascent %f, descent %f, bottom %f, lineSpace %f, borderWidth %f, %f",
                top, ascent, descent, bottom, lineSpaceSize, borderSize, secondBorderSize);

        float centerVerticalShift = 0;
        // When TitleData supplies both top and bottom, the text is shifted by half the difference
        // between the real font's top+bottom and the supplied ones. Example: paint −100 and 25
        // against data −90 and 20 gives (−75 + 70) × 0.5 = −2.5.
        if (top != 0 && bottom != 0) {
            TextPaint textPaint = TextLayoutHelper.createTextPaint(mTypeface, mFontSize, textSpace, borderSize + secondBorderSize, mFontStyle);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            centerVerticalShift = (metrics.top + metrics.bottom - top - bottom)* 0.5f;
            logVerbose("  Set centerVerticalShift as %f", centerVerticalShift);
        }
        // Line spacing in font-size units becomes pixels. Example: 1.2 with a 96-pixel font gives
        // 115.2.
        float distanceBetweenLines = baseLineSpace * mFontSize;
        logVerbose("  Set distanceBetweenLines as %f", distanceBetweenLines);
        int horizontalAlignment = mTitleData.getHAlign();
        int verticalAlignment = mTitleData.getVAlign();
        logVerbose("  Alignment horizontal %d, vertical %d", horizontalAlignment, verticalAlignment);
        logVerbose("  TextAlignment %d", alignment);
        // Inside the creation branch this flag is always true, so the line layout is built with
        // true and the per-char layout with false; that flag is the only difference between the
        // two calls.
        boolean createWholeTextPosInfo = mLineTextPosInfo == null ? true : false;
        boolean refreshLineInfo = false;
        boolean refreshCharInfo = false;
        if (mLineTextPosInfo == null) {
            logVerbose("  Create LineTextPosInfo, by title \"%s\", fontSize %f, distanceBetweenLines %f, textSpace %f, borderWidth %f, %f, fontStyle %d",
                    title, mFontSize, distanceBetweenLines, textSpace, borderSize, secondBorderSize, mFontStyle);
            mLineTextPosInfo = TextLayoutHelper.calculateTextPositionInfo(title, mTypeface, mFontSize, distanceBetweenLines, textSpace,
                    borderSize + secondBorderSize,
                    mFontStyle, textAlign, Integer.MAX_VALUE, -1, createWholeTextPosInfo);
            logVerbose("    LineTextPosInfo, measureSize %dx%d, bound (%d, %d) ~ (%d, %d)",
                    mLineTextPosInfo.width, mLineTextPosInfo.height,
                    mLineTextPosInfo.textRect.left, mLineTextPosInfo.textRect.top, mLineTextPosInfo.textRect.right, mLineTextPosInfo.textRect.bottom);
            // The emoji flag is reset from the fresh line layout, and preparePaths may still set
            // it when a visible character has no outline.
            mHasEmoji = mLineTextPosInfo.hasEmojiChar();
            refreshLineInfo = true;

            logVerbose("  Create CharTextPosInfo, by title \"%s\", fontSize %f, distanceBetweenLines %f, textSpace %f, borderWidth %f, %f, fontStyle %d",
                    title, mFontSize, distanceBetweenLines, textSpace, borderSize , secondBorderSize, mFontStyle);
            mCharTextPosInfo = TextLayoutHelper.calculateTextPositionInfo(title, mTypeface, mFontSize, distanceBetweenLines, textSpace,
                    borderSize + secondBorderSize,
                    mFontStyle, textAlign, Integer.MAX_VALUE, -1, !createWholeTextPosInfo);
            logVerbose("    CharTextPosInfo, measureSize %dx%d, bound (%d, %d) ~ (%d, %d)",
                    mCharTextPosInfo.width, mCharTextPosInfo.height,
                    mCharTextPosInfo.textRect.left, mCharTextPosInfo.textRect.top, mCharTextPosInfo.textRect.right, mCharTextPosInfo.textRect.bottom);
            refreshCharInfo = true;
        }
        // emojiFlag on a layout marks that its paths were prepared; preparePaths sets it and
        // clearPaths resets it. Outlines are therefore built once per layout until a size change
        // clears them.
        if (!mLineTextPosInfo.emojiFlag) {
            logVerbose("  Prepared Line Paths");
            preparePaths(mLineTextPosInfo);
        }
        if (!mCharTextPosInfo.emojiFlag) {
            logVerbose("  Prepared Char Paths");
            preparePaths(mCharTextPosInfo);
        }
        // Without an explicit size, the measured layout size in reference fractions, times the
        // scale ratio, stands in for alignment.
        if (titleWidth <= 0 || titleHeight <= 0) {
            titleWidth = (mLineTextPosInfo.width / (float) mRefWidth) * scaleRatio;
            titleHeight = (mLineTextPosInfo.height / (float) mRefHeight) * scaleRatio;
            logVerbose("  set titleSize as measureSize %fx%f, with scaleRatio %f", titleWidth, titleHeight, scaleRatio);
        }
        float px, py;// Center of the title
        float dx, dy;// position to draw
        // The measured width includes border padding on both sides, which is removed so alignment
        // uses the glyph extent. The height keeps its padding.
        float measureWidth = mLineTextPosInfo.width - (borderSize + secondBorderSize) * 2;
        float measureHeight = mLineTextPosInfo.height;
        logVerbose("  mLineTextPosInfo measureSize (%d, %d) (%f, %f), borderWidth %f, %f",
                mLineTextPosInfo.width, mLineTextPosInfo.height,
                measureWidth / mRefWidth, measureHeight / mRefHeight,
                borderSize, secondBorderSize);
        // The position names the title's right, center or left edge, and half the title width is
        // applied to get the center. Example: left-aligned x 0.1 with width 0.4 gives center 0.3.
        switch (horizontalAlignment) {
            case 1:
                logVerbose("  HorizontalAlignment.HALIGN_RIGHT");
                px = titlePositionX - titleWidth * 0.5f;
                break;
            case 2:
                logVerbose("  HorizontalAlignment.HALIGN_CENTER");
                px = titlePositionX;
                break;
            default:
                logVerbose("  HorizontalAlignment.HALIGN_LEFT");
                px = titlePositionX + titleWidth * 0.5f;
                break;
        }
        // Center pixel minus half the glyph width gives the draw origin. Example: 0.3 × 1920 − 300
        // = 276.
        dx = px * mRefWidth - (measureWidth/2);

        // Vertical counterpart of the horizontal rule: 1 means the position is the bottom edge, 2
        // the center, anything else the top edge.
        switch (verticalAlignment) {
            case 1:
                logVerbose("  VerticalAlignment.VALIGN_BOTTOM");
                py = titlePositionY - titleHeight * 0.5f;
                break;
            case 2:
                logVerbose("  VerticalAlignment.VALIGN_CENTER");
                py = titlePositionY;
                break;
            default:
                logVerbose("  VerticalAlignment.VALIGN_TOP");
                py = titlePositionY + titleHeight * 0.5f;
                break;
        }
        // The vertical shift from the font metrics is added so the text's visual middle lands on
        // the center.
        dy = py * mRefHeight- (measureHeight/2) + centerVerticalShift;

        float rotation = mTitleData.getRotationAt(mProgress);
        logVerbose("  Prepared position (%f, %f), center (%f, %f), orig position (%f, %f), rotation %f, refSize %dx%d, titleSize %fx%f",
                dx, dy, px, py, titlePositionX, titlePositionY, rotation, mRefWidth, mRefHeight, titleWidth, titleHeight);
        // Bitmaps are rendered at the scale ratio, so a change after they exist rerenders them.
        // The comparison runs before mScaleRatio is overwritten below.
        if (mLinePrepared && mScaleRatio != scaleRatio) {
            logVerbose("  release bitmaps for scale (%f -> %f)", mScaleRatio, scaleRatio);
            releaseBitmaps();    // scaleRatio change
        }
        // The backdrop is rebuilt on a scale change, and for type 1 also on a rotation change,
        // since it is rendered with both values.
        if (mBackDropPrepared && ((1 == mTitleData.getBackdropType() && mRotation != rotation)
        || mScaleRatio != scaleRatio)) {
            logVerbose("  release Bar BackDrop bitmaps for rotation change (%f -> %f) or scaleRatio (%f -> %f)", mRotation, rotation, mScaleRatio, scaleRatio);
            releaseBackDrop();
        }
        // A moved origin changes every CharInfo and path rectangle. A rotation change only needs
        // the paths re-fed, because CharInfo positions are unrotated.
        if (mPositionX != dx || mPositionY != dy) {
            logVerbose("  Need to update CharInfo and Path for position change (%f, %f -> %f, %f)", mPositionX, mPositionY, dx, dy);
            refreshLineInfo = true;
            refreshCharInfo = true;
        }
        if (mRotation != rotation) {
            logVerbose("  Need to update Path for rotation change (%f -> %f)", mRotation, rotation);
            refreshCharInfo = true;
        }
        mBorderWidth = borderSize;
        mSecondBorderWidth = secondBorderSize;
        mTopOffset = top;
        mBottomOffset = bottom; // using bottom as bottomOffset

        mPositionX = dx;
        mCenterX = px;
        mPositionY = dy;
        mCenterY = py;
        mRotation = rotation;
        mScaleRatio = scaleRatio;

        // Bitmaps are prepared after the new scale and rotation are stored, so they render with
        // current values. It must run before the CharInfo loops, which read face bitmap widths.
        ensureBitmapPrepared();

        float[] lineHeight = {0};
        float[] baseLineY = {0};

        // Ascent and descent of the paint give the line height used for every CharInfo and the
        // baseline drop applied to the path rectangles.
        if (refreshLineInfo || refreshCharInfo) {
            Paint paint = TextLayoutHelper.createTextPaint(mTypeface, mFontSize, this.textSpace, mBorderWidth + mSecondBorderWidth, mFontStyle);
            paint.setTextAlign(Paint.Align.LEFT);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            lineHeight[0] = Math.abs(metrics.descent - metrics.ascent);
            baseLineY[0] = Math.abs(0 - metrics.ascent);
        }
        if (refreshLineInfo) {
            int lineCharCount = mLineTextPosInfo.getCharCount();
            if (lineCharCount > 0) {
                logVerbose("  Update LineCharInfo");
                mLineCharInfos = new CharInfo[lineCharCount]; // Update only when position change or resized.
                for (int i = 0; i < lineCharCount; i++) {
                    CharPosInfo charPosInfo = mLineTextPosInfo.getCharInfo(i);
                    String key = charKey(charPosInfo.text, i);
                    logVerbose("  Char %d: \"%s\", bound (%d, %d) ~ (%d, %d), baseline %d", i, key,
                            charPosInfo.charRect.left, charPosInfo.charRect.top,
                            charPosInfo.charRect.right, charPosInfo.charRect.bottom, charPosInfo.charBaseline);
                    Bitmap bitmap = mFaceBitmaps.get(key);
                    float width = bitmap.getWidth();
                    bitmap.getHeight();
                    float height = lineHeight[0];
                    RectF rect = new RectF();
                    rect.left = charPosInfo.charRect.left;
                    rect.top = charPosInfo.charRect.top;
                    rect.right = charPosInfo.charRect.right;
                    rect.bottom = charPosInfo.charRect.bottom;
                    // The baseline offset is the distance from the character rectangle's top to
                    // its baseline. The rectangle moves to the draw origin, so the CharInfo x is
                    // its left edge and y is the baseline in view pixels. The width comes from the
                    // face bitmap, and the height is the line height.
                    float baselineOffset = charPosInfo.charBaseline - rect.top;
                    rect.offset(mPositionX, mPositionY);
                    logVerbose("  LineCharInfo %d: [x %f, y %f, w %f, h %f, baselineX %f, baselineY %f]", i, rect.left, rect.top + baselineOffset, width, height, rect.left, rect.top + baselineOffset + baselineOffset);
                    mLineCharInfos[i] = new CharInfo(rect.left, rect.top + baselineOffset, width, height, rect.left, rect.top + baselineOffset + baselineOffset);
                }
            }
            // Per-char keys start after the line characters, matching the startIndex used when
            // prepareBitmaps filled the per-char entries, so gradient keys find their bitmaps.
            if (mIsCharAnimation || mHasEmoji) {
                int charCharCount = mCharTextPosInfo.getCharCount();
                if (charCharCount > 0) {
                    logVerbose("  Update CharCharInfo");
                    mCharCharInfos = new CharInfo[charCharCount];
                    for (int i = 0; i < charCharCount; i++) {
                        CharPosInfo charPosInfo = mCharTextPosInfo.getCharInfo(i);
                        String key = charKey(charPosInfo.text, i + lineCharCount);
                        logVerbose("  Char %d: \"%s\", bound (%d, %d) ~ (%d, %d), baseline %d", i, key,
                                charPosInfo.charRect.left, charPosInfo.charRect.top,
                                charPosInfo.charRect.right, charPosInfo.charRect.bottom, charPosInfo.charBaseline);
                        Bitmap bitmap = mFaceBitmaps.get(key);
                        float width = bitmap.getWidth();
                        bitmap.getHeight();
                        float height = lineHeight[0];
                        RectF rect = new RectF();
                        rect.left = charPosInfo.charRect.left;
                        rect.top = charPosInfo.charRect.top;
                        rect.right = charPosInfo.charRect.right;
                        rect.bottom = charPosInfo.charRect.bottom;
                        float baselineOffset = charPosInfo.charBaseline - rect.top;
                        rect.offset(mPositionX, mPositionY);
                        logVerbose("  mCharCharInfo %d: [x %f, y %f, w %f, h %f, baselineX %f, baselineY %f]", i, rect.left, rect.top + baselineOffset, width, height, rect.left, rect.top + baselineOffset + baselineOffset);
                        mCharCharInfos[i] = new CharInfo(rect.left, rect.top + baselineOffset, width, height, rect.left, rect.top + baselineOffset + baselineOffset);
                    }
                }
            }
        }
        if (refreshCharInfo) {
            // The text rectangles move to the draw origin and down by the ascent, matching the
            // baseline positions stored in the CharInfos.
            RectF lineRectF = new RectF(mLineTextPosInfo.textRect);
            lineRectF.offset(mPositionX, mPositionY + baseLineY[0]);
            RectF charRectF = null;
            int lineCharCount = mLineTextPosInfo.getCharCount();
            int charCharCount = 0;
            if (mIsCharAnimation || mHasEmoji) {
                charRectF = new RectF(mCharTextPosInfo.textRect);
                charRectF.offset(mPositionX, mPositionY + baseLineY[0]);
                charCharCount = mCharTextPosInfo.getCharCount();
            }
            for (int i = 0; i < mTitlePaths.length; i++) {
                // Every slot is reinitialized with the reference width and the reference height
                // plus one font size of headroom. Slots that animate per character, or any slot
                // when emoji exist, get the per-char rectangle and infos; the rest get the
                // whole-line ones.
                mTitlePaths[i].initialize(mRefWidth, mRefHeight + (int) Math.ceil(mFontSize));
                if (mTitlePaths[i].isCharacterAnimation() || mHasEmoji) {
                    logVerbose("  Update TitlePaths[%d], perChar, Rect (%f, %f) ~ (%f, %f), rotation %f, char count %d",
                            i, charRectF.left, charRectF.top, charRectF.right, charRectF.bottom, mRotation, charCharCount);
                    // The rotation is passed negated. On a rotation-only change the CharInfo
                    // arrays from the previous refresh are reused.
                    mTitlePaths[i].setTitleRect(charRectF, -mRotation);
                    mTitlePaths[i].setCharNumber(charCharCount);
                    for (int j = 0; j < charCharCount; j++) {
                        mTitlePaths[i].setCharInfo(j, mCharCharInfos[j]);
                    }
                } else {
                    logVerbose("  Update TitlePaths[%d], wholeLine, Rect (%f, %f) ~ (%f, %f), rotation %f, char count %d",
                            i, lineRectF.left, lineRectF.top, lineRectF.right, lineRectF.bottom, mRotation, lineCharCount);
                    mTitlePaths[i].setTitleRect(lineRectF, -mRotation);
                    mTitlePaths[i].setCharNumber(lineCharCount);
                    for (int j = 0; j < lineCharCount; j++) {
                        mTitlePaths[i].setCharInfo(j, mLineCharInfos[j]);
                    }
                }
            }
        }
        logVerbose("prepareDrawParameter(), done");
    }

    /**
     * Creates one outline Path per distinct character text and attaches it to every layout entry
     * with that text. Emoji get no path unless TitleData names an effect. Marks the layout as
     * prepared, and returns at once for a null or empty layout.
     */
    public final void preparePaths(TextPositionInfo textPosInfo) {
        if (textPosInfo == null || textPosInfo.getCharCount() <= 0) {
            return;
        }
        logVerbose("preparePaths()");
        Map<String, Path> charPathMap = new HashMap<>();
        int charCount = textPosInfo.getCharCount();
        logVerbose("  charCount %d", charCount);
        for (int i = 0; i < charCount; i++) {
            CharPosInfo charPosInfo = textPosInfo.getCharInfo(i);
            String charText = charPosInfo.text;
            logVerbose("  char %d: \"%s\", emoji %b, whiteSpace %b", i, charText, charPosInfo.isEmoji, charPosInfo.isWhitespace);
            // Each text is turned into a path only once. Example: in "Hello" the second "l" reuses
            // the first one's path.
            if (!charPathMap.containsKey(charText) && (!charPosInfo.isEmoji || mTitleData.getEffectName() != null)) {
                logVerbose("  createTextPath(), by string \"%s\", fontSize %f, fontStyle %d", charText, mFontSize, mFontStyle);
                Path path = TextEffects.createTextPath(charText, mTypeface, mFontSize, textSpace, mFontStyle, Paint.Align.LEFT);
                if (path.isEmpty() && !charPosInfo.isWhitespace) {
                    // No outline for a visible char: treat it as emoji
                    logVerbose("  == adjust \"%s\" as emoji", charText);
                    charPosInfo.isEmoji = true;
                    mHasEmoji = true;
                } else {
                    logVerbose("  == CharPath Map add Path for \"%s\"", charText);
                    charPathMap.put(charText, path);
                }
            }
            // Characters reclassified as emoji, or skipped emoji, find no map entry, so their
            // charPath becomes null and later drawing uses the text-based renderers.
            Path path = charPathMap.get(charText);
            logVerbose("  set charPosInfo.path as path [%d]", path == null ? -1 : path.hashCode());
            charPosInfo.charPath = path;
        }
        textPosInfo.emojiFlag = true;
    }

    /**
     * Drops every outline of a layout and resets its prepared marker, so preparePaths rebuilds
     * them at the current font size.
     */
    public final void clearPaths(TextPositionInfo posInfo) {
        if (posInfo == null || posInfo.getCharCount() <= 0) {
            return;
        }
        logVerbose("clearPaths()");
        int charCount = posInfo.getCharCount();
        for (int i = 0; i < charCount; i++) {
            CharPosInfo charPosInfo = posInfo.getCharInfo(i);
            charPosInfo.charPath = null;
        }
        posInfo.emojiFlag = false;
    }

    /**
     * Rebuilds each of the three caches independently when its flag is cleared. Per-char bitmaps
     * start at the line character count so their keys match global indices. Shadows come after
     * faces because shadow creation reads the face bitmap sizes.
     */
    public final void ensureBitmapPrepared() {
        if (!mLinePrepared) {
            logVerbose("ensureBitmapPrepared(), Prepared Line bitmaps");
            prepareBitmaps(mLineTextPosInfo, 0);
            if (mIsCharAnimation || mHasEmoji) {
                logVerbose("ensureBitmapPrepared(), Prepared char bitmaps");
                prepareBitmaps(mCharTextPosInfo, mLineTextPosInfo.getCharCount());
            }
            mLinePrepared = true;
        }
        if (!mShadowPrepared) {
            logVerbose("ensureBitmapPrepared(), Prepared Line shadow bitmaps");
            prepareShadowBitmaps(mLineTextPosInfo, 0);
            if (mIsCharAnimation || mHasEmoji) {
                logVerbose("ensureBitmapPrepared(), Prepared char shadow bitmaps");
                prepareShadowBitmaps(mCharTextPosInfo, mLineTextPosInfo.getCharCount());
            }
            mShadowPrepared = true;
        }
        if (!mBackDropPrepared) {
            logVerbose("  Prepared BackDrop bitmaps");
            prepareBackDropBitmaps();
            mBackDropPrepared = true;
        }
    }

    /**
     * Renders the face, border and second-border bitmaps for every key missing from the caches.
     * startIndex offsets the global index used in gradient keys. Throws when TitleData has no face
     * color.
     */
    public final void prepareBitmaps(TextPositionInfo layoutInfo, int startIndex) {
        if (layoutInfo == null || layoutInfo.getCharCount() <= 0) {
            return;
        }
        TitleColor fontColor = mTitleData.getFaceColor();
        if (fontColor == null) {
            throw new IllegalStateException("Unknown font color");
        }
        logVerbose("prepareBitmaps(), progress %f, viewSize %dx%d", mProgress, mRefWidth, mRefHeight);
        // A border counts as visible only when it is enabled with opacity above 0.
        boolean hasOpacityB = mTitleData.isBorderEnabled() && mTitleData.getBorderOpacity() > 0.0f;
        boolean hasOpacityS = mTitleData.isSecondBorderEnabled() && mTitleData.getSecondBorderOpacity() > 0.0f;
        boolean multipleLayers = mIsCharAnimation || mHasEmoji;
        // With separate layers and a visible border, the borders need an opaque face underneath.
        // When the face is off or fully transparent, an opaque white face is used instead.
        boolean solidFace = multipleLayers && (hasOpacityB || hasOpacityS);
        TitleColor borderColor = mTitleData.getBorderColor();
        TitleColor secondBorderColor = mTitleData.getSecondBorderColor();
        float opacityFace = 0.0f;
        if (mTitleData.isFaceEnabled()) {
            opacityFace = mTitleData.getFaceOpacity();
        }
        TitleColor faceColor;
        if (solidFace && (!mTitleData.isFaceEnabled() || opacityFace <= 0.0f)) {
            // Separate layers need an opaque face underneath the borders
            logVerbose("  Set a temp faceColor for solidFace case");
            faceColor = new TitleColor(Color.argb(255, 255, 255, 255), 250.0f);
        } else {
            faceColor = applyAlpha(fontColor, opacityFace);
        }
        if (faceColor == null) {
            throw new IllegalStateException("Unknown face color");
        }
        TitleColor borderAlphaColor;
        // Same rule one layer down: a visible second border under an absent or transparent border
        // gets an opaque white border layer.
        if (multipleLayers && hasOpacityS && (!mTitleData.isBorderEnabled() || mTitleData.getBorderOpacity() <= 0.0f)) {
            logVerbose("  Set a temp borderColor for solidBorder case");
            borderAlphaColor = new TitleColor(Color.argb(255, 255, 255, 255), 250.0f);
        } else {
            borderAlphaColor = applyAlpha(borderColor, mTitleData.getBorderOpacity());
        }
        TitleColor secondBorderAlphaColor = applyAlpha(secondBorderColor, mTitleData.getSecondBorderOpacity());
        if (borderColor == null) {
            throw new IllegalStateException("Unknown border color");
        }
        if (mFaceBitmaps == null) {
            mFaceBitmaps = new HashMap<>();
            mBorderBitmaps = new HashMap<>();
            mSecondBorderBitmaps = new HashMap<>();
        }
        logVerbose("  Prepared Font size %f, border size %f, %f, scaleRatio %f", mFontSize, mBorderWidth, mSecondBorderWidth, mScaleRatio);
        int charCount = layoutInfo.getCharCount();
        // The union of all character rectangles is passed with each character's rectangle relative
        // to it, so each bitmap knows where it sits inside the whole text.
        Rect overallRect = new Rect();
        overallRect.setEmpty();
        for (int index = 0; index < charCount; index++) {
            CharPosInfo charInfo = layoutInfo.getCharInfo(index);
            overallRect.union(new Rect(charInfo.charRect));
        }
        logVerbose("  charCount %d, overall bound (%d, %d) ~ (%d, %d), size %dx%d", charCount, overallRect.left, overallRect.top,
                overallRect.right, overallRect.bottom, overallRect.width(), overallRect.height());
        for (int index = 0; index < charCount; index++) {
            CharPosInfo charInfo = layoutInfo.getCharInfo(index);
            Rect charRect = new Rect(charInfo.charRect);
            String text = charInfo.text;
            String key = charKey(text, index + startIndex);
            logVerbose("    char %d: \"%s\" (key \"%s\"), bound (%d, %d) ~ (%d, %d), size %dx%d ", index, text, key, charRect.left,
                    charRect.top, charRect.right, charRect.bottom, charRect.width(), charRect.height());
            // Existing keys are skipped, so without a gradient a repeated character is rendered
            // only once.
            if (!mFaceBitmaps.containsKey(key)) {
                // The rectangle is moved to the character's own origin, and lineOffset is the
                // baseline's distance below that origin.
                charRect.offset(-charInfo.x, -charInfo.y);
                int lineOffset = charInfo.charBaseline - charInfo.y;
                logVerbose("    posInfo pos (%d, %d), baseline %d (%d)", charInfo.x, charInfo.y, charInfo.charBaseline, lineOffset);
                logVerbose("      measureSize %dx%d, bound (%d, %d) ~ (%d, %d)", charInfo.charWidth, charInfo.charHeight, charInfo.charRect.left,
                        charInfo.charRect.top, charInfo.charRect.right, charInfo.charRect.bottom);
                TextEffects.BitmapLayers charBitmaps;
                Rect bound = charInfo.charRect;
                // Outlined characters are drawn from their path. Emoji are drawn as text with the
                // typeface, since they have no path.
                if (!charInfo.isEmoji) {
                    charBitmaps = TextEffects.createStringBitmapByPath(text, charInfo.charPath, mScaleRatio, charRect.left, charRect.top, lineOffset,
                            mBorderWidth, mTitleData.isBorderEnabled(), mSecondBorderWidth, mTitleData.isSecondBorderEnabled(),
                            faceColor, borderAlphaColor, secondBorderAlphaColor, overallRect.width(), overallRect.height(),
                            bound.left - overallRect.left, bound.top - overallRect.top,
                            bound.right - overallRect.left, bound.bottom - overallRect.top, false);
                } else {
                    charBitmaps = TextEffects.createStringBitmap(text, mTypeface, mFontSize, textSpace, mBorderWidth, mTitleData.isBorderEnabled(),
                            mSecondBorderWidth, mTitleData.isSecondBorderEnabled(), mFontStyle, mScaleRatio, Paint.Align.LEFT, charRect, lineOffset,
                            faceColor, borderAlphaColor, secondBorderAlphaColor, overallRect.width(), overallRect.height(),
                            bound.left - overallRect.left, bound.top - overallRect.top,
                            bound.right - overallRect.left, bound.bottom - overallRect.top, false);
                }
                logVerbose("  == CharBitmap Map add bitmap for \"%s\"", key);
                mFaceBitmaps.put(key, charBitmaps.faceBitmap);
                mBorderBitmaps.put(key, charBitmaps.borderBitmap);
                mSecondBorderBitmaps.put(key, charBitmaps.secondBorderBitmap);
            }
        }
        mBitmapReady = true;
    }

    /**
     * Renders one shadow bitmap per distinct character text from an outline of the face and
     * borders, sized like the face bitmap. It needs the face bitmaps from prepareBitmaps, reads
     * getShadow().style even when shadows are off, and adds nothing when shadows are disabled.
     */
    public final void prepareShadowBitmaps(TextPositionInfo layoutInfo, int startIndex) {
        if (layoutInfo == null || layoutInfo.getCharCount() <= 0) {
            return;
        }
        TitleData.TitleColor fontColor = mTitleData.getFaceColor();
        if (fontColor == null) {
            throw new IllegalStateException("Unknown font color");
        }
        logVerbose("prepareShadowBitmaps(), progress %f, viewSize %dx%d", mProgress, mRefWidth, mRefHeight);
        float opacityFace = 0.0f;
        if (mTitleData.isFaceEnabled()) {
            opacityFace = mTitleData.getFaceOpacity();
        }
        boolean hasOpacityF = mTitleData.isFaceEnabled() && opacityFace > 0.0f;
        float distance = 0.0f;
        fontColor = applyAlpha(fontColor, opacityFace);
        int shadowStyle = mTitleData.getShadow().style;
        // Shadow style 0 casts from the face only, 2 from the borders only, and 1 from both; each
        // layer is used only if it is visible.
        boolean enableFace = (shadowStyle == 1 || shadowStyle == 0) && hasOpacityF;
        float borderOpacity = mTitleData.getBorderOpacity();
        float secondBorderOpacity = mTitleData.getSecondBorderOpacity();
        boolean hasOpacityB = mTitleData.isBorderEnabled() && borderOpacity > 0.0f;
        boolean hasOpacityS = mTitleData.isSecondBorderEnabled() && secondBorderOpacity > 0.0f;
        boolean enableBorder = (shadowStyle == 1 || shadowStyle == 2) && hasOpacityB;
        boolean enableSecondBorder = (shadowStyle == 1 || shadowStyle == 2) && hasOpacityS;

        logVerbose("  enableFace %b, enableBorder %b (shadowStyle %d)", enableFace, enableBorder, shadowStyle);
        if (fontColor == null) {
            throw new IllegalStateException("Unknown face color");
        }
        if (mShadowBitmaps == null) {
            mShadowBitmaps = new HashMap<String, TextEffects.PositionedBitmap>();
        }
        logVerbose("  Prepared Font size %f, border size %f, %f, scaleRatio %f", mFontSize, mBorderWidth, mSecondBorderWidth, mScaleRatio);
        TitleData.TitleShadow titleShadow = null;
        if (mTitleData.isShadowEnabled()) {
            titleShadow = mTitleData.getShadow();
        }
        if (titleShadow != null) {
            // The distance is scaled by the longer reference side over 320. Example: 1920x1080
            // gives 6, so a distance of 5 becomes 30 pixels.
            int shadowReferenceSize = mRefWidth > mRefHeight ? mRefWidth : mRefHeight;
            float ratio = shadowReferenceSize / 320.0f;
            float blurRadius = 0;
            distance = titleShadow.distance * ratio;

            logVerbose("  Shadow distance %f, blur radius %f", distance, blurRadius);
            logVerbose("  Shadow opacity %f, fillShadow %b", mTitleData.getShadowOpacity(), titleShadow.fill);
        }
        int overallWidth = layoutInfo.width;
        int charCount = layoutInfo.getCharCount();
        logVerbose("  charCount %d, overall width %d", charCount, overallWidth);
        for (int k = 0; k < charCount; k++) {
            CharPosInfo charInfo = layoutInfo.getCharInfo(k);
            Rect borderRect = new Rect(charInfo.charRect);
            String key = charInfo.text;
            String showKey = charKey(key, k + startIndex);
            logVerbose("    char %d: \"%s\" (key \"%s\"), bound (%d, %d) ~ (%d, %d) ", k, key, showKey, borderRect.left, borderRect.top, borderRect.right, borderRect.bottom);
            // The cache is checked by the character text, so each distinct text is processed once
            // per rebuild.
            if (!mShadowBitmaps.containsKey(key)) {
                borderRect.offset(-charInfo.x, -charInfo.y);
                int lineOffset = charInfo.charBaseline - charInfo.y;
                logVerbose("    pos (%d, %d), baseline %d (%d)", charInfo.x, charInfo.y, charInfo.charBaseline, lineOffset);
                Bitmap faceOutline = null;
                if (enableFace || enableBorder) {
                    // For shadow layer
                    if (!charInfo.isEmoji) {
                        faceOutline = TextEffects.createFaceOutlineBitmapByPath(charInfo.charPath, mScaleRatio, borderRect.left, borderRect.top, lineOffset,
                                mBorderWidth, mSecondBorderWidth, enableFace, enableBorder, enableSecondBorder);
                        logVerbose("  faceOutline size %dx%d, by path", faceOutline.getWidth(), faceOutline.getHeight());
                    } else {
                        // For emoji the outline is drawn from text and includes only the face,
                        // without borders.
                        faceOutline = TextEffects.createFaceOutlineBitmap(key, mTypeface, mFontSize, textSpace, mFontStyle, mScaleRatio, Paint.Align.LEFT, borderRect, lineOffset,
                                mBorderWidth, mSecondBorderWidth, enableFace, false, false);
                        logVerbose("  faceOutline size %dx%d, by drawText", faceOutline.getWidth(), faceOutline.getHeight());
                    }
                }
                if (titleShadow != null) {
                    // The face is looked up by charKey, so with a gradient the first occurrence of
                    // a text decides the shadow size for all of them.
                    Bitmap face = mFaceBitmaps.get(showKey);
                    int faceWidth = face.getWidth();
                    int faceHeight = face.getHeight();
                    float shadowOpacity = mTitleData.getShadowOpacity();
                    PositionedBitmap shadowBitmap = TextEffects.createShadowBitmap(faceOutline, faceWidth, faceHeight, titleShadow.color, distance, titleShadow.direction, 0.0f, titleShadow.fill, shadowOpacity);
                    mShadowBitmaps.put(key, shadowBitmap);
                }
            }
        }
        mBitmapReady = true;
    }

    /**
     * Copies a color with a new alpha. gradType −1 keeps every stop and direction. Another
     * gradType with two or more colors keeps only the first two. A single color stays solid.
     */
    public final TitleColor applyAlpha(TitleColor color, float alpha) {
        TitleColor fontColor;
        if (-1 == color.gradType) {
            fontColor = new TitleColor(color.colors, color.stopPositions, color.gradDirection, alpha);
        } else if (color.colors.length > 1) {
            fontColor = new TitleColor(color.colors[0], color.colors[1], 2, color.gradType, alpha);
        } else {
            fontColor = new TitleColor(color.colors[0], alpha);
        }
        return fontColor;
    }

    /**
     * Builds the backdrop bitmap around the text at the current scale and rotation. It returns
     * early without a line layout, with no characters, or when the backdrop is disabled, and
     * throws when there is no backdrop color.
     */
    public final void prepareBackDropBitmaps() {
        if (mLineTextPosInfo == null || mLineTextPosInfo.getCharCount() <= 0) {
            logVerbose("prepareBackDropBitmaps, no text");
            return;
        }
        if (!mTitleData.isBackdropEnabled()) {
            logVerbose("prepareBackDropBitmaps, backdrop not enabled");
            return;
        }
        {
            TitleColor color = mTitleData.getBackdropColor();
            if (color == null) {
                throw new IllegalStateException("Unknown backdrop color");
            }
            float opacity = mTitleData.getBackdropOpacity();
            color = applyAlpha(color, opacity);
            logVerbose("prepareBackDropBitmaps, refViewSize %dx%d, rotation %f, scale %f", mRefWidth, mRefHeight, mRotation, mScaleRatio);
            // With emoji, the per-char layout is used for the text rectangle and the first and
            // last baselines.
            TextPositionInfo lineTextPosInfo = mHasEmoji ? mCharTextPosInfo : mLineTextPosInfo;
            logVerbose("  line bound (%d, %d) ~ (%d, %d)", lineTextPosInfo.textRect.left, lineTextPosInfo.textRect.top, lineTextPosInfo.textRect.right, lineTextPosInfo.textRect.bottom);
            RectF rectF = new RectF(lineTextPosInfo.textRect);
            // With both metrics set, the vertical extent runs from the first baseline plus the top
            // offset to the last baseline plus the bottom offset. Example: baseline 80 and top
            // offset −90 give top −10.
            if (this.mTopOffset != 0 && this.mBottomOffset != 0) {
                int charCount = lineTextPosInfo.getCharCount();
                float first_baseline = lineTextPosInfo.getCharInfo(0).charBaseline;
                float last_baseline = lineTextPosInfo.getCharInfo(charCount - 1).charBaseline;
                float top_modify = first_baseline + this.mTopOffset;
                float bottom_modify = last_baseline + this.mBottomOffset;
                logVerbose("  modify top as %f, bottom as %f", top_modify, bottom_modify);
                rectF.top = top_modify;
                rectF.bottom = bottom_modify;
            }
            // The rectangle and the character bounds are scaled the same way, so their offset
            // below stays consistent with the scaled face bitmaps.
            rectF.left *= mScaleRatio;
            rectF.top *= mScaleRatio;
            rectF.right *= mScaleRatio;
            rectF.bottom *= mScaleRatio;
            logVerbose("  Overall bound (%f, %f) ~ (%f, %f), size %fx%f", rectF.left, rectF.top, rectF.right, rectF.bottom, rectF.width(), rectF.height());

            RectF charRect = new RectF(lineTextPosInfo.bounds);
            charRect.left = charRect.left * mScaleRatio;
            charRect.top = charRect.top * mScaleRatio;
            charRect.right = charRect.right * mScaleRatio;
            charRect.bottom = charRect.bottom * mScaleRatio;
            logVerbose("  Scaled union bound (%f, %f) ~ (%f, %f)", charRect.left, charRect.top, charRect.right, charRect.bottom);
            // The offset of the backdrop rectangle from the union of the character bounds lets
            // getBackDropTransform place it against the same anchor as the text.
            float offsetX = rectF.left - charRect.left;
            float offsetY = rectF.top - charRect.top;

            int backDropType = mTitleData.getBackdropType();
            {
                // The current rotation and reference size are passed in, which is why
                // prepareDrawParameter releases the backdrop on rotation and scale changes.
                mBackDropBitmap = TextEffects.createBackdropBitmap(backDropType, rectF, offsetX, offsetY,
                        mTitleData.getBackdropOffsetX(), mTitleData.getBackdropOffsetY(), mTitleData.getBackdropScaleX(), mTitleData.getBackdropScaleY(),
                        color, mRotation, mRefWidth, mRefHeight);
            }
            mBackDropReady = true;
        }
    }
}
