/*
 * Holds the persisted styling of a title clip (text, font, face, border and shadow colours,
 * backdrop, motion paths, keyframes and title-effect parameters) as Gson-serialized fields, and
 * keeps them in step with a transient TitleData renderer. bindEffect builds a renderer from an
 * Effect and applyRenderer pulls its values into the fields. applyToRenderer, refreshRenderer and
 * the lazy getRenderer push the fields back into a renderer. syncTitleEffectParameters reads the
 * renderer's title-effect parameters into fields, and the applyWidth through applyColor2 methods
 * write them back by parameter name. Several methods read this.renderer directly rather than their
 * argument, so the renderer must be assigned before applyRenderer or applyToRenderer runs. The
 * style dialog reads the clip through TextStyleInfo methods that delegate to the ordinary getters.
 */
package app.timeline;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import com.en.creative.video.editing.widget.TextStyleDialogFragment;
import com.google.gson.annotations.SerializedName;

import app.effect2.BoolParam;
import app.effect2.ColorParam;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamSelection;
import app.title.TitleData;
import app.util.TitleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * Every non-transient field below is written to JSON under its SerializedName, so renaming a Java
 * field is harmless but changing a SerializedName breaks loading of saved projects.
 */
public class TextStyle extends Clip implements TextStyleDialogFragment.TextStyleInfo {

    /**
     * The source Effect of the title. setEffect, bindEffect and applyRenderer assign it, and the
     * position, alignment and border-width getters read their parameters from it through
     * ParameterHelper.
     */
    @SerializedName("glfx")
    private Effect effect;

    @SerializedName("text")
    private String text = "";

    @SerializedName("fontPath")
    private String fontPath;
    /**
     * Not persisted, so after loading it stays null until setTypeface or applyRenderer fills it;
     * applyToRenderer passes whatever it holds to the renderer.
     */
    public transient Typeface typeface;

    @SerializedName("fontMetric")
    private FontMetric fontMetric;

    @SerializedName("coordinates")
    private Coordinates coordinates;

    /**
     * 1 means a single colour in fontColor and 2 means a gradient from fontColor to fontColor2.
     * setFontColors sets 2; the constructor and the single-colour branch of applyRenderer set 1;
     * applyToRenderer tests for exactly 1 to choose between setFaceColor and setFaceGradient.
     */
    @SerializedName("fontColorNum")
    private int fontColorNum = 1;

    @SerializedName("fontColor")
    private int fontColor;

    @SerializedName("fontColor2")
    private int fontColor2;

    @SerializedName("borderColor")
    private int borderColor;

    @SerializedName("secondBorderColor")
    private int secondBorderColor;

    /**
     * applyToRenderer uses this direction and the transition below for both the face gradient and
     * the border gradient.
     */
    @SerializedName("fontGradientDirection")
    private int gradientDirection;

    @SerializedName("fontGradientTransition")
    private float gradientTransition;

    @SerializedName("fontStyle")
    private int fontStyle;

    @SerializedName("fontName")
    private String fontName;

    /**
     * Stored under "normFontSize" and reached through getNormFontSize and setNormFontSize;
     * applyToRenderer hands it to setFontAttrs with the font name and style.
     */
    @SerializedName("normFontSize")
    private float fontSize;

    /**
     * Expected in the range 0 to 2: toAlignmentFlags maps 1 to right, 2 to centre and anything
     * else to left, and toString indexes a three-entry array with it.
     */
    @SerializedName("textAlignment")
    private int textAlignment;

    @SerializedName("borderWidth")
    private float borderWidth;

    @SerializedName("shadowColor")
    private int shadowColor;

    @SerializedName("shadowDistance")
    private float shadowDistance;

    @SerializedName("shadowBlurRadius")
    private int shadowBlurRadius;

    @SerializedName("opacity")
    private float opacity;

    @SerializedName("faceEnabled")
    private boolean faceEnabled;

    @SerializedName("borderEnabled")
    private boolean borderEnabled;

    @SerializedName("shadowEnabled")
    private boolean shadowEnabled;

    @SerializedName("faceOpacity")
    private float faceOpacity;

    @SerializedName("borderOpacity")
    private float borderOpacity;

    @SerializedName("shadowOpacity")
    private float shadowOpacity;

    @SerializedName("shadowFilled")
    private boolean shadowFilled;

    @SerializedName("backdropEnabled")
    private boolean backdropEnabled;

    /**
     * The backdrop fields have setters but no getters here; applyRenderer and applyToRenderer both
     * fill them from this.renderer, and no method in this class sends them to a renderer.
     */
    @SerializedName("backdropType")
    private int backdropType;

    @SerializedName("backdropOffsetX")
    private float backdropOffsetX;

    @SerializedName("backdropOffsetY")
    private float backdropOffsetY;

    @SerializedName("backdropScaleX")
    private float backdropScaleX;

    @SerializedName("backdropScaleY")
    private float backdropScaleY;

    @SerializedName("backdropColor1")
    private int backdropColor1;

    @SerializedName("backdropColor2")
    private int backdropColor2;

    @SerializedName("backdropColorNum")
    private int backdropColorNum;

    @SerializedName("backdropGradDirection")
    private int backdropGradDirection;

    @SerializedName("backdropGradTransition")
    private float backdropGradTransition;

    @SerializedName("backdropGradType")
    private int backdropGradType;

    @SerializedName("backdropOpacity")
    private float backdropOpacity;

    /** 各标题特效 **/

    @SerializedName("titleEffectWidth")
    private float titleWidth;
    /**
     * This and the neighbouring title-effect fields mirror parameters of the renderer's title
     * effect: syncTitleEffectParameters reads each one when the parameter exists, and
     * applyToRenderer writes them back through the apply methods.
     */
    @SerializedName("titleEffectHeight")
    private float titleHeight;

    @SerializedName("titleEffectRotate")
    private float titleRotate;

    @SerializedName("titleEffectSize")
    private float titleSize;

    @SerializedName("titleEffectBrightness")
    private float titleBrightness;

    @SerializedName("titleEffectAlpha")
    private float titleAlpha;

    @SerializedName("titleEffectSpeed")
    private float titleSpeed;

    /**
     * Matched with an IntParam, while the other numeric title-effect values use FloatParam.
     */
    @SerializedName("titleEffectDensity")
    private int titleDensity;

    @SerializedName("titleEffectInOutMotion")
    private boolean titleFadeInOut;

    /**
     * This colour, faceColor, lightColor1 and lightColor2 are built with Color.rgb, so they are
     * always opaque after a sync; only their red, green and blue parts go back to the effect.
     */
    @SerializedName("titleEffectLightColor")
    private int titleLightColor;

    @SerializedName("titleEffectFaceColor")
    private int faceColor;

    /**
     * lightColor1 and lightColor2 correspond to the Color1 and Color2 parameters and are returned
     * by getColor1 and getColor2.
     */
    @SerializedName("titleEffectLightColor1")
    private int lightColor1;

    @SerializedName("titleEffectLightColor2")
    private int lightColor2;

    /** 双层描边 **/

    @SerializedName("secondBorderEnabled")
    private boolean secondBorderEnabled = false;

    /**
     * The second border values reach the renderer only inside applyToRenderer's title-effect
     * branch, so a title without a title effect never receives them from this class.
     */
    @SerializedName("secondBorderOpacity")
    private float secondBorderOpacity = 1f;

    @SerializedName("secondBorderWidth")
    private float secondBorderWidth = 0f;

    /**
     * Not persisted. bindEffect creates it from a template, getRenderer creates it lazily from
     * effect, and applyRenderer, applyToRenderer and syncTitleEffectParameters read through this
     * field.
     */
    public transient TitleData renderer;

    /** 关键帧**/
    @SerializedName("keyFrames")
    private KeyframeMap keyFrames;

    /** 标题来源 **/
    @SerializedName("isIntro")
    private boolean intro;
    /**
     * Together with credits these flags classify the title; isMainTitle is true only when all
     * three are false.
     */
    @SerializedName("isOutro")
    private boolean outro;
    @SerializedName("isCredits")
    private boolean credits;
    @SerializedName("isPremiumTitleEffect")
    private boolean premiumTitleEffect;

    /**
     * Null until setMotion, initMotion, loadPathEffect or applyRenderer sets it; applyToRenderer
     * skips motion when it is null.
     */
    @SerializedName("motion")
    private PathEffect motion;

    /**
     * Within this class it is only deep-copied by clone.
     */
    @SerializedName("BlendingEffect")
    private EffectHolder blendingEffect;

    /**
     * this() installs the defaults first. Since effect is still null at that point, any non-null
     * argument differs from it and triggers bindEffect, so the renderer's values overwrite the
     * defaults.
     */
    public TextStyle(Effect effect) {
        this();
        setEffect(effect);
    }

    public TextStyle() {
        // The clip type is set to 2 before the field defaults are repeated here, so every
        // construction path gets the same values.
        setType(2);
        text = "";
        fontColorNum = 1;
        gradientDirection = 0;
        gradientTransition = 1;
        fontStyle = 0;
        textAlignment = 0;
        // The shadow distance default of 3 is the same value applyRenderer forces whenever the
        // renderer supplies a shadow.
        borderWidth = 0.06f;
        shadowColor = 0xFF000000;
        shadowDistance = 3;
        shadowBlurRadius = 2;

        opacity = 1;
        faceOpacity = 1;
        borderOpacity = 1;
        shadowOpacity = 1;

        backdropEnabled = false;
        // The backdrop starts disabled with a single colour (colorNum 1) and gradient type -1.
        backdropType = 3;
        backdropOffsetX = 0;
        backdropOffsetY = 0;
        backdropScaleX = 1;
        backdropScaleY = 1;
        backdropColor1 = Color.rgb(1, 137, 255);
        backdropColor2 = Color.GRAY;
        backdropColorNum = 1;
        backdropGradDirection = 45;
        backdropGradTransition = 1;
        backdropGradType = -1;
        backdropOpacity = 1;

        secondBorderEnabled = false;
        secondBorderOpacity = 1;
        secondBorderWidth = 0;
    }

    /**
     * Repairs a null field in place, so every caller, applyToRenderer included, gets a non-null
     * string.
     */
    public String getText() {
        if (this.text == null)
            this.text = "";
        return this.text;
    }

    public TextStyle setText(String text) {
        // A null argument is stored as the empty string, which keeps hasPresetText false for it.
        this.text = text == null ? "" : text;
        return this;
    }

    public int getFontColor() {
        return fontColor;
    }

    /**
     * @param fontColor Integer类型的ARGB颜色值，例如 0xFF112233 表示 #ff112233
     */
    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontColorNum() {
        return fontColorNum;
    }

    public int getFontColor2() {
        return fontColor2;
    }

    public int getGradientDirection() {
        return gradientDirection;
    }

    /**
     *
     * @param gradientDirection 渐变色方向
     */
    public void setGradientDirection(int gradientDirection) {
        this.gradientDirection = gradientDirection;
    }

    public float getGradientTransition() {
        return gradientTransition;
    }

    @Override
    public int getTextAlignment() {
        return textAlignment;
    }

    /**
     * Converts the stored index into an android Gravity constant; for example textAlignment 2
     * gives Gravity.CENTER.
     */
    public int getAlignmentFlags() {
        return toAlignmentFlags(textAlignment);
    }

    public void setTextAlignment(int textAlignment) {
        this.textAlignment = textAlignment;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so each mutable member below is replaced with its
        // own copy to keep the clone from sharing state with this clip. Fields not listed,
        // keyFrames among them, are not replaced in this method.
        final TextStyle clip = (TextStyle) super.clone();
        if (effect != null) {
            clip.effect = effect.copy();
        }
        if (coordinates != null) {
            clip.coordinates = (Coordinates) coordinates.clone();
        }
        if (fontMetric != null) {
            clip.fontMetric = (FontMetric) fontMetric.clone();
        }
        if (motion != null) {
            clip.motion = (PathEffect) motion.clone();
        }

        // The renderer copy is not re-synced from the clone's fields here; it carries whatever
        // state the original renderer had.
        if (renderer != null)
            clip.renderer = renderer.copy();

        if (blendingEffect != null)
            clip.blendingEffect = (EffectHolder) blendingEffect.clone();

        return clip;
    }

    /**
     * 水平对齐方式
     */
    public int getHorizontalAlign() {
        // Read from the effect's parameter with a default of 0, independent of
        // coordinates.horizontalAlign, which applyRenderer fills from the renderer.
        return ParameterHelper.getIntParameter(effect, "horizontalAlign", 0);
    }

    /**
     * 垂直对齐方式
     */
    public int getVerticalAlign() {
        return ParameterHelper.getIntParameter(effect, "verticalAlign", 0);
    }

    /**
     *
     * @param x 横坐标的离散相对值
     * @param y 离散的纵坐标相对值，即归一化后的值
     * @param w 相对宽度
     * @param h 高度
     * @param align 标题横向对齐方式
     * @param vAlign 标题纵向对齐方式
     */
    public void setCoordinates(
            float x, float y, float w, float h,
            int align, int vAlign, int rotate_angle) {
        // Replaces the whole object rather than updating it, so earlier references to the old
        // Coordinates keep their values. The angle is stored as an int.
        this.coordinates = new Coordinates(x, y, w, h, align, vAlign, rotate_angle);
    }

    public Coordinates getCoordinates() {
        return this.coordinates;
    }

    public void setEffect(Effect effect) {
        // bindEffect runs only when the reference changes, so passing the current effect re-reads
        // nothing. bindEffect itself sets effect to the renderer's source effect, and the
        // assignment below then overwrites it with the argument. Passing null clears the renderer.
        if (this.effect != effect)
            bindEffect(effect);

        this.effect = effect;
    }

    public Effect getEffect() {
        return effect;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public final boolean isItalic() {
        // fontStyle is a Typeface style bitmask, so BOLD_ITALIC (3) makes both isItalic and isBold
        // true and NORMAL (0) makes both false.
        return (fontStyle & Typeface.ITALIC) != 0;
    }

    @Override
    public final boolean isBold() {
        return (fontStyle & Typeface.BOLD) != 0;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public FontMetric getFontMetric() {
        return fontMetric;
    }

    public void setFontMetric(FontMetric fontMetric) {
        this.fontMetric = fontMetric;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Switches the face to gradient mode: any later applyToRenderer will call setFaceGradient with
     * these two colours.
     */
    public synchronized TextStyle setFontColors(int color1, int color2) {
        fontColorNum = 2;
        fontColor = color1;
        fontColor2 = color2;
        return this;
    }

    public void setGradientTransition(float gradientTransition) {
        this.gradientTransition = gradientTransition;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public float getNormFontSize() {
        return fontSize;
    }

    public void setNormFontSize(float size) {
        this.fontSize = size;
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public synchronized TextStyle setSecondBorderColor(int color) {
        this.secondBorderColor = color;
        return  this;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public TextStyle setBorderWidth(float width) {
        this.borderWidth = width;
        return this;
    }

    public float getPositionX() {
        // Read from the effect parameter, not from coordinates, so the two can disagree after
        // setCoordinates.
        return ParameterHelper.getFloatParameter(effect, "positionX");
    }

    public float getPositionY() {
        return ParameterHelper.getFloatParameter(effect, "positionY");
    }

    /**
     * An int parameter of the effect, separate from the float borderWidth field used when drawing
     * the outline.
     */
    public int getEffectBorderWidth() {
        return ParameterHelper.getIntParameter(effect, "borderWidth");
    }

    @Override
    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public float getShadowDistance() {
        return shadowDistance;
    }

    public void setShadowDistance(float shadowDistance) {
        this.shadowDistance = shadowDistance;
    }

    public int getShadowBlurRadius() {
        return shadowBlurRadius;
    }

    public void setShadowBlurRadius(int shadowBlurRadius) {
        this.shadowBlurRadius = shadowBlurRadius;
    }

    @Override
    public boolean isBorderEnabled() {
        return borderEnabled;
    }
    public void setBorderEnabled(boolean enabled) {
        this.borderEnabled = enabled;
    }

    public boolean isSecondBorderEnabled() {
        return secondBorderEnabled;
    }

    public void setSecondBorderEnabled(boolean enabled) {
        this.secondBorderEnabled = enabled;
    }

    public void setSecondBorderOpacity(float secondBorderOpacity) {
        this.secondBorderOpacity = secondBorderOpacity;
    }

    public synchronized TextStyle setSecondBorderWidth(float secondBorderWidth) {
        this.secondBorderWidth = secondBorderWidth;

        return this;
    }

    @Override
    public boolean isShadowEnabled() {
        return shadowEnabled;
    }
    public void setShadowEnabled(boolean enabled) {
        this.shadowEnabled = enabled;
    }

    public boolean isFaceEnabled() {
        return faceEnabled;
    }
    public void setFaceEnabled(boolean enabled) {
        this.faceEnabled = enabled;
    }

    /**
     * True only after setFontColors or after applyRenderer loaded a face with more than one
     * colour.
     */
    public boolean isDualColor() {
        return 2 == fontColorNum;
    }

    public float getFaceOpacity() {
        return faceOpacity;
    }
    public void setFaceOpacity(float faceOpacity) {
        this.faceOpacity = faceOpacity;
    }

    public float getBorderOpacity() {
        return borderOpacity;
    }
    public void setBorderOpacity(float borderOpacity) {
        this.borderOpacity = borderOpacity;
    }

    public float getShadowOpacity() {
        return shadowOpacity;
    }
    public void setShadowOpacity(float shadowOpacity) {
        this.shadowOpacity = shadowOpacity;
    }

    public boolean isShadowFilled() {
        return shadowFilled;
    }
    public void setShadowFilled(boolean shadowFilled) {
        this.shadowFilled = shadowFilled;
    }

    public void setBackdropEnabled(boolean backdropEnabled) {
        this.backdropEnabled = backdropEnabled;
    }

    public void setBackdropType(int backdropType) {
        this.backdropType = backdropType;
    }

    public void setBackdropOffsetX(float backdropOffsetX) {
        this.backdropOffsetX = backdropOffsetX;
    }

    public void setBackdropOffsetY(float backdropOffsetY) {
        this.backdropOffsetY = backdropOffsetY;
    }

    public void setBackdropScaleX(float backdropScaleX) {
        this.backdropScaleX = backdropScaleX;
    }

    public void setBackdropScaleY(float backdropScaleY) {
        this.backdropScaleY = backdropScaleY;
    }

    public void setBackdropOpacity(float backdropOpacity) {
        this.backdropOpacity = backdropOpacity;
    }

    public void setBackdropColors(int color1, int color2, int colorNum, int gradType) {
        // colorNum is stored as given. applyRenderer passes 1 for a single-colour backdrop and
        // repeats the first colour as the second, so both colour fields stay meaningful.
        this.backdropColorNum = colorNum;
        this.backdropColor1 = color1;
        this.backdropColor2 = color2;
        this.backdropGradType = gradType;
    }

    //
    // 由Effect创建TitleData，并把它加载到当前TextStyle中
    //
    public final void bindEffect(Effect template) {
        // A null template drops the renderer but leaves every style field as it was.
        if (null == template) {
            renderer = null;
            return;
        }

        // The new renderer is stored in the field before applyRenderer runs, because applyRenderer
        // reads some values through this.renderer rather than its argument.
        renderer = new TitleData(template);
        applyRenderer(renderer);
    }

    public final void applyRenderer(TitleData renderer) {
        // setEffect replaces this assignment with its own argument right after bindEffect returns.
        effect = renderer.getSourceEffect();
        setText(renderer.getTitle());
        setTextAlignment(renderer.getTextAlignment());
        // Width and height are stored as -1 because they are not taken from the renderer;
        // applyToRenderer passes these values unchanged to setPos. The rotation is truncated, so
        // 12.7 degrees becomes 12.
        setCoordinates(renderer.getPositionX(), renderer.getPositionY(), -1, -1,
                renderer.getHAlign(), renderer.getVAlign(), (int) renderer.getRotationAngle());

        // Reads this.renderer, which is the same object as the argument when called from
        // bindEffect.
        TitleData.TitleColor titleColor = this.renderer.getFaceColor();
        // One colour selects single mode. Any other count takes the first two colours as a
        // gradient; for example stop positions 0.2 and 0.8 give a transition of 0.6.
        if (1 == titleColor.colors.length) {
            fontColorNum = 1;
            setFontColor(titleColor.colors[0]);
        }
        else {
            setFontColors(titleColor.colors[0], titleColor.colors[1]);
            setGradientDirection(titleColor.gradDirection);
            setGradientTransition(titleColor.stopPositions[1] - titleColor.stopPositions[0]);
        }

        setTypeface(renderer.getTypeface());
        setFontName(renderer.getFontName());
        setFontStyle(renderer.getFontStyle());
        setNormFontSize(renderer.getFontSize());

        // Metrics are loaded only into an existing FontMetric, so a clip without one keeps
        // fontMetric null.
        FontMetric fontMetrics = getFontMetric();
        if (null != fontMetrics)
            fontMetrics.loadFrom(renderer);
        setFontMetric(fontMetrics);

        setFaceEnabled(renderer.isFaceEnabled());
        {
            // The face color is read again and pushed back into the renderer. fontColorNum follows
            // the color count loaded above, so a single-color face is sent as a plain color.
            int color = renderer.getFaceColor().colors[0];
            setFontColor(color);
            if (1 == fontColorNum)
                renderer.setFaceColor(fontColor);
            else
                renderer.setFaceGradient(fontColor, fontColor2, gradientDirection, gradientTransition);
        }
        setFaceOpacity(renderer.getFaceOpacity());

        setBorderEnabled(renderer.isBorderEnabled());
        // Only the first border colour is kept, matching applyToRenderer, which sends the same
        // colour as both gradient ends.
        setBorderColor(renderer.getBorderColor().colors[0]);
        setBorderWidth(renderer.getBorderWidth());
        setBorderOpacity(renderer.getBorderOpacity());

        // The second border values come through this.renderer.
        setSecondBorderEnabled(this.renderer.isSecondBorderEnabled());
        setSecondBorderOpacity(this.renderer.getSecondBorderOpacity());
        setSecondBorderColor(this.renderer.getSecondBorderColor().colors[0]);
        setSecondBorderWidth(this.renderer.getSecondBorderWidth());

        setShadowEnabled(renderer.isShadowEnabled());
        setShadowOpacity(renderer.getShadowOpacity());
        {
            // A null shadow leaves the current shadow colour, distance, blur and fill unchanged.
            // Otherwise the distance is forced to 3 whatever the renderer holds.
            TitleData.TitleShadow shadow = renderer.getShadow();
            if (shadow != null) {
                setShadowColor(shadow.color);
                setShadowDistance(3);
                setShadowBlurRadius(shadow.blurRadius);
                setShadowFilled(shadow.fill);
            }
        }

        /** 动画 **/
        PathEffect motion = getMotion();
        // An existing motion is refreshed from the renderer. Without one, a new PathEffect is
        // built from the effect's path parameters, which requires effect to be non-null.
        if (motion != null) {
            motion.loadFrom(renderer);
            setMotion(motion);
        } else {
            loadPathEffect(effect);
        }

        setBackdropEnabled(this.renderer.isBackdropEnabled());
        setBackdropType(this.renderer.getBackdropType());
        setBackdropOffsetX(this.renderer.getBackdropOffsetX());
        setBackdropOffsetY(this.renderer.getBackdropOffsetY());
        setBackdropScaleX(this.renderer.getBackdropScaleX());
        setBackdropScaleY(this.renderer.getBackdropScaleY());
        {
            // A one-colour backdrop is stored as colour, colour, count 1; a two-colour one keeps
            // both colours with count 2. The opacity comes from the same TitleColor.
            TitleData.TitleColor color = this.renderer.getBackdropColor();
            if (1 == color.colors.length)
                setBackdropColors(color.colors[0], color.colors[0], 1, color.gradType);
            else
                setBackdropColors(color.colors[0], color.colors[1], 2, color.gradType);
            setBackdropOpacity(color.opacity);
        }

        // Runs last so the title-effect fields reflect the renderer that was just loaded.
        syncTitleEffectParameters();
    }

    //
    // 据Effect中的内置参数，刷新当前实例的参数
    //
    public final void syncTitleEffectParameters() {
        // Requires renderer to be non-null. A renderer without a title effect leaves every
        // title-effect field unchanged.
        Effect titleEffect = renderer.getTitleEffect();
        if (null == titleEffect)
            return;

        // Each parameter is looked up by its string key and cast to the expected parameter class;
        // a missing key yields null and is skipped below.
        ColorParam lightColorParam = (ColorParam) titleEffect.getParameter("IDS_Vi_Param_LightColor_Name");
        ColorParam faceColorParam = (ColorParam) titleEffect.getParameter("IDS_Vi_Param_FaceColor_Name");
        ColorParam color1Param = (ColorParam) titleEffect.getParameter("IDS_Vi_Param_Color1_Name");
        ColorParam color2Param = (ColorParam) titleEffect.getParameter("IDS_Vi_Param_Color2_Name");

        FloatParam widthParam = (FloatParam) titleEffect.getParameter("IDS_Vi_Param_Width_Name");
        FloatParam heightParam = (FloatParam) titleEffect.getParameter("IDS_Vi_Param_Height_Name");
        FloatParam rotateParam = (FloatParam) titleEffect.getParameter("IDS_Vi_Param_Rotate_Name");
        FloatParam sizeParam = (FloatParam) titleEffect.getParameter("IDS_Vi_Param_Size_Name");
        FloatParam brightnessParam = (FloatParam) titleEffect.getParameter("IDS_Vi_Param_Brightness_Name");
        FloatParam alphaParam = (FloatParam) titleEffect.getParameter("IDS_Vi_Param_Alpha_Name");
        FloatParam speedParam = (FloatParam) titleEffect.getParameter("IDS_Vi_Param_Speed_Name");
        IntParam intParam = (IntParam) titleEffect.getParameter("IDS_Vi_Param_Density_Name");
        BoolParam boolParam = (BoolParam) titleEffect.getParameter("IDS_Vi_Param_FadeInOut_Name");

        // Color.rgb builds an opaque ARGB value, so components 255, 0, 0 become 0xFFFF0000.
        if (null != lightColorParam)
            setTitleEffectLightColor(Color.rgb(lightColorParam.getRed(), lightColorParam.getGreen(), lightColorParam.getBlue()));
        if (null != faceColorParam)
            setTitleEffectFaceColor(Color.rgb(faceColorParam.getRed(), faceColorParam.getGreen(), faceColorParam.getBlue()));
        if (null != color1Param)
            setColor1(Color.rgb(color1Param.getRed(), color1Param.getGreen(), color1Param.getBlue()));
        if (null != color2Param)
            setColor2(Color.rgb(color2Param.getRed(), color2Param.getGreen(), color2Param.getBlue()));

        // A field is overwritten only when its parameter exists; otherwise it keeps its earlier
        // value, which is 0 or false for a new clip.
        if (null != widthParam)
            titleWidth = widthParam.getValue();
        if (null != heightParam)
            titleHeight = heightParam.getValue();
        if (null != rotateParam)
            titleRotate = rotateParam.getValue();
        if (null != sizeParam)
            titleSize = sizeParam.getValue();
        if (null != brightnessParam)
            titleBrightness = brightnessParam.getValue();
        if (null != alphaParam)
            titleAlpha = alphaParam.getValue();
        if (null != speedParam)
            titleSpeed = speedParam.getValue();
        if (null != intParam)
            titleDensity = intParam.getValue();
        if (null != boolParam)
            titleFadeInOut = boolParam.getValue();
    }

    public PathEffect getMotion() {
        return motion;
    }

    public void setMotion(PathEffect motion) {
        this.motion = motion;
    }

    public boolean isIntro() {
        return intro;
    }

    public void setIntro(boolean intro) {
        this.intro = intro;
    }

    public boolean isOutro() {
        return outro;
    }

    public void setOutro(boolean outro) {
        this.outro = outro;
    }

    public boolean isPremiumTitleEffect() {
        return premiumTitleEffect;
    }

    public void setPremiumTitleEffect(boolean premiumTitleEffect) {
        this.premiumTitleEffect = premiumTitleEffect;
    }

    public boolean isMainTitle() {
        // A title counts as main when it is none of intro, outro or credits.
        return !(isIntro() || isOutro() || isCredits());
    }

    public boolean isCredits() {
        return credits;
    }

    public void setCredits(boolean credits) {
        this.credits = credits;
    }

    // 特效所在目录是否为彩色标题
    public boolean isColorfulTitle() {
        // A null effect or folder id gives false; otherwise the folder id only has to contain
        // "title_colorful".
        if (effect == null)
            return false;
        String folderId = effect.getFolderId();
        return folderId != null && folderId.contains("title_colorful");
    }

    public void initMotion() {
        // Only fills a missing motion and never overwrites one; effect must be non-null when
        // motion is null.
        if (motion == null)
            loadPathEffect(effect);
    }

    public final void loadPathEffect(Effect effect) {
        // effect must be non-null. The four parameters are looked up by key and each may be
        // absent.
        ParamSelection startPath = (ParamSelection) effect.getParameter("startingPathName");
        FloatParam startDuratioin = (FloatParam) effect.getParameter("startingPathPercentage");
        ParamSelection endPath = (ParamSelection) effect.getParameter("endingPathName");
        FloatParam endDuration = (FloatParam) effect.getParameter("endingPathPercentage");
        PathEffect pathEffect = PathEffect.defaultPath();
        // Each end is taken from the effect only when both its path name and its percentage exist.
        // If only the start pair exists, the end keeps PATH_NOEFFECT with a duration of 1/3.
        if (startPath != null && startDuratioin != null) {
            pathEffect.startPath = startPath.getSelectedOption();
            pathEffect.startDuration = startDuratioin.getValue();
        }
        if (endPath != null && endDuration != null) {
            pathEffect.endPath = endPath.getSelectedOption();
            pathEffect.endDuration = endDuration.getValue();
        }
        setMotion(pathEffect);
    }

    public KeyframeMap getKeyFrames() {
        return keyFrames;
    }

    public static int toAlignmentFlags(int val) {
        // 1 gives Gravity.RIGHT, 2 gives Gravity.CENTER, and every other value, including 0 and
        // negatives, gives Gravity.LEFT.
        if (val == 1) {
            return Gravity.RIGHT;
        }
        if (val == 2) {
            return Gravity.CENTER;
        }

        return Gravity.LEFT;
    }

    public TitleData getRenderer() {
        // A renderer is created lazily only when an effect exists. The field is set before
        // applyToRenderer because that method reads this.renderer. With no effect the result stays
        // null.
        if (renderer == null && effect != null) {
            renderer = new TitleData(effect);
            applyToRenderer(renderer);
        }

        return renderer;
    }

    public String getRendererFontPath() {
        // Returns the renderer's effect name, or null when no renderer exists yet.
        if (null == renderer)
            return null;
        return renderer.getEffectName();
    }

    @Override
    public boolean hasNoOpacity() {
        // True exactly when a renderer exists and reports an effect name; hasNoColorNone and
        // hasNoColorLayers use the same test.
        if (renderer == null)
            return false;
        return renderer.getEffectName() != null;
    }

    @Override
    public boolean hasNoColorNone() {
        if (renderer == null)
            return false;
        return renderer.getEffectName() != null;
    }

    public void refreshRenderer() {
        // Requires renderer to be non-null, as applyToRenderer dereferences both its argument and
        // this.renderer.
        applyToRenderer(renderer);
    }

    /**
     * 将TextStyle参数应用到TitleData
     */
    public void applyToRenderer(TitleData renderer) {
        // Pushes text, alignment, position, font and metrics, then face, border, shadow and
        // motion, then keyframes, and finally the title-effect parameters. Only the position,
        // metrics and motion steps are skipped when their source is null.
        renderer.setTitle(getText());
        renderer.setTextAlignment(getTextAlignment());
        Coordinates coor = getCoordinates();
        if (coor != null) {
            renderer.setPos(coor.coordX, coor.coordY, coor.width, coor.height, coor.horizontalAlign, coor.verticalAlign, coor.rotateAngle);
        }
        renderer.setFontAttrs(getFontName(), getFontStyle(), getNormFontSize());
        renderer.setTypeface(getTypeface());

        FontMetric metrics = getFontMetric();
        if (metrics != null) {
            renderer.setFontMetrics(metrics.ascent, metrics.descent, metrics.top, metrics.bottom, metrics.lineSpace, metrics.textSpace);
        }
        final boolean faceEnabled = isFaceEnabled();
        final int fontColor = getFontColor();

        /* 前景色 */
        renderer.setFaceEnabled(faceEnabled);
        // Single mode sends fontColor alone; any other count sends the gradient from fontColor to
        // fontColor2 with the shared direction and transition.
        if (1 == fontColorNum) {

            renderer.setFaceColor(fontColor);
        }
        else {
            renderer.setFaceGradient(fontColor, fontColor2, getGradientDirection(), getGradientTransition());
        }

        renderer.setFaceOpacity(getFaceOpacity());

        /* 字体边框 */
        final boolean borderEnabled = isBorderEnabled();
        final int borderColor = getBorderColor();
        renderer.setBorderEnabled(borderEnabled);
        // The border goes through the gradient setter with the same colour at both ends, so it
        // renders as a solid colour of the given width.
        renderer.setBorderGradient(getBorderWidth(), borderColor, borderColor, getGradientDirection(), getGradientTransition());
        renderer.setBorderOpacity(getBorderOpacity());

        /* 阴影 */
        renderer.setShadowEnabled(isShadowEnabled());
        renderer.setShadowOpacity(getShadowOpacity());
        // The shadow angle is always 45 here; only colour, distance, blur and fill come from the
        // clip.
        renderer.setShadowAttrs(getShadowColor(), getShadowDistance(), 45, getShadowBlurRadius(), isShadowFilled());

        PathEffect motion = getMotion();
        if (motion != null) {
            renderer.setMotion(motion.startPath, motion.startDuration, motion.endPath, motion.endDuration);
        }

        // The backdrop values flow from this.renderer into this clip, the same direction as in
        // applyRenderer.
        setBackdropEnabled(this.renderer.isBackdropEnabled());
        setBackdropType(this.renderer.getBackdropType());
        setBackdropOffsetX(this.renderer.getBackdropOffsetX());
        setBackdropOffsetY(this.renderer.getBackdropOffsetY());
        setBackdropScaleX(this.renderer.getBackdropScaleX());
        setBackdropScaleY(this.renderer.getBackdropScaleY());
        {
            TitleData.TitleColor color = this.renderer.getBackdropColor();
            if (1 == color.colors.length)
                setBackdropColors(color.colors[0], color.colors[0], 1, color.gradType);
            else
                setBackdropColors(color.colors[0], color.colors[1], 2, color.gradType);

            setBackdropOpacity(color.opacity);
        }

        KeyframeMap keyframes = getKeyFrames();
        if (keyframes != null) {
            // Transform keyframes are replayed in ascending time order, as the map is a SortedMap.
            SortedMap<Float, Keyframe> transform = keyframes.getKeyframes("transform");
            for (Float time : transform.keySet()) {
                Keyframe keyFrame = transform.get(time);
                // Only PiPEffect keyframes carry position, size, opacity and rotation; other
                // keyframe types are skipped.
                if (keyFrame instanceof PiPEffect) {
                    PiPEffect pipEffect = (PiPEffect) keyFrame;
                    renderer.setPosXKeyFrame(time, pipEffect.getX());
                    renderer.setPosYKeyFrame(time, pipEffect.getY());
                    renderer.setWidthKeyFrame(time, pipEffect.getWidth());
                    renderer.setHeightKeyFrame(time, pipEffect.getHeight());
                    renderer.setOpacityKeyFrame(time, pipEffect.getOpacity());
                    renderer.setRotationFrame(time, pipEffect.getRotation());
                }
            }
        }

        // All title-effect parameters and the second border are sent only when this.renderer has a
        // title effect. Each apply method writes into that effect object directly.
        if (null != this.renderer.getTitleEffect()) {
            Effect titleEffect = this.renderer.getTitleEffect();
            applyWidth(titleEffect);
            applyHeight(titleEffect);
            applyRotate(titleEffect);
            applySize(titleEffect);
            applyBrightness(titleEffect);
            applyAlpha(titleEffect);
            applySpeed(titleEffect);
            applyDensity(titleEffect);
            applyFadeInOut(titleEffect);
            applyLightColor(titleEffect);
            applyFaceColor(titleEffect);
            applyColor1(titleEffect);
            applyColor2(titleEffect);

            // The only place where the second border settings reach the renderer.
            this.renderer.setSecondBorderEnabled(secondBorderEnabled);
            this.renderer.setSecondBorderAttrs(secondBorderWidth, secondBorderColor);
            this.renderer.setSecondBorderOpacity(secondBorderOpacity);
        }
    }

    //
    // 将TitleEffect参数，应用到specEffect上
    //
    public final void applyWidth(Effect specEffect) {
        // Each apply method looks its parameter up by the same key syncTitleEffectParameters reads
        // and does nothing when it is absent, so a sync followed by an apply round-trips the
        // values.
        FloatParam widthParam = (FloatParam) specEffect.getParameter("IDS_Vi_Param_Width_Name");
        if (null != widthParam)
            widthParam.setValue(titleWidth);
    }

    public final void applyHeight(Effect specEffect) {
        FloatParam heightParam = (FloatParam) specEffect.getParameter("IDS_Vi_Param_Height_Name");
        if (null != heightParam)
            heightParam.setValue(titleHeight);
    }

    public final void applyRotate(Effect specEffect) {
        FloatParam rotateParam = (FloatParam) specEffect.getParameter("IDS_Vi_Param_Rotate_Name");
        if (null != rotateParam)
            rotateParam.setValue(titleRotate);
    }

    public final void applySize(Effect specEffect) {
        FloatParam sizeParam = (FloatParam) specEffect.getParameter("IDS_Vi_Param_Size_Name");
        if (null != sizeParam)
            sizeParam.setValue(titleSize);
    }

    public final void applyBrightness(Effect specEffect) {
        FloatParam brightnessParam = (FloatParam) specEffect.getParameter("IDS_Vi_Param_Brightness_Name");
        if (null != brightnessParam)
            brightnessParam.setValue(titleBrightness);
    }

    public final void applyAlpha(Effect specEffect) {
        FloatParam alphaParam = (FloatParam) specEffect.getParameter("IDS_Vi_Param_Alpha_Name");
        if (null != alphaParam)
            alphaParam.setValue(titleAlpha);
    }

    public final void applySpeed(Effect specEffect) {
        FloatParam speedParam = (FloatParam) specEffect.getParameter("IDS_Vi_Param_Speed_Name");
        if (null != speedParam)
            speedParam.setValue(titleSpeed);
    }

    public final void applyDensity(Effect specEffect) {
        IntParam intParam = (IntParam) specEffect.getParameter("IDS_Vi_Param_Density_Name");
        if (null != intParam)
            intParam.setValue(titleDensity);
    }

    public final void applyFadeInOut(Effect specEffect) {
        BoolParam boolParam = (BoolParam) specEffect.getParameter("IDS_Vi_Param_FadeInOut_Name");
        if (null != boolParam)
            boolParam.setValue(titleFadeInOut);
    }

    public final void applyLightColor(Effect specEffect) {
        ColorParam lightColorParam = (ColorParam) specEffect.getParameter("IDS_Vi_Param_LightColor_Name");
        if (null != lightColorParam) {
            // Only red, green and blue are written back, so the alpha of titleLightColor is lost;
            // the other colour apply methods behave the same way.
            lightColorParam.setRed(Color.red(titleLightColor));
            lightColorParam.setGreen(Color.green(titleLightColor));
            lightColorParam.setBlue(Color.blue(titleLightColor));
        }
    }

    public final void applyFaceColor(Effect specEffect) {
        ColorParam faceColorParam = (ColorParam) specEffect.getParameter("IDS_Vi_Param_FaceColor_Name");
        if (null != faceColorParam) {
            faceColorParam.setRed(Color.red(faceColor));
            faceColorParam.setGreen(Color.green(faceColor));
            faceColorParam.setBlue(Color.blue(faceColor));
        }
    }

    public final void applyColor1(Effect specEffect) {
        ColorParam color1Param = (ColorParam) specEffect.getParameter("IDS_Vi_Param_Color1_Name");
        if (null != color1Param) {
            color1Param.setRed(Color.red(lightColor1));
            color1Param.setGreen(Color.green(lightColor1));
            color1Param.setBlue(Color.blue(lightColor1));
        }
    }

    public final void applyColor2(Effect specEffect) {
        ColorParam color2Param = (ColorParam) specEffect.getParameter("IDS_Vi_Param_Color2_Name");
        if (null != color2Param) {
            color2Param.setRed(Color.red(lightColor2));
            color2Param.setGreen(Color.green(lightColor2));
            color2Param.setBlue(Color.blue(lightColor2));
        }
    }

    /** 标题特效 **/
    @Override
    public boolean hasNoColorLayers() {
        if (renderer == null)
            return false;
        return renderer.getEffectName() != null;
    }

    // 标题特效中可调参数的名称列表
    public List<String> getAdjustableParameterNames() {
        // Returns null rather than an empty list when there is no renderer, no title effect or no
        // adjustable-parameter list. Each call builds a new list.
        if (renderer != null && renderer.getTitleEffect() != null
                && renderer.getTitleEffect().getAdjustableParameters() != null) {
            List<String> list = new ArrayList<>();
            for (EffectParam param : renderer.getTitleEffect().getAdjustableParameters()) {
                list.add(param.getName());
            }
            return list;
        }
        return null;
    }

    @Override
    public boolean hasColor1() {
        List<String> list = getAdjustableParameterNames();
        // True only when the title effect lists the Color1 key among its adjustable parameters;
        // the three methods below apply the same test to their own keys.
        return list != null && list.contains(TextStyleDialogFragment.ColorParam.COLOR1.getKey());
    }

    @Override
    public boolean hasColor2() {
        List<String> list = getAdjustableParameterNames();
        return list != null && list.contains(TextStyleDialogFragment.ColorParam.COLOR2.getKey());
    }

    @Override
    public boolean hasLightColor() {
        List<String> list = getAdjustableParameterNames();
        return list != null && list.contains(TextStyleDialogFragment.ColorParam.LIGHT_COLOR.getKey());
    }

    @Override
    public boolean hasFaceColor() {
        List<String> list = getAdjustableParameterNames();
        return list != null && list.contains(TextStyleDialogFragment.ColorParam.FACE_COLOR.getKey());
    }

    public int getTitleEffectLightColor() {
        return titleLightColor;
    }
    public void setTitleEffectLightColor(int titleLightColor) {
        this.titleLightColor = titleLightColor;
    }
    public int getTitleEffectFaceColor() {
        return faceColor;
    }
    public void setTitleEffectFaceColor(int faceColor) {
        this.faceColor = faceColor;
    }
    @Override
    public int getColor1() {
        return lightColor1;
    }
    public void setColor1(int lightColor1) {
        this.lightColor1 = lightColor1;
    }
    @Override
    public int getColor2() {
        return lightColor2;
    }
    public void setColor2(int lightColor2) {
        this.lightColor2 = lightColor2;
    }

    public boolean isTemplateTitle() {
        return TitleUtils.isTemplateTitle(this);
    }

    // TextStyleDialogFragment.TextStyleInfo, under the names the style dialog reads; each answers
    // from the clip's own getter above.

    @Override
    public boolean isStyleAvailable() {
        // Bold and italic apply to plain titles; a template title draws its text through its
        // title effect.
        return !isTemplateTitle();
    }

    @Override
    public float getShadowAlpha() {
        return getShadowOpacity();
    }

    @Override
    public float getBorderAlpha() {
        return getBorderOpacity();
    }

    @Override
    public boolean isColorEnabled() {
        return isFaceEnabled();
    }

    @Override
    public int getTextColor() {
        return getFontColor();
    }

    @Override
    public int getFaceColor() {
        // Returns the title-effect face colour, while getTextColor returns the plain font colour;
        // the two are separate fields.
        return getTitleEffectFaceColor();
    }

    @Override
    public float getFaceAlpha() {
        return getFaceOpacity();
    }

    @Override
    public int getStyleBits() {
        return getFontStyle();
    }

    @Override
    public boolean isSingleFaceColor() {
        // A title effect whose only colour is its face colour.
        return hasFaceColor() && !hasColor1() && !hasColor2() && !hasLightColor();
    }

    @Override
    public int getLightColor() {
        return getTitleEffectLightColor();
    }

    @Override
    public void setFilePath(String path) {

    }

    @Override
    public String toString() {
        // textAlignment indexes this three-entry array directly, so only 0, 1 and 2 can be
        // printed.
        char[] vAlign = {'<', '>', '|'};
        return "( " + text + " , " + coordinates + ", " + fontSize + ", " + vAlign[textAlignment] + " )";
    }

    /**
     * Position and size of the title box plus its alignment and rotation, copied field by field
     * into renderer.setPos by applyToRenderer.
     */
    public static class Coordinates implements Cloneable{

        @SerializedName("x")
        public float coordX;

        @SerializedName("y")
        public float coordY;

        @SerializedName("width")
        public float width;

        @SerializedName("height")
        public float height;

        @SerializedName("horizontalAlign")
        public int horizontalAlign = 0;

        @SerializedName("verticalAlign")
        public int verticalAlign = 0;

        @SerializedName("rotateAngle")
        public int rotateAngle;

        public Coordinates() {}

        /**
         * Arguments follow setPos order: x, y, width, height, horizontal alignment, vertical
         * alignment, angle.
         */
        public Coordinates(float x, float y, float width, float height, int horizontalAligh, int verticalAlign, int angle) {
            this.coordX = x;
            this.coordY = y;
            this.width = width;
            this.height = height;
            this.verticalAlign = verticalAlign;
            this.horizontalAlign = horizontalAligh;
            this.rotateAngle = angle;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            // Rotation is printed with %s because it is an int; for example 12 prints as "12°".
            return String.format("xywh = (%.3f, %.3f) + (%.3f, %.3f), %s°", coordX, coordY, width, height, rotateAngle);
        }
    }

    /**
     * Text metrics mirrored from the renderer by loadFrom and sent back through setFontMetrics in
     * applyToRenderer.
     */
    public static class FontMetric implements Cloneable {

        @SerializedName("ascent")
        public float ascent;

        @SerializedName("descent")
        public float descent;

        @SerializedName("top")
        public float top;

        @SerializedName("bottom")
        public float bottom;

        @SerializedName("lineSpace")
        public float lineSpace;

        @SerializedName("textSpace")
        public float textSpace;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            return "(" + ascent + ", " + descent + ") + (" + top + ", " + bottom + ") space = " + lineSpace + ", " + textSpace;
        }

        public void loadFrom(TitleData renderer) {
            // A null renderer leaves all six metrics unchanged.
            if (null == renderer)
                return;

            ascent = renderer.getAscent();
            descent = renderer.getDescent();
            top = renderer.getTop();
            bottom = renderer.getBottom();
            lineSpace = renderer.getLineSpace();
            textSpace = renderer.getTextSpace();
        }
    }

    /**
     * Names of the entry and exit path animations with their durations, passed together to
     * renderer.setMotion.
     */
    public static class PathEffect implements Cloneable {

        @SerializedName("startPath")
        public String startPath;

        @SerializedName("startDuration")
        public float startDuration;

        @SerializedName("endPath")
        public String endPath;

        @SerializedName("endDuration")
        public float endDuration;

        /**
         * Both ends default to PATH_NOEFFECT with a duration of 1/3, about 0.333.
         */
        public static PathEffect defaultPath() {
            PathEffect defaultPath = new PathEffect();
            defaultPath.startPath = "PATH_NOEFFECT";
            defaultPath.startDuration = 1 / 3f;
            defaultPath.endPath = "PATH_NOEFFECT";
            defaultPath.endDuration = 1 / 3f;
            return defaultPath;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            return "(" + startPath + ", " + startDuration + ") ~ (" + endPath + ", " + endDuration + ")";
        }

        public void loadFrom(TitleData renderer) {
            if (null == renderer)
                return;

            TitleData.TitleMotion motion = renderer.getMotion();
            // With no renderer or no motion on it, the current values are kept rather than reset
            // to the defaults.
            if (null == motion)
                return;

            startPath = motion.startingPath;
            startDuration = motion.startingDuration;
            endPath = motion.endingPath;
            endDuration = motion.endingDuration;
        }
    }

    // Set by the title panel on the clips it builds; kept for the session only.
    public transient long sourceClipId;
    /**
     * Like sourceClipId these are transient, so they are lost whenever the clip is saved and
     * loaded again.
     */
    public transient String titleName;
    public transient long maxDurationUs;
    public transient long startTime;

    public void setSourceClipId(long sourceClipId) {
        this.sourceClipId = sourceClipId;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public void setMaxDurationUs(long maxDurationUs) {
        this.maxDurationUs = maxDurationUs;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** True when the effect's template brought its own text (bindEffect copies it). */
    public boolean hasPresetText() {
        // Reads the field directly, so a null field gives false without being repaired as getText
        // does.
        return text != null && !text.isEmpty();
    }
}
