/*
 * Holds the styling and placement settings of one on-screen text title. They are filled in by hand
 * through the setters, or read from an effect's named parameters by the update methods, which the
 * TitleData(Effect) constructor runs in a fixed order. Colors, shadow and motion use three small
 * nested value classes. Position, rotation, size and opacity are keyframeable FloatParams inside
 * the private Effect in params, created on first access. Setters raise one of three dirty flags
 * (dirty, effectsDirty, frameDirty), which a consumer reads and clears one at a time. The typeface
 * and the named title effect are built lazily and cached, and effect font and border sizes are
 * normalized, the border width becoming a fraction of the font size.
 */
package app.title;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import app.editor.MovieEditor;
import app.effect.loader.EffectManager;
import app.effect2.BoolParam;
import app.effect2.Effect;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamSelection;
import app.text.layout.TextLayoutHelper;
import app.timeline2.MediaTitle;

import java.util.Locale;

/**
 * All state is in public fields, and the setters differ from direct writes only because they log
 * and raise dirty flags. clone gives copy() a separate params Effect, sourceEffect and
 * titleEffect, while the other objects stay shared.
 */
public class TitleData implements Cloneable {
    public static final String TAG = TitleData.class.getSimpleName();

    public static int OPTION_1 = 1;
    public static int OPTION_2 = 2;
    public static int OPTION_3 = 3;
    public static int OPTION_4 = 4;
    public static int OPTION_5 = 5;

    /**
     * Color of one title layer: colors and stopPositions are parallel arrays, one entry for a
     * solid color and two for a gradient. gradType keeps the gradient type only when the
     * type-based constructor built a gradient, and is -1 in every other case.
     */
    public static class TitleColor {
        public final int[] colors;
        public final float[] stopPositions;
        public final int gradDirection;
        public final int gradType;
        /**
         * Left non-final so setFaceOpacity, setBorderOpacity and setSecondBorderOpacity can update
         * an existing color in place instead of rebuilding it.
         */
        public float opacity;

        /**
         * Solid color: one stop at 0, the direction left at 45 and no gradient type.
         */
        public TitleColor(int color, float opacity) {
            this.colors = new int[] { color };
            this.stopPositions = new float[] { 0.0f };
            this.gradDirection = 45;
            this.gradType = -1;
            this.opacity = opacity;
        }

        /**
         * The arrays are cloned, so later writes to the caller's arrays do not reach this color;
         * their lengths are not checked against each other.
         */
        public TitleColor(int[] colors, float[] stopPositions, int gradDirection, float opacity) {
            this.colors = colors.clone();
            this.stopPositions = stopPositions.clone();
            this.gradDirection = gradDirection;
            this.gradType = -1;
            this.opacity = opacity;
        }

        /**
         * colorNum 1 gives a solid color and ignores color2 and gradType; any other count,
         * including 0 or 3, gives a two-color gradient.
         */
        public TitleColor(int color1, int color2, int colorNum, int gradType, float opacity) {
            if (1 == colorNum) {
                this.colors = new int[] { color1 };
                this.stopPositions = new float[] { 0.0f };
                this.gradDirection = 45;
                this.gradType = -1;
            } else {
                this.colors = new int[] { color1, color2 };
                this.stopPositions = new float[] { 0.0f, 1.0f };
                // The stops stay at the fixed ends 0 and 1, and the direction comes from the type;
                // for example, type 2 gives a 180 degree gradient from color1 to color2.
                this.gradDirection = toGradDirection(gradType);
                this.gradType = gradType;
            }
            this.opacity = opacity;
        }

        /**
         * colorNum 1 gives a solid color; any other value gives two colors whose stops are centred
         * on 0.5 and spread apart by gradTransition, with gradType fixed at -1.
         */
        public TitleColor(int color1, int color2, int colorNum, int gradDirection, float opacity, float gradTransition) {
            if (1 == colorNum) {
                this.colors = new int[] { color1 };
                this.stopPositions = new float[] { 0.0f };
                this.gradDirection = 45;
            } else {
                this.colors = new int[] { color1, color2 };
                // Example: gradTransition 0.4 gives half 0.2 and stops 0.3 and 0.7; 1.0 gives 0
                // and 1; 0 puts both stops at 0.5, a hard edge.
                float halfGradTransition = gradTransition * 0.5f;
                this.stopPositions = new float[] {
                        0.5f - halfGradTransition,
                        0.5f + halfGradTransition
                };
                this.gradDirection = gradDirection;
            }
            this.gradType = -1;
            this.opacity = opacity;
        }

        // maps a gradient type to a gradient direction in degrees
        public static int toGradDirection(int gradType) {
            // Fixed table from type to degrees: 3 gives 0, 7 gives 45, 1 gives 90, 6 gives 135, 2
            // gives 180, 4 gives 225 and 0 gives 270.
            if (3 == gradType) {
                return 0;
            } else if (7 == gradType) {
                return 45;
            } else if (1 == gradType) {
                return 90;
            } else if (6 == gradType) {
                return 135;
            } else if (2 == gradType) {
                return 180;
            } else if (4 == gradType) {
                return 225;
            } else if (0 == gradType) {
                return 270;
            } else {
                // Type 5 and every value outside the table, negatives included, fall through to
                // 315.
                return 315;
            }
        }

        /**
         * Lists every color, then one stop per color, indexing stopPositions by the colors length;
         * it reads colors[0] and stopPositions[0], so it throws on an empty colors array.
         */
        @Override
        public String toString() {
            String desc = "[TitleColor " + hashCode() + ", Color ";
            // Each color is printed as eight upper-case hex digits with alpha first, e.g.
            // Color.WHITE as 0xFFFFFFFF; Locale.US keeps the digits and the decimal point
            // independent of the device language.
            desc += String.format(Locale.US, "0x%08X", colors[0]);
            for (int i = 1; i < colors.length; ++i) {
                desc += String.format(Locale.US, " 0x%08X", colors[i]);
            }
            desc += ", gradDirection " + gradDirection + ", opacity " + opacity + " stopPosition ";
            desc += String.format(Locale.US, "%f", stopPositions[0]);
            for (int i = 1; i < colors.length; ++i) {
                desc += String.format(Locale.US, " %f", stopPositions[i]);
            }
            desc += "]";
            return desc;
        }
    }

    /**
     * Shadow settings as one value: every field is final except fill, so a change of color,
     * distance, direction, blur or style needs a new object passed to setShadow.
     */
    public static class TitleShadow {
        public final int color;
        public final float distance;
        public final int direction;
        public final int blurRadius;
        public boolean fill;
        public final int style;

        /**
         * Style defaults to 1, the same value setShadowAttrs passes explicitly.
         */
        public TitleShadow(int color, float distance, int direction, int blurRadius, boolean fill) {
            this(color, distance, direction, blurRadius, fill, 1);
        }

        public TitleShadow(int color, float distance, int direction, int blurRadius, boolean fill, int style) {
            this.color = color;
            this.distance = distance;
            this.direction = direction;
            this.blurRadius = blurRadius;
            this.fill = fill;
            this.style = style;
        }

        @Override
        public String toString() {
            String desc = "[TitleShadow " + hashCode() + ", Color ";
            desc += String.format(Locale.US, "0x%08X", color);
            desc += ", direction " + direction;
            desc += ", distance " + distance;
            desc += ", blurRadius " + blurRadius;
            desc += ", fill " + fill;
            desc += ", style " + style;
            desc += "]";
            return desc;
        }
    }

    /**
     * Entry and exit motion of the title. Durations are shares of the title's time, and setMotion
     * rejects a pair whose sum is above 1.0. A null path, as updateMotion passes when there is no
     * ending, is stored as is.
     */
    public static class TitleMotion {
        public final String startingPath;
        public final float startingDuration;
        public final String endingPath;
        public final float endingDuration;

        public TitleMotion(String startingPath, float startingDuration, String endingPath, float endingDuration) {
            this.startingPath = startingPath;
            this.startingDuration = startingDuration;
            this.endingPath = endingPath;
            this.endingDuration = endingDuration;
        }

        @Override
        public String toString() {
            String desc = "[TitleMotion " + hashCode() + ", starting \"" + this.startingPath + "\" duration " + this.startingDuration;
            desc += ", ending \"" + this.endingPath + "\" duration " + this.endingDuration + "]";
            return desc;
        }
    }

    /**
     * Empty by default; setFontAttrs replaces the given name with the one returned by the font
     * mapping, and createTypeface treats null or empty as the default typeface.
     */
    public String fontName;
    /**
     * Normalized size, not points; setFontAttrs caps it at 1.0, and normalizeFontSize keeps effect
     * values at or above 0.00078125.
     */
    public float fontSize;
    /**
     * Cached typeface; null until getTypeface, setFontAttrs, setTypeface or updateFont fills it,
     * and it is not rebuilt when fontName or fontStyle fields are written directly.
     */
    public Typeface typeface;
    /**
     * Holds a Typeface style constant (NORMAL, BOLD, ITALIC or BOLD_ITALIC), as parseFontStyle
     * returns them.
     */
    public int fontStyle = Typeface.NORMAL;

    /**
     * Font metrics are written in this class only by setFontMetrics, all together, and start at 0.
     */
    public float ascent;
    public float descent;
    public float top;
    public float bottom;
    public float lineSpace;
    public float textSpace;

    /**
     * Both widths are a fraction of the font size, e.g. 0.0625 for an effect width of 4 at font
     * size 64, not pixels.
     */
    public float borderWidth;
    public float secondBorderWidth;

    /**
     * updatePosition stores values through toHAlign and toVAlign (0, 1 or 2), while setPos stores
     * whatever int it is given; both start at 2.
     */
    public int hAlign;
    public int vAlign;
    /**
     * Plain fields read by getPositionXValue and getPositionYValue; they are separate from the
     * positionX and positionY parameters in params, which setPos, updatePosition and getPositionX
     * work with.
     */
    public float posX;
    public float posY;
    /**
     * Private effect that holds the keyframed positionX, positionY, rotateAngle, width, height and
     * opacity parameters; the get*Param methods add a missing one on first use.
     */
    public Effect params;
    /**
     * Copied from the effect's textAlignment parameter or set by setTextAlignment, with 0 as the
     * start value.
     */
    public int textAlignment;

    /**
     * Each layer opacity is also copied into its TitleColor.opacity when the color is built or the
     * setter runs, so both copies agree after any setter call.
     */
    public float faceOpacity;
    public float borderOpacity;
    public float secondBorderOpacity;
    public float shadowOpacity;

    // TRUE if face is visible
    public boolean faceEnabled;

    // TRUE if border is visible
    public boolean borderEnabled;

    // TRUE if second border is visible
    public boolean secondBorderEnabled;

    // TRUE if shadow is visible
    public boolean shadowEnabled;

    // face color
    public TitleColor faceColor;

    // border color
    public TitleColor borderColor;

    // second border color
    public TitleColor secondBorderColor;

    // shadow properties
    public TitleShadow shadow;

    /**
     * Starts empty; updateTitle takes it from the selected option of the effect's title parameter.
     */
    public String title;

    /**
     * The effect this title was read from, set only by the TitleData(Effect) constructor, so it
     * stays null for titles made with the no-argument constructor.
     */
    public Effect sourceEffect;

    /**
     * Starts true; the no-argument constructor and setVisible are the only writers in this class.
     */
    public boolean visible;

    // TRUE if dirty
    public boolean dirty;

    // TRUE if effect dirty
    public boolean effectsDirty;

    // TRUE if frame dirty
    public boolean frameDirty;

    // text backdrop
    public boolean backdropEnabled;
    /**
     * Left at the Java default 0 by the constructor; updateBackdrop writes the effect value, or 3
     * when the effect has a color but no type.
     */
    public int backdropType;
    public float backdropOpacity;
    /**
     * The X offset is never read from an effect, so it keeps the constructor's 0 unless code
     * outside this class writes it.
     */
    public float backdropOffsetX;
    public float backdropOffsetY;
    public float backdropScaleX;
    public float backdropScaleY;
    public TitleColor backdropColor;

    /**
     * Cached result of the lookup in getTitleEffect; setEffectName drops it when the name is
     * cleared or changed.
     */
    public Effect titleEffect;
    /**
     * Name of the extra text effect; null means no effect, and matching against the known names
     * ignores case.
     */
    public String effectName;

    /**
     * Stored by setTemplate only; nothing in this class reads it.
     */
    public MediaTitle template;

    /**
     * Null until setMotion runs; TitleData(Effect) always sets it through updateMotion.
     */
    public TitleMotion motion;

    /**
     * Builds a title with defaults: white visible face, gray border and black second border both
     * hidden, hidden black shadow, a disabled gray backdrop at 0.7 opacity and all dirty flags
     * raised.
     */
    public TitleData() {
        logVerbose("TitleData()");

        // base parameters
        this.title = "";
        this.fontName = "";
        // Default normalized size used until a font is set; setFontAttrs and updateFont replace
        // it.
        this.fontSize = 0.00625f;

        this.ascent = 0.0f;
        this.descent = 0.0f;
        this.top = 0.0f;
        this.bottom = 0.0f;
        this.lineSpace = 0.0f;
        this.textSpace = 0.0f;

        this.borderWidth = 0.0f;
        this.secondBorderWidth = 0.0f;

        this.hAlign = 2;
        this.vAlign = 2;
        this.posX = 0.0f;
        this.posY = 0.0f;
        // Private parameter holder for this title; updatePosition and the get*Param methods add
        // the position, rotation, size and opacity parameters to it.
        this.params = new Effect("TitleDataGLFX", "0", "private_", null, null, null, null, null, null, null, null, false);
        this.textAlignment = 0;

        this.faceOpacity = 1.0f;
        this.borderOpacity = 1.0f;
        this.secondBorderOpacity = 1.0f;
        this.shadowOpacity = 1.0f;

        // face is visible by default
        this.faceEnabled = true;

        // border is invisible by default
        this.borderEnabled = false;

        // second border is invisible by default
        this.secondBorderEnabled = false;

        // shadow is invisible by default
        this.shadowEnabled = false;

        // default face color
        this.faceColor = new TitleColor(Color.WHITE, faceOpacity);

        // default border color
        this.borderColor = new TitleColor(Color.GRAY, borderOpacity);

        // default second border color
        this.secondBorderColor = new TitleColor(Color.BLACK, secondBorderOpacity);

        // default shadow
        this.shadow = new TitleShadow(Color.BLACK, 12.0f, 45, 2, false);

        // text backdrop is disabled by default
        this.backdropEnabled = false;

        // default backdrop color
        final float BACKDROP_OPACITY = 0.7f;
        // Backdrop geometry starts with no offset and a scale of 1.0 on both axes, while the
        // opacity goes to both backdropOpacity and the color.
        this.backdropOffsetX = 0;
        this.backdropOffsetY = 0;
        this.backdropScaleX = 1.0f;
        this.backdropScaleY = 1.0f;
        this.backdropOpacity = BACKDROP_OPACITY;
        this.backdropColor = new TitleColor(Color.GRAY, BACKDROP_OPACITY);

        // No motion and no title effect until setMotion and setEffectName or the update methods
        // provide them.
        this.motion = null;

        this.effectName = null;
        this.titleEffect = null;

        // All three flags start raised, so the first consumer treats text, effects and frame as
        // new and builds all of them.
        this.dirty = true;
        this.effectsDirty = true;
        this.frameDirty = true;

        this.template = null;

        this.visible = true;
    }

    /**
     * Builds the defaults first, then overwrites them from the effect; each update method leaves a
     * default in place when its parameter is missing, apart from the resets noted in each method.
     */
    public TitleData(Effect effect) {
        this();

        // effect must not be null: its getName() is evaluated for the log call before any update
        // runs.
        logVerbose("TitleData(), GLFX %s", effect.getName());

        // Kept as a reference; clone replaces it in the copy with the result of its copy().
        this.sourceEffect = effect;

        // Title, position and font are read first; updateBorder and updateSecondBorder take the
        // font size from the effect itself, not from this.fontSize, so their place in the order
        // does not change their result.
        updateTitle(this.sourceEffect);
        updatePosition(this.sourceEffect);
        updateFont(this.sourceEffect);
        updateFace(this.sourceEffect);
        updateBorder(this.sourceEffect);

        updateSecondBorder(this.sourceEffect);
        updateShadow(this.sourceEffect);
        updateBackdrop(this.sourceEffect);
        // updateMotion can throw IllegalArgumentException through setMotion when the effect's two
        // durations add up to more than 1.0, and then this constructor throws too.
        updateMotion(this.sourceEffect);
        updateTitleEffect(this.sourceEffect);
    }

    /**
     * Effect values 1 and 2 pass through unchanged; every other value, e.g. 0, 3 or -1, becomes 0.
     */
    public static int toVAlign(int effectAlign) {
        if (1 == effectAlign) {
            return 1;
        } else if (2 == effectAlign) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Same mapping as toVAlign: 1 and 2 kept, anything else 0.
     */
    public static int toHAlign(int effectAlign) {
        if (1 == effectAlign) {
            return 1;
        } else if (2 == effectAlign) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Inverse of parseFontStyle for the four Typeface styles, so getStyleName(Typeface.BOLD) gives
     * "Bold", which parses back to BOLD; any other int gives "Normal".
     */
    public static String getStyleName(int style) {
        String styleName;
        if (Typeface.BOLD == style) {
            styleName = "Bold";
        } else if (Typeface.ITALIC == style) {
            styleName = "Italic";
        } else if (Typeface.BOLD_ITALIC == style) {
            styleName = "Bold Italic";
        } else {
            styleName = "Normal";
        }
        return styleName;
    }

    /**
     * Checks substrings, so "Bold Italic" and "Italic Bold" both give BOLD_ITALIC, "SemiBold"
     * gives BOLD, and null or text with neither word gives 0 (Typeface.NORMAL).
     */
    public static int parseFontStyle(String style) {
        int fontStyle = 0;

        if (style != null) {
            if (style.contains("Bold") && style.contains("Italic")) {
                fontStyle = Typeface.BOLD_ITALIC;
            } else if (style.contains("Bold")) {
                fontStyle = Typeface.BOLD;
            } else if (style.contains("Italic")) {
                fontStyle = Typeface.ITALIC;
            }
        }

        return fontStyle;
    }

    /**
     * Converts an integer effect font size to the normalized scale: 64 gives 0.72 * 64 / 1280 =
     * 0.036.
     */
    public static float normalizeFontSize(int fontSize) {
        // Final normalized font size = (font size / 1280) * 0.72
        float normalizedFontSize = 0.72f * (float)fontSize / 1280.0f;
        // Floor for tiny, zero or negative sizes: size 1 gives 0.0005625, which is raised to
        // 0.00078125, and size 0 or -10 gives the floor too.
        final float MIN_FONT_SIZE = 0.00078125f;
        return Math.max(normalizedFontSize, MIN_FONT_SIZE);
    }

    /**
     * clone as another instance
     */
    public TitleData copy() {
        // Returns null, after logging, instead of throwing, so callers must check the result.
        try {
            return (TitleData) this.clone();
        } catch (CloneNotSupportedException e) {
            logError("Cannot copy TitleData: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Field-by-field copy from Object.clone, then the three Effect fields are replaced by their
     * copy() results. TitleColor, TitleShadow, TitleMotion, typeface and template stay shared, so
     * changing the opacity of a shared TitleColor through one object is visible in the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TitleData cloned = (TitleData) super.clone();

        // Null effects stay null instead of being copied.
        cloned.sourceEffect = (this.sourceEffect != null) ? this.sourceEffect.copy() : null;
        cloned.params = (this.params != null) ? this.params.copy() : null;

        cloned.titleEffect = (this.titleEffect != null) ? this.titleEffect.copy() : null;

        return cloned;
    }

    /**
     * Raises all three flags, which is the only way in this class apart from the constructor to
     * raise frameDirty.
     */
    public void markAllDirty() {
        this.dirty = true;
        this.effectsDirty = true;
        this.frameDirty = true;
    }

    /**
     * Raised by the text, font, position, keyframe, face, border, second border, alignment and
     * metric setters; setMotion, setEffectName, setVisible, setTemplate and the update methods
     * leave it alone.
     */
    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * Raised only by the shadow setters (setShadowEnabled, setShadow, setShadowAttrs and
     * setShadowOpacity) besides the constructor and markAllDirty.
     */
    public boolean isEffectsDirty() {
        return this.effectsDirty;
    }

    public boolean isFrameDirty() {
        return this.frameDirty;
    }

    /**
     * Each flag is cleared on its own, so a consumer that handles only text changes leaves
     * effectsDirty and frameDirty raised for the others.
     */
    public void clearDirty() {
        this.dirty = false;
    }

    public void clearEffectsDirty() {
        this.effectsDirty = false;
    }

    public void clearFrameDirty() {
        this.frameDirty = false;
    }

    /**
     * Visibility changes raise no dirty flag.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Effect getSourceEffect() {
        return this.sourceEffect;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Stores the string as given, null included.
     */
    public void setTitle(String title) {
        logVerbose("setTitle(%s)", title);
        this.dirty = true;
        this.title = title;
    }

    public String getFontName() {
        return this.fontName;
    }

    public float getFontSize() {
        return this.fontSize;
    }

    public int getFontStyle() {
        return this.fontStyle;
    }

    /**
     * Caps the size at 1.0 without a lower limit, then passes the name and style through the font
     * mapping before building the typeface from the mapped values.
     */
    public void setFontAttrs(String fontName, int fontStyle, float fontSize) {
        logVerbose("setFontAttrs(fontName: %s, fontStyle %d, fontSize: %f)", fontName, fontStyle, fontSize);
        this.dirty = true;

        this.fontName = fontName;
        this.fontStyle = fontStyle;
        // Example: 1.5 is stored as 1.0, while 0 or a negative size is stored unchanged.
        this.fontSize = Math.min(fontSize, 1.0f);

        // Correct the font name
        String[] result = TextLayoutHelper.mapFontToFontPath(this.fontName, getStyleName(this.fontStyle), MovieEditor.getContext());
        // The mapping returns the font name at index 0 and a style string at index 1; the style
        // goes out as a name from getStyleName and comes back through parseFontStyle, so only the
        // four Typeface styles survive the round trip.
        this.fontName = result[0];
        this.fontStyle = parseFontStyle(result[1]);
        logVerbose("  font: %s, style %d", this.fontName, this.fontStyle);

        // Built last, so it uses the mapped name and style, not the arguments.
        this.typeface = createTypeface();
    }

    /**
     * Builds the typeface on first call and caches it; a later change of fontName by direct write
     * is not picked up until setFontAttrs, updateFont or setTypeface replaces it.
     */
    public Typeface getTypeface() {
        if (null == this.typeface) {
            // create typeface instance from font name string.
            this.typeface = createTypeface();
        }
        return this.typeface;
    }

    // returns the typeface without creating it
    public Typeface getCurrentTypeface() {
        return this.typeface;
    }

    /**
     * Overrides the typeface without touching fontName or fontStyle, and the next setFontAttrs or
     * updateFont call builds a new one from those fields.
     */
    public void setTypeface(Typeface typeface) {
        logVerbose("setTypeface(%s)", typeface);
        this.dirty = true;
        this.typeface = typeface;

    }

    /**
     * Returns the plain posX field, not the positionX parameter that getPositionX reads.
     */
    public float getPositionXValue() {
        return this.posX;
    }

    public float getPositionYValue() {
        return this.posY;
    }

    /**
     * Goes through getPositionXParam, so a title without the parameter gains one with value 0.5 as
     * a side effect of reading it.
     */
    public float getPositionX() {
        FloatParam param = getPositionXParam();
        return param.getValue();
    }

    public float getPositionY() {
        FloatParam param = getPositionYParam();
        return param.getValue();
    }

    /**
     * Value of the keyframed parameter at elapsedTime; how keyframes are interpolated is up to
     * FloatParam.
     */
    public float getPositionXAt(float elapsedTime) {
        FloatParam param = getPositionXParam();
        return param.getValueAt(elapsedTime);
    }

    public float getPositionYAt(float elapsedTime) {
        FloatParam param = getPositionYParam();
        return param.getValueAt(elapsedTime);
    }

    /**
     * Returns the number of width keyframes, read from the width parameter.
     */
    public int getWidthInterpolation() {
        FloatParam param = getWidthParam();
        return param.getKeyFrameCount();
    }

    /**
     * Returns the time of the width keyframe at index, not a width.
     */
    public float getWidthAtIndex(int index) {
        FloatParam param = getWidthParam();
        return param.getKeyFrameTime(index);
    }

    /**
     * Returns the width value of the keyframe at index.
     */
    public float getWidthAtProgress(int index) {
        FloatParam param = getWidthParam();
        return param.getKeyFrameValue(index);
    }

    /**
     * Adds a keyframe to the parameter in params and marks the title dirty; the plain posX field
     * stays unchanged.
     */
    public void setPosXKeyFrame(float elapsedTime, float value) {
        logVerbose("setPosXKeyFrame(progress %f, value %f)", elapsedTime, value);
        this.dirty = true;

        FloatParam param = getPositionXParam();
        param.addKeyFrame(elapsedTime, value);
    }

    public void setPosYKeyFrame(float elapsedTime, float value) {
        logVerbose("setPosYKeyFrame(progress %f, value %f)", elapsedTime, value);
        this.dirty = true;

        FloatParam param = getPositionYParam();
        param.addKeyFrame(elapsedTime, value);
    }

    /**
     * Rotation keyframes go to the rotateAngle parameter, the same one setPos and updatePosition
     * fill.
     */
    public void setRotationFrame(float elapsedTime, float value) {
        logVerbose("setRotationFrame(progress %f, value %f)", elapsedTime, value);
        this.dirty = true;

        FloatParam param = getRotationParam();
        param.addKeyFrame(elapsedTime, value);
    }

    /**
     * Keyframes the title-wide opacity parameter, which is separate from the face, border and
     * shadow opacities.
     */
    public void setOpacityKeyFrame(float elapsedTime, float value) {
        logVerbose("setOpacityKeyFrame(progress %f, value %f)", elapsedTime, value);
        this.dirty = true;

        FloatParam param = getOpacityParam();
        param.addKeyFrame(elapsedTime, value);
    }

    public void setWidthKeyFrame(float elapsedTime, float value) {
        logVerbose("setWidthKeyFrame(progress %f, value %f)", elapsedTime, value);
        this.dirty = true;

        FloatParam param = getWidthParam();
        param.addKeyFrame(elapsedTime, value);
    }

    public void setHeightKeyFrame(float elapsedTime, float value) {
        logVerbose("setHeightKeyFrame(progress %f, value %f)", elapsedTime, value);
        this.dirty = true;

        FloatParam param = getHeightParam();
        param.addKeyFrame(elapsedTime, value);
    }

    /**
     * Static value of the rotateAngle parameter, 0 when it was just created.
     */
    public float getRotationAngle() {
        FloatParam param = getRotationParam();
        return param.getValue();
    }

    public float getRotationAt(float elapsedTime) {
        FloatParam param = getRotationParam();
        return param.getValueAt(elapsedTime);
    }

    public float getOpacityAt(float elapsedTime) {
        FloatParam param = getOpacityParam();
        return param.getValueAt(elapsedTime);
    }

    public float getWidthAt(float elapsedTime) {
        FloatParam param = getWidthParam();
        return param.getValueAt(elapsedTime);
    }

    public float getHeightAt(float elapsedTime) {
        FloatParam param = getHeightParam();
        return param.getValueAt(elapsedTime);
    }

    public int getHAlign() {
        return hAlign;
    }

    public int getVAlign() {
        return vAlign;
    }

    /**
     * Writes static values to the parameters in params and stores the alignments, marking the
     * title dirty once for all of them.
     */
    public void setPos(float posX, float posY, float width, float height, int hAlign, int vAlign, int rotationAngle) {
        logVerbose("setPos(X %f, Y %f, W %f, H %f, HAlign %d, VAlign %d, R %d)", posX, posY, width, height, hAlign, vAlign,
                rotationAngle);
        this.dirty = true;

        FloatParam param;

        param = getPositionXParam();
        param.setValue(posX);

        param = getPositionYParam();
        param.setValue(posY);

        param = getRotationParam();
        // The int angle is widened to float for the parameter.
        param.setValue(rotationAngle);

        param = getWidthParam();
        param.setValue(width);

        param = getHeightParam();
        param.setValue(height);

        // Stored without going through toHAlign and toVAlign, so any int reaches the fields.
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    public float getTextSpace() {
        return this.textSpace;
    }

    public float getLineSpace() {
        return this.lineSpace;
    }

    public float getAscent() {
        return this.ascent;
    }

    public float getDescent() {
        return this.descent;
    }

    public float getTop() {
        return this.top;
    }

    public float getBottom() {
        return this.bottom;
    }

    /**
     * True when at least one enabled text layer has two or more colors; a gradient on a hidden
     * layer or on the backdrop does not count.
     */
    public boolean hasGradient() {
        return
                (this.faceEnabled && this.faceColor.colors.length > 1) ||
                        (this.borderEnabled && this.borderColor.colors.length > 1) ||
                        (this.secondBorderEnabled && this.secondBorderColor.colors.length > 1);
    }

    // first border
    public float getBorderWidth() {
        return this.borderWidth;
    }

    public TitleColor getBorderColor() {
        return this.borderColor;
    }

    // second border
    public float getSecondBorderWidth() {
        return this.secondBorderWidth;
    }

    public TitleColor getSecondBorderColor() {
        return this.secondBorderColor;
    }

    // shadow
    public boolean isShadowEnabled() {
        return this.shadowEnabled;
    }

    public float getShadowOpacity() {
        return this.shadowOpacity;
    }

    public TitleShadow getShadow() {
        return this.shadow;
    }

    public int getTextAlignment() {
        return this.textAlignment;
    }

    public TitleColor getFaceColor() {
        return this.faceColor;
    }

    public float getFaceOpacity() {
        return this.faceOpacity;
    }

    public float getBorderOpacity() {
        return this.borderOpacity;
    }

    public float getSecondBorderOpacity() {
        return this.secondBorderOpacity;
    }

    public boolean isFaceEnabled() {
        return this.faceEnabled;
    }

    public boolean isBorderEnabled() {
        return this.borderEnabled;
    }

    public boolean isSecondBorderEnabled() {
        return this.secondBorderEnabled;
    }

    /**
     * Returns false when no shadow object is set, so a null passed to setShadow is tolerated here.
     */
    public boolean isShadowFill() {
        return (null != this.shadow) ? this.shadow.fill : false;
    }

    public boolean isBackdropEnabled() {
        return this.backdropEnabled;
    }

    public float getBackdropOffsetX() {
        return this.backdropOffsetX;
    }

    public float getBackdropOffsetY() {
        return this.backdropOffsetY;
    }

    public int getBackdropType() {
        return this.backdropType;
    }

    public TitleColor getBackdropColor() {
        return this.backdropColor;
    }

    public float getBackdropOpacity() {
        return this.backdropOpacity;
    }

    public float getBackdropScaleX() {
        return this.backdropScaleX;
    }

    public float getBackdropScaleY() {
        return this.backdropScaleY;
    }

    /**
     * Hides or shows the face without touching its color or opacity.
     */
    public void setFaceEnabled(boolean enable) {
        logVerbose("setFaceEnabled(%b)", enable);
        this.dirty = true;

        this.faceEnabled = enable;
    }

    // It will set a solid color
    public void setFaceColor(int solidColor) {
        // The new solid color takes the current faceOpacity, so setting the opacity before or
        // after the color gives the same result.
        logVerbose("setFaceColor(color: 0x%X)", solidColor);
        this.dirty = true;

        this.faceColor = new TitleColor(solidColor, faceOpacity);
    }

    // It will set a gradient color
    public void setFaceGradient(int startColor, int endColor, int gradDirection, float gradTransition) {
        // Always builds a two-color gradient, with stops centred on 0.5 and spread by
        // gradTransition, using the current faceOpacity.
        logVerbose("setFaceColor(color1: 0x%X, color2: 0x%X, direction %d, transition %f)", startColor, endColor, gradDirection, gradTransition);
        this.dirty = true;

        this.faceColor = new TitleColor(startColor, endColor, 2, gradDirection, faceOpacity, gradTransition);
    }

    /**
     * Writes the opacity to the field and to the current color object; a color built later reads
     * the field.
     */
    public void setFaceOpacity(float opacity) {
        logVerbose("setFaceOpacity(%f)", opacity);
        this.dirty = true;

        this.faceOpacity = opacity;
        if (this.faceColor != null) {
            this.faceColor.opacity = opacity;
        }
    }

    public void setBorderEnabled(boolean enable) {
        logVerbose("setBorderEnabled(%b)", enable);
        this.dirty = true;

        this.borderEnabled = enable;
    }

    // It will set a solid color
    public void setBorderAttrs(float borderWidth, int solidColor) {
        // This does not enable the border; borderEnabled is changed only by setBorderEnabled and
        // updateBorder.
        logVerbose("setBorderAttrs(borderWidth: %f, color: 0x%X)", borderWidth, solidColor);
        this.dirty = true;

        // Replaces the color with a solid one at the current borderOpacity, dropping any gradient.
        this.borderWidth = borderWidth;
        this.borderColor = new TitleColor(solidColor, borderOpacity);
    }

    // It will set a gradient color
    public void setBorderGradient(float borderWidth, int startColor, int endColor, int gradDirection, float gradTransition) {
        // Like setBorderAttrs this leaves borderEnabled unchanged; the gradient stops follow the
        // transition rule of the six-argument TitleColor constructor.
        logVerbose("setBorderAttrs(borderWidth: %f, color1: 0x%X, color2: 0x%X, gradDirection: %d, gradTransition %f)",
                borderWidth, startColor, endColor, gradDirection, gradTransition);
        this.dirty = true;

        this.borderWidth = borderWidth;
        this.borderColor = new TitleColor(startColor, endColor, 2, gradDirection, borderOpacity, gradTransition);
    }

    public void setBorderOpacity(float opacity) {
        logVerbose("setBorderOpacity(%f)", opacity);
        this.dirty = true;

        // Updates both the stored opacity and the live color object, as setFaceOpacity does.
        this.borderOpacity = opacity;
        if (this.borderColor != null) {
            this.borderColor.opacity = opacity;
        }
    }

    public void setSecondBorderEnabled(boolean enable) {
        logVerbose("setSecondBorderEnabled(%b)", enable);
        this.dirty = true;

        this.secondBorderEnabled = enable;
    }

    /**
     * Sets width and a solid color only; secondBorderEnabled still needs setSecondBorderEnabled or
     * updateSecondBorder.
     */
    public void setSecondBorderAttrs(float borderWidth, int solidColor) {
        logVerbose("setSecondBorderAttrs(borderWidth: %f, color: 0x%X)", borderWidth, solidColor);
        this.dirty = true;

        this.secondBorderWidth = borderWidth;
        this.secondBorderColor = new TitleColor(solidColor, secondBorderOpacity);
    }

    public void setSecondBorderOpacity(float opacity) {
        logVerbose("setSecondBorderOpacity(%f)", opacity);
        this.dirty = true;

        this.secondBorderOpacity = opacity;
        if (this.secondBorderColor != null) {
            this.secondBorderColor.opacity = opacity;
        }
    }

    /**
     * Shadow changes raise effectsDirty instead of dirty, so a consumer that checks only isDirty
     * does not see them.
     */
    public void setShadowEnabled(boolean enable) {
        logVerbose("setShadowEnabled(%b)", enable);
        this.effectsDirty = true;

        this.shadowEnabled = enable;
    }

    /**
     * Builds a shadow with style 1 and passes it through setShadow, so it raises effectsDirty but
     * does not enable the shadow.
     */
    public void setShadowAttrs(int color, float distance, int direction, int blurRadius, boolean fill) {
        setShadow(new TitleShadow(color, distance, direction, blurRadius, fill, 1));
    }

    /**
     * Replaces the whole shadow object; null is accepted and isShadowFill then returns false.
     */
    public void setShadow(TitleShadow shadow) {
        this.effectsDirty = true;
        this.shadow = shadow;
    }

    /**
     * Opacity is kept in this object, not in TitleShadow, so replacing the shadow keeps it.
     */
    public void setShadowOpacity(float opacity) {
        logVerbose("setShadowOpacity(%f)", opacity);
        this.effectsDirty = true;

        this.shadowOpacity = opacity;
    }

    /**
     * Stores the value unchecked; updateTitle reads the same field from the effect's textAlignment
     * parameter.
     */
    public void setTextAlignment(int textAlign) {
        logVerbose("setTextAlignment(textAlign: %d)", textAlign);
        this.dirty = true;

        this.textAlignment = textAlign;
    }

    /**
     * Sets all six metrics in one call and raises dirty once.
     */
    public void setFontMetrics(float ascent, float descent, float top, float bottom, float lineSpace, float textSpace) {
        logVerbose("setFontMetrics(ascent %f, descent %f, top %f, bottom %f, lineSpace %f, textSpace %f)", ascent, descent, top, bottom, lineSpace, textSpace);
        this.dirty = true;

        this.ascent = ascent;
        this.descent = descent;
        this.top = top;
        this.bottom = bottom;

        this.lineSpace = lineSpace;
        this.textSpace = textSpace;
    }

    public TitleMotion getMotion() {
        return this.motion;
    }

    /**
     * Validates the pair before logging or storing, so on rejection the previous motion stays.
     */
    public void setMotion(String startingPath, float startingDuration, String endingPath, float endingDuration) {
        // Example: 0.7 and 0.4 add up to 1.1 and throw IllegalArgumentException, while 0.5 and 0.5
        // are accepted; negative durations are not checked.
        if (startingDuration + endingDuration > 1.0f) {
            throw new IllegalArgumentException();
        }

        logVerbose("setMotion(Start \"%s\" (%f), End \"%s\" (%f))", startingPath, startingDuration, endingPath, endingDuration);
        // Replaces the motion object and raises no dirty flag.
        this.motion = new TitleMotion(startingPath, startingDuration, endingPath, endingDuration);
    }

    public String getEffectName() {
        return this.effectName;
    }

    // set effect
    public void setEffectName(String effectName) {
        // Null always drops the cached effect; a different name, compared without case, drops it
        // too, while the same name in another case keeps it, e.g. "textneon" after "TextNeon".
        if (null == effectName) {
            this.titleEffect = null;
        } else {
            if (null != this.effectName && !this.effectName.equalsIgnoreCase(effectName))
                this.titleEffect = null;
        }
        this.effectName = effectName;
    }

    // get effect
    public Effect getTitleEffect() {
        // Looks the effect up only when none is cached and a name is set; the name is matched
        // without case, but the lookup uses the fixed spelling, so "textfire" loads "TextFire".
        if (null == this.titleEffect && null != this.effectName) {
            if (this.effectName.equalsIgnoreCase("TextRibbon")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextRibbon");
            } else if (this.effectName.equalsIgnoreCase("TextRibbon2")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextRibbon2");
            } else if (this.effectName.equalsIgnoreCase("TextRainbow")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextRainbow");
            } else if (this.effectName.equalsIgnoreCase("TextNeon")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextNeon");
            } else if (this.effectName.equalsIgnoreCase("TextNeon2")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextNeon2");
            } else if (this.effectName.equalsIgnoreCase("TextSpark")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextSpark");
            } else if (this.effectName.equalsIgnoreCase("TextFire")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextFire");
            } else if (this.effectName.equalsIgnoreCase("TextRollTriangle")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextRollTriangle");
            } else if (this.effectName.equalsIgnoreCase("TextHandDrawn")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextHandDrawn");
            } else if (this.effectName.equalsIgnoreCase("TextHandDrawn2")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextHandDrawn2");
            } else if (this.effectName.equalsIgnoreCase("TextHandDrawn3")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextHandDrawn3");
            } else if (this.effectName.equalsIgnoreCase("TextLightning")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextLightning");
            } else if (this.effectName.equalsIgnoreCase("TextColorfulNeon")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextColorfulNeon");
            } else if (this.effectName.equalsIgnoreCase("TextRunningDot")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextRunningDot");
            } else if (this.effectName.equalsIgnoreCase("TextBlinkingLight")) {
                this.titleEffect = EffectManager.getEffect("private_", "TextBlinkingLight");
            }
        }

        // A name outside the fifteen known ones leaves the cache null, so it is returned as null
        // and the name is checked again on every call.
        return this.titleEffect;
    }

    /**
     * Stores the reference only; no dirty flag is raised.
     */
    public void setTemplate(MediaTitle title) {
        this.template = title;
    }

    /**
     * Casts whatever the params effect holds under this name, so a parameter of another type there
     * would throw ClassCastException; a missing one is created at the 0.5 centre and added.
     */
    public final FloatParam getPositionXParam() {
        FloatParam param = (FloatParam) this.params.getParameter("positionX");
        if (null == param) {
            param = new FloatParam();
            param.setName("positionX");
            param.setValue(0.5f);
            this.params.addParameter(param);
        }
        return param;
    }

    public final FloatParam getPositionYParam() {
        FloatParam param = (FloatParam) this.params.getParameter("positionY");
        if (null == param) {
            param = new FloatParam();
            param.setName("positionY");
            param.setValue(0.5f);
            this.params.addParameter(param);
        }
        return param;
    }

    /**
     * A missing rotation parameter is created at 0.
     */
    public final FloatParam getRotationParam() {
        FloatParam param = (FloatParam) this.params.getParameter("rotateAngle");
        if (null == param) {
            param = new FloatParam();
            param.setName("rotateAngle");
            param.setValue(0.0f);
            this.params.addParameter(param);
        }
        return param;
    }

    /**
     * A missing opacity parameter is created fully opaque at 1.0.
     */
    public final FloatParam getOpacityParam() {
        FloatParam param = (FloatParam) this.params.getParameter("opacity");
        if (null == param) {
            param = new FloatParam();
            param.setName("opacity");
            param.setValue(1.0f);
            this.params.addParameter(param);
        }
        return param;
    }

    /**
     * Width and height start at 0 when missing, the same values updatePosition writes.
     */
    public final FloatParam getWidthParam() {
        FloatParam param = (FloatParam) this.params.getParameter("width");
        if (null == param) {
            param = new FloatParam();
            param.setName("width");
            param.setValue(0.0f);
            this.params.addParameter(param);
        }
        return param;
    }

    public final FloatParam getHeightParam() {
        FloatParam param = (FloatParam) this.params.getParameter("height");
        if (null == param) {
            param = new FloatParam();
            param.setName("height");
            param.setValue(0.0f);
            this.params.addParameter(param);
        }
        return param;
    }

    /**
     * Adds the instance hash to the class name so log lines from several titles can be told apart.
     */
    public String getTag() {
        return TAG + " [" + this.hashCode() + "]";
    }

    /**
     * Formats with Locale.US so numbers in error logs do not depend on the device language.
     */
    public void logError(String format, Object... args) {
        Log.e(getTag(), String.format(Locale.US, format, args));
    }

    /**
     * logInfo and logVerbose have empty bodies, so their calls write nothing, though their
     * arguments are still evaluated before the call.
     */
    public void logInfo(String format, Object... args) {
    }

    public void logVerbose(String format, Object... args) {
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // update title data from effect parameters.
    //--------------------------------------------------------------------------------------------------------------------------------------------------

    public final void updateTitle(Effect effect) {
        // title
        ParamSelection titleParam = null;
        // alignment
        IntParam textAlignParam = null;

        // With a null effect both lookups are skipped and the current title and alignment stay.
        if (effect != null) {
            titleParam = (ParamSelection) effect.getParameter("title");
            textAlignParam = (IntParam) effect.getParameter("textAlignment");
        }

        // The title is replaced only when the effect has the parameter; otherwise the existing
        // text, empty for a new object, stays.
        if (null != titleParam) {
            this.title = titleParam.getSelectedOption();
            logInfo("updateTitle(), title \"%s\"", this.title);
        }

        if (null != textAlignParam) {
            this.textAlignment = textAlignParam.getValue();
            logInfo("updateTitle(), textAlignment %d", this.textAlignment);
        }
    }

    /**
     * Rebuilds the position group in params from the effect. X and Y default to the centre, the
     * effect's int rotation becomes a float parameter with its keyframes, and width, height and
     * opacity are set to fixed starting values. Alignments change only when present.
     */
    public final void updatePosition(Effect effect) {
        // positionX
        FloatParam positionXParam = null;
        // positionY
        FloatParam positionYParam = null;
        // rotation
        IntParam rotationParam = null;
        // horizontal alignment
        IntParam hAlignParam = null;
        // vertical alignment
        IntParam vAlignParam = null;

        if (effect != null) {
            positionXParam = (FloatParam) effect.getParameter("positionX");
            positionYParam = (FloatParam) effect.getParameter("positionY");
            rotationParam = (IntParam) effect.getParameter("rotateAngle");
            hAlignParam = (IntParam) effect.getParameter("horizontalAlign");
            vAlignParam = (IntParam) effect.getParameter("verticalAlign");
        }

        // A missing parameter becomes a new one centred at 0.5, the same default as
        // getPositionXParam.
        if (null == positionXParam) {
            positionXParam = new FloatParam();
            positionXParam.setName("positionX");
            positionXParam.setValue(0.5f);
        } else {
            // The effect's parameter is not added itself: a new FloatParam is built from it, and
            // that one goes into params.
            positionXParam = new FloatParam(positionXParam);
        }

        if (null == positionYParam) {
            positionYParam = new FloatParam();
            positionYParam.setName("positionY");
            positionYParam.setValue(0.5f);
        } else {
            positionYParam = new FloatParam(positionYParam);
        }

        // Added under the same names that the get*Param lookups use, so later reads find these
        // parameters.
        this.params.addParameter(positionXParam);
        this.params.addParameter(positionYParam);

        {
            logInfo("updatePosition(), X %f, Y %f", positionXParam.getValue(), positionYParam.getValue());
        }

        {
            // The angle parameter is always a new FloatParam, since the effect stores rotation as
            // IntParam; the static value and every keyframe are copied over.
            FloatParam angleParam = new FloatParam();
            angleParam.setName("rotateAngle");
            if (null != rotationParam) {
                angleParam.setValue(rotationParam.getValue());

                // Keyframe times and values are copied pair by pair in index order; with no
                // keyframes only the static value is carried.
                int keyFrameCount = rotationParam.getKeyFrameCount();
                for (int i = 0; i < keyFrameCount; ++i) {
                    angleParam.addKeyFrame(rotationParam.getKeyFrameTime(i), rotationParam.getKeyFrameValue(i));
                }
            } else {
                angleParam.setValue(0.0f);
            }
            this.params.addParameter(angleParam);
            logInfo("updatePosition(), Rotation %f", angleParam.getValue());
        }

        {
            // Width and height are always written as 0 here, whatever they held before, so a
            // second call resets sizes set through setPos.
            FloatParam param;
            param = new FloatParam();
            param.setName("width");
            param.setValue(0.0f);
            this.params.addParameter(param);

            param = new FloatParam();
            param.setName("height");
            param.setValue(0.0f);
            this.params.addParameter(param);
        }


        // Alignment is read through toHAlign and toVAlign, so out-of-range effect values become 0;
        // absent parameters keep the previous value, 2 for a new object.
        if (null != hAlignParam) {
            this.hAlign = toHAlign(hAlignParam.getValue());
            logInfo("updatePosition(), HAlign %d", this.hAlign);
        }

        if (null != vAlignParam) {
            this.vAlign = toVAlign(vAlignParam.getValue());
            logInfo("updatePosition(), VAlign %d", this.vAlign);
        }

        {
            // Title opacity is always reset to 1.0, since the effect has no parameter for it here.
            FloatParam param;
            param = new FloatParam();
            param.setName("opacity");
            param.setValue(1.0f);
            this.params.addParameter(param);
        }
    }

    /**
     * Reads size, style and font name from the effect. The size is normalized, and the typeface is
     * rebuilt when a font is named or set to the default when it is not.
     */
    public final void updateFont(Effect effect) {
        // font size
        IntParam fontSizeParam = null;
        // font
        ParamSelection fontParam = null;

        IntParam fontStyleParam = null;
        if (effect != null) {
            fontSizeParam = (IntParam) effect.getParameter("fontSize");
            fontParam = (ParamSelection) effect.getParameter("font");

            fontStyleParam = (IntParam) effect.getParameter("fontStyle");
        }

        if (null != fontSizeParam) {
            // Example: an effect size of 64 becomes 0.036; unlike setFontAttrs there is no font
            // mapping and no cap at 1.0.
            this.fontSize = normalizeFontSize(fontSizeParam.getValue());
            logInfo("updateFontAttrs(), font size %d (normalized as %f)", fontSizeParam.getValue(), this.fontSize);
        }

        // The style value is stored unchecked, so a value other than the four Typeface styles goes
        // straight to createTypeface.
        if (null != fontStyleParam) {
            this.fontStyle = fontStyleParam.getValue();
            logInfo("updateFontAttrs(), font style %d", fontStyleParam.getValue());
        }

        if (null != fontParam) {
            this.fontName = fontParam.getSelectedOption();
            // The typeface is built after fontStyle is read from the effect, so it has that style.
            this.typeface = createTypeface();
            logInfo("updateFontAttrs(), font \"%s\", typeface %s", this.fontName, this.typeface);
        } else {
            // Without a font parameter the typeface becomes the default while fontName keeps its
            // old value; a later getTypeface returns this cached default instead of building from
            // fontName.
            this.typeface = Typeface.DEFAULT;
            logInfo("updateFontAttrs(), font DEFAULT");
        }

    }

    /**
     * The face is enabled when the effect has no faceEnabled parameter. Opacity is read before the
     * color is built, so the new TitleColor carries it. The color is replaced only when both color
     * options and faceColorNum exist, and on the path without direction and transition only when
     * faceGradType exists too. Color.parseColor throws IllegalArgumentException for a color
     * string it cannot parse.
     */
    public final void updateFace(Effect effect) {
        // enabled or not
        BoolParam enabledParam = null;

        // color1, color2
        ParamSelection color1Param = null;
        ParamSelection color2Param = null;

        // number of colors
        IntParam colorNumParam = null;

        // color gradient direction/type
        IntParam gradDirectionParam = null;
        IntParam gradTypeParam = null;

        // gradient transition
        FloatParam gradTransitionParam = null;

        // opacity
        FloatParam opacityParam = null;

        // With a null effect every lookup is skipped, so the face is enabled and its color and
        // opacity stay as they were.
        if (effect != null) {
            enabledParam = (BoolParam) effect.getParameter("faceEnabled");

            color1Param = (ParamSelection) effect.getParameter("faceColor1");
            color2Param = (ParamSelection) effect.getParameter("faceColor2");

            colorNumParam = (IntParam) effect.getParameter("faceColorNum");

            gradTypeParam = (IntParam) effect.getParameter("faceGradType");

            gradDirectionParam = (IntParam) effect.getParameter("faceGradDirection");
            gradTransitionParam = (FloatParam) effect.getParameter("faceGradTransition");

            opacityParam = (FloatParam) effect.getParameter("faceOpacity");
        }

        if (null != enabledParam) {
            this.faceEnabled = enabledParam.getValue();
        } else {
            this.faceEnabled = true;
        }

        if (null != opacityParam) {
            logInfo("updateFaceAttrs(), opacity %f", opacityParam.getValue());
            this.faceOpacity = opacityParam.getValue();
        }

        if (null != color1Param && null != color2Param && null != colorNumParam) {
            String color1Option = color1Param.getSelectedOption();
            String color2Option = color2Param.getSelectedOption();

            // When a gradient direction and transition are present, the transition form with stops
            // centred on 0.5 is used. Otherwise the old gradient-type form is used, which has
            // fixed stops at 0 and 1; without a gradient type the color is kept.
            if (null != gradDirectionParam && null != gradTransitionParam) {
                // Example: colors with num 2, direction 90 and transition 0.2 give stops 0.4 and
                // 0.6; num 1 gives a solid color1.
                this.faceColor = new TitleColor(
                        Color.parseColor(color1Option),
                        Color.parseColor(color2Option),
                        colorNumParam.getValue(),
                        gradDirectionParam.getValue(),
                        faceOpacity,
                        gradTransitionParam.getValue());

                // The colors are parsed again for the log arguments, since the arguments are
                // evaluated even though logInfo writes nothing.
                logInfo("updateFaceAttrs(), Color1 0x%X (%s), Color2 0x%X (%s), num %d, GradDirection %d, GradTransition %f",
                        Color.parseColor(color1Option), color1Option,
                        Color.parseColor(color2Option), color2Option,
                        colorNumParam.getValue(), gradDirectionParam.getValue(), gradTransitionParam.getValue());
            } else if (null != gradTypeParam) {
                // The type-based form: direction from toGradDirection and stops fixed at 0 and 1,
                // e.g. type 3 gives a 0 degree gradient.
                this.faceColor = new TitleColor(
                        Color.parseColor(color1Option),
                        Color.parseColor(color2Option),
                        colorNumParam.getValue(),
                        gradTypeParam.getValue(),
                        faceOpacity);

                logInfo("updateFaceAttrs(), Color1 0x%X (%s), Color2 0x%X (%s), num %d, GradType %d",
                        Color.parseColor(color1Option), color1Option,
                        Color.parseColor(color2Option), color2Option,
                        colorNumParam.getValue(), gradTypeParam.getValue());
            }
        }
    }

    /**
     * The effect gives borderWidth in the same integer units as fontSize, and it is stored as a
     * ratio of the two. Whether the border is enabled is decided only by the resulting width, not
     * by any effect flag. When the effect supplies both colors and a color count, the colors are
     * rebuilt on the path without direction and transition only if borderGradType is also
     * present, because its value is read there.
     */
    public final void updateBorder(Effect effect) {
        IntParam fontSizeParam = null;

        // borderWidth, color1, color2, number of colors
        IntParam borderWidthParam = null;
        ParamSelection color1Param = null;
        ParamSelection color2Param = null;
        IntParam colorNumParam = null;

        // gradDirection/gradType
        IntParam gradDirectionParam = null;
        IntParam gradTypeParam = null;

        // gradient transition
        FloatParam gradTransitionParam = null;

        // opacity
        FloatParam opacityParam = null;

        // Reads the effect's fontSize again here instead of using this.fontSize, which holds the
        // normalized value.
        if (effect != null) {
            fontSizeParam = (IntParam) effect.getParameter("fontSize");

            borderWidthParam = (IntParam) effect.getParameter("borderWidth");

            color1Param = (ParamSelection) effect.getParameter("borderColor1");
            color2Param = (ParamSelection) effect.getParameter("borderColor2");

            colorNumParam = (IntParam) effect.getParameter("borderColorNum");

            gradTypeParam = (IntParam) effect.getParameter("borderGradType");

            gradDirectionParam = (IntParam) effect.getParameter("borderGradDirection");
            gradTransitionParam = (FloatParam) effect.getParameter("borderGradTransition");

            opacityParam = (FloatParam) effect.getParameter("borderOpacity");
        }

        if (null != borderWidthParam) {
            // The width counts only when the font size is positive and larger than the width:
            // borderWidth 4 with fontSize 64 gives 0.0625, while 64 with 64, any width with
            // fontSize 0, or a missing fontSize gives 0.
            if (null != fontSizeParam && 0 < fontSizeParam.getValue() && fontSizeParam.getValue() > borderWidthParam.getValue()) {
                this.borderWidth = (float) borderWidthParam.getValue() / (float) fontSizeParam.getValue();
                logInfo("updateBorderAttrs(), borderWidth %d (adjusted as %f)", borderWidthParam.getValue(), this.borderWidth);
            } else {
                logInfo("updateBorderAttrs(), invalid borderWidth %d (fontSize %d)", borderWidthParam.getValue(),
                        null != fontSizeParam ? fontSizeParam.getValue() : 0);

                this.borderWidth = 0.0f;
            }
        } else {
            logInfo("updateBorderAttrs(), no borderWidth");

            this.borderWidth = 0.0f;
        }

        // A negative effect width, e.g. -2 at font size 64, gives -0.03125, which is not above 0
        // and leaves the border disabled.
        if (this.borderWidth > 0.0f) {
            this.borderEnabled = true;
        } else {
            this.borderEnabled = false;
        }

        // Opacity is read before the colors so that a rebuilt color carries the new value.
        if (null != opacityParam) {
            logInfo("updateBorderAttrs(), opacity %f", opacityParam.getValue());
            this.borderOpacity = opacityParam.getValue();
        }

        if (null != color1Param && null != color2Param && null != colorNumParam) {
            // Direction and transition take priority over the gradient type when both are present.
            if (null != gradDirectionParam && null != gradTransitionParam) {
                this.borderColor = new TitleColor(
                        Color.parseColor(color1Param.getSelectedOption()),
                        Color.parseColor(color2Param.getSelectedOption()),
                        colorNumParam.getValue(),
                        gradDirectionParam.getValue(),
                        borderOpacity,
                        gradTransitionParam.getValue());

                logInfo("updateBorderAttrs(), Color1 0x%X, Color2 0x%X, num %d, GradDirection %d, GradTransition %f",
                        Color.parseColor(color1Param.getSelectedOption()),
                        Color.parseColor(color2Param.getSelectedOption()),
                        colorNumParam.getValue(), gradDirectionParam.getValue(), gradTransitionParam.getValue());
            } else if (null != gradTypeParam) {
                this.borderColor = new TitleColor(
                        Color.parseColor(color1Param.getSelectedOption()),
                        Color.parseColor(color2Param.getSelectedOption()),
                        colorNumParam.getValue(),
                        gradTypeParam.getValue(),
                        borderOpacity);

                logInfo("updateBorderAttrs(), Color1 0x%X, Color2 0x%X, num %d, GradType %d",
                        Color.parseColor(color1Param.getSelectedOption()),
                        Color.parseColor(color2Param.getSelectedOption()),
                        colorNumParam.getValue(), gradTypeParam.getValue());
            }
        }

    }

    /**
     * Works like updateBorder with the secondBorder parameter names, using the same width ratio
     * and width-based enabling. Its colors are rebuilt only when secondBorderGradType exists as
     * well, on both paths.
     */
    public final void updateSecondBorder(Effect effect) {
        IntParam fontSizeParam = null;

        IntParam borderWidthParam = null;
        ParamSelection color1Param = null;
        ParamSelection color2Param = null;
        IntParam colorNumParam = null;

        IntParam gradTypeParam = null;

        IntParam gradDirectionParam = null;
        FloatParam gradTransitionParam = null;

        FloatParam opacityParam = null;

        if (effect != null) {
            fontSizeParam = (IntParam) effect.getParameter("fontSize");

            borderWidthParam = (IntParam) effect.getParameter("secondBorderWidth");

            color1Param = (ParamSelection) effect.getParameter("secondBorderColor1");
            color2Param = (ParamSelection) effect.getParameter("secondBorderColor2");

            colorNumParam = (IntParam) effect.getParameter("secondBorderColorNum");

            gradTypeParam = (IntParam) effect.getParameter("secondBorderGradType");

            gradDirectionParam = (IntParam) effect.getParameter("secondBorderGradDirection");
            gradTransitionParam = (FloatParam) effect.getParameter("secondBorderGradTransition");

            opacityParam = (FloatParam) effect.getParameter("secondBorderOpacity");
        }

        if (null != borderWidthParam) {
            // Example: secondBorderWidth 8 with fontSize 64 gives 0.125; a width equal to or above
            // the font size gives 0.
            if (null != fontSizeParam && 0 < fontSizeParam.getValue() && fontSizeParam.getValue() > borderWidthParam.getValue()) {
                this.secondBorderWidth = (float) borderWidthParam.getValue() / (float) fontSizeParam.getValue();
                logInfo("updateSecondBorderAttrs(), borderWidth %d (adjusted as %f)", borderWidthParam.getValue(), this.borderWidth);
            } else {
                logInfo("updateSecondBorderAttrs(), invalid borderWidth %d (fontSize %d)", borderWidthParam.getValue(),
                        null != fontSizeParam ? fontSizeParam.getValue() : 0);
                this.secondBorderWidth = 0.0f;
            }
        } else {
            logInfo("updateSecondBorderAttrs(), no borderWidth");
            this.secondBorderWidth = 0.0f;
        }

        // The second border is enabled only by a positive width, independent of the first border.
        if (this.secondBorderWidth > 0.0f) {
            this.secondBorderEnabled = true;
        } else {
            this.secondBorderEnabled = false;
        }

        if (null != opacityParam) {
            logInfo("updateSecondBorderAttrs(), opacity %f", opacityParam.getValue());
            this.secondBorderOpacity = opacityParam.getValue();
        }

        // All four parameters, gradient type included, are needed even for the transition path, so
        // a second border with direction and transition but no type keeps its previous color.
        if (null != color1Param && null != color2Param && null != colorNumParam && null != gradTypeParam) {
            if (null != gradDirectionParam && null != gradTransitionParam) {
                this.secondBorderColor = new TitleColor(
                        Color.parseColor(color1Param.getSelectedOption()),
                        Color.parseColor(color2Param.getSelectedOption()),
                        colorNumParam.getValue(),
                        gradDirectionParam.getValue(),
                        secondBorderOpacity,
                        gradTransitionParam.getValue());

                logInfo("updateSecondBorderAttrs(), Color1 0x%X, Color2 0x%X, num %d, GradDirection %d, GradTransition %f",
                        Color.parseColor(color1Param.getSelectedOption()),
                        Color.parseColor(color2Param.getSelectedOption()),
                        colorNumParam.getValue(), gradDirectionParam.getValue(), gradTransitionParam.getValue());
            } else {
                // Reached when direction or transition is missing; uses the type-based stops at 0
                // and 1.
                this.secondBorderColor = new TitleColor(
                        Color.parseColor(color1Param.getSelectedOption()),
                        Color.parseColor(color2Param.getSelectedOption()),
                        colorNumParam.getValue(),
                        gradTypeParam.getValue(),
                        secondBorderOpacity);

                logInfo("updateSecondBorderAttrs(), Color1 0x%X, Color2 0x%X, num %d, GradType %d",
                        Color.parseColor(color1Param.getSelectedOption()),
                        Color.parseColor(color2Param.getSelectedOption()),
                        colorNumParam.getValue(), gradTypeParam.getValue());
            }
        }
    }

    /**
     * A shadow color in the effect alone decides whether the shadow is on; distance, blur and fill
     * fall back to 12, 2 and false, and opacity is read independently of the color.
     */
    public final void updateShadow(Effect effect) {
        ParamSelection shadowColorParam = null;
        IntParam shadowBlurRadiusParam = null;
        FloatParam shadowDistanceParam = null;
        BoolParam shadowFillParam = null;
        FloatParam shadowOpacityParam = null;

        if (effect != null) {
            shadowColorParam = (ParamSelection) effect.getParameter("shadowColor");
            shadowBlurRadiusParam = (IntParam) effect.getParameter("shadowBlurRadius");
            shadowDistanceParam = (FloatParam) effect.getParameter("shadowDistance");
            shadowFillParam = (BoolParam) effect.getParameter("shadowFill");
            shadowOpacityParam = (FloatParam) effect.getParameter("shadowOpacity");
        }

        if (null != shadowOpacityParam) {
            logInfo("updateShadowAttrs(), opacity %f", shadowOpacityParam.getValue());
            this.shadowOpacity = shadowOpacityParam.getValue();
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, before
        // the shadow is replaced or enabled.
        if (null != shadowColorParam) {
            int color = Color.parseColor(shadowColorParam.getSelectedOption());
            float distance = null != shadowDistanceParam ? shadowDistanceParam.getValue() : 12.0f;
            int blurRadius = null != shadowBlurRadiusParam ? shadowBlurRadiusParam.getValue() : 2;
            boolean fill = null != shadowFillParam ? shadowFillParam.getValue() : false;
            logInfo("updateShadowAttrs(), color 0x%08X, distance %f, blurRadius %d, fill %b", color, distance, blurRadius, fill);

            // The direction is fixed at 45 because the effect supplies none, and the five-argument
            // constructor gives style 1.
            this.shadow = new TitleShadow(color, distance, 45, blurRadius, fill);
            this.shadowEnabled = true;
        } else {
            logInfo("updateShadowAttrs(), no shadowColor");
            // Without a color the shadow is only disabled; the previous TitleShadow object stays
            // for a later setShadowEnabled(true).
            this.shadowEnabled = false;
        }

    }

    /**
     * The backdrop is enabled exactly when the effect has a backdropColor1 parameter; the other
     * values are then read with fixed fallbacks, and backdropOffsetX is not read.
     */
    public final void updateBackdrop(Effect effect) {
        IntParam backdropTypeParam = null;
        ParamSelection backdropColorParam = null;
        FloatParam backdropOpacityParam = null;
        FloatParam backdropOffsetYParam = null;
        FloatParam backdropScaleXParam = null;
        FloatParam backdropScaleYParam = null;

        if (effect != null) {
            backdropTypeParam = (IntParam) effect.getParameter("backdropType");
            backdropColorParam = (ParamSelection) effect.getParameter("backdropColor1");
            backdropOpacityParam = (FloatParam) effect.getParameter("backdropOpacity");
            backdropOffsetYParam = (FloatParam) effect.getParameter("backdropOffsetY");
            backdropScaleXParam = (FloatParam) effect.getParameter("backdropScaleX");
            backdropScaleYParam = (FloatParam) effect.getParameter("backdropScaleY");
        }

        if (null != backdropColorParam) {
            // Fallbacks: type 3, opacity 1.0, offset 0, and scales 0 on both axes, so a missing
            // scale ends up at 0 here instead of the constructor's 1.0.
            int type = null != backdropTypeParam ? backdropTypeParam.getValue() : 3;
            int color = Color.parseColor(backdropColorParam.getSelectedOption());
            float opacity = null != backdropOpacityParam ? backdropOpacityParam.getValue() : 1.0f;
            float offsetY = null != backdropOffsetYParam ? backdropOffsetYParam.getValue() : 0;
            float scaleX = null != backdropScaleXParam ? backdropScaleXParam.getValue() : 0;
            float scaleY = null != backdropScaleYParam ? backdropScaleYParam.getValue() : 0;
            logInfo("updateBackdropAttrs(), type %d, color 0x%08X, opacity %f, offsetY %f, scale (%f, %f)", type, color, opacity, offsetY, scaleX, scaleY);

            this.backdropType = type;
            this.backdropOpacity = opacity;
            // The backdrop is always solid here, and its opacity is stored both in the field and
            // in the color.
            this.backdropColor = new TitleColor(color, opacity);

            this.backdropOffsetY = offsetY;
            this.backdropScaleX = scaleX;
            this.backdropScaleY = scaleY;

            this.backdropEnabled = true;
        } else {
            logInfo("updateBackdropAttrs(), no backdropColor");
            // Only the flag is cleared; the previous type, color and geometry stay in place.
            this.backdropEnabled = false;
        }

    }

    /**
     * The ending path is considered only when a starting path is present. Without any motion
     * parameters, both sides fall back to PATH_NOEFFECT at 0.3333, and their sum of 0.6666 passes
     * the check in setMotion.
     */
    public final void updateMotion(Effect effect) {
        ParamSelection startEffectNameParam = null;
        FloatParam startEffectDurationParam = null;
        ParamSelection endEffectNameParam = null;
        FloatParam endEffectDurationParam = null;

        if (effect != null) {
            startEffectNameParam = (ParamSelection) effect.getParameter("startingPathName");
            startEffectDurationParam = (FloatParam) effect.getParameter("startingPathPercentage");
            endEffectNameParam = (ParamSelection) effect.getParameter("endingPathName");
            endEffectDurationParam = (FloatParam) effect.getParameter("endingPathPercentage");
        }

        if (null != startEffectNameParam && null != startEffectDurationParam) {
            if (null != endEffectNameParam && null != endEffectDurationParam) {
                logInfo("updateMotion(), start effect \"%s\", duration %f, end effect \"%s\", duration %f", startEffectNameParam.getSelectedOption(), startEffectDurationParam.getValue(), endEffectNameParam.getSelectedOption(), endEffectDurationParam.getValue());

                // Both durations go straight to setMotion, so a pair above 1.0, e.g. 0.6 and 0.5,
                // throws IllegalArgumentException out of this method.
                setMotion(startEffectNameParam.getSelectedOption(), startEffectDurationParam.getValue(), endEffectNameParam.getSelectedOption(), endEffectDurationParam.getValue());
            } else {
                logInfo("updateMotion(), start effect \"%s\", duration %f", startEffectNameParam.getSelectedOption(), startEffectDurationParam.getValue());

                // With no complete ending pair, the ending path is null and its share 0, so only
                // the starting duration has to be at most 1.0.
                setMotion(startEffectNameParam.getSelectedOption(), startEffectDurationParam.getValue(), null, 0.0f);
            }
        } else {
            logInfo("updateMotion(), no effect");
            setMotion("PATH_NOEFFECT", 0.3333f, "PATH_NOEFFECT", 0.3333f);
        }

    }

    /**
     * A missing titleEffectName parameter, or a null effect, clears both the name and the cached
     * effect through setEffectName(null).
     */
    public final void updateTitleEffect(Effect effect) {
        // effect name
        ParamSelection titleEffectNameParam = null;

        if (effect != null) {
            titleEffectNameParam = (ParamSelection) effect.getParameter("titleEffectName");
        }

        if (null != titleEffectNameParam) {
            logInfo("updateTitleEffect(), effect \"%s\"", titleEffectNameParam.getSelectedOption());

            // Passing the name through setEffectName keeps the cached effect when the same name,
            // in any case, is set again.
            setEffectName(titleEffectNameParam.getSelectedOption());
        } else {
            logInfo("updateTitleEffect(), no effect");
            setEffectName(null);
        }
    }

    /**
     * Null or empty names give the default typeface; "SANS_SERIF" and "SERIF" are matched exactly,
     * case included, so "serif" goes to TextLayoutHelper like any other name.
     */
    public final Typeface createTypeface() {
        if (null == this.fontName || this.fontName.isEmpty())
            return Typeface.DEFAULT;

        if ("SANS_SERIF".equals(this.fontName)) {
            return Typeface.SANS_SERIF;
        }

        if ("SERIF".equals(this.fontName)) {
            return Typeface.SERIF;
        }

        // create typeface from font name
        return TextLayoutHelper.getDefaultTypeface(this.fontName, this.fontStyle);
    }

    /** Whether the title is the one picked in the editor. */
    public boolean selected;

    /**
     * Sets the selection flag without raising any dirty flag.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
