/*
 * Holds a text layer's source text and formatting, read from a SourceText element and an optional
 * Animator element. load splits the text into lines and reads alignment, font, size, leading,
 * colour and scale. It then resolves both the template font and the user font to font files
 * through TextLayoutHelper.mapFontToFontPath, and mapUserFont repeats only the user half. Each
 * user field falls back to its template counterpart when its own attribute is absent or empty. The
 * static helpers convert between style strings such as "Bold Italic" and the FontSlant and
 * FontWeight enums.
 */
package anim.curve;

import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.editor.MovieEditor;
import app.text.layout.TextLayoutHelper;

public class TextData {

    /**
     * Read from the FontFamily attribute. After load, fontStyle holds the style returned by the
     * font mapping rather than the raw FontStyle attribute.
     */
    public String fontFamily;
    public String fontStyle;
    /**
     * Parsed with Integer.parseInt, so a value such as "12.5" throws instead of failing softly.
     */
    public int fontSize;

    /**
     * leading, hScale and vScale are stored as parsed; zero or negative values are not rejected.
     */
    public float leading;
    public float letterSpacing;
    public float hScale;
    public float vScale;

    /**
     * First entry of the mapping result for fontFamily and fontStyle. It may be null, in which
     * case load only skips its log line.
     */
    public String fontPath;
    public HorizontalAlign horizontalAlign;
    public VerticalAlign verticalAlign;
    /**
     * Stays null unless an Animator element exists; describe prints it only when set.
     */
    public SkewAnimator animator;

    /** Text split into lines */
    public List<String> textLines = new ArrayList<String>();
    /**
     * Filled one channel at a time from ColorR, ColorG and ColorB; a missing channel stops load
     * with the earlier channels already set.
     */
    public float[] color = new float[3];    /* RGB */

    /**
     * userText, userFontFamily and userFontStyle each take their own attribute when present, and
     * otherwise copy the template value during load.
     */
    public String userText;
    public String userFontFamily;
    public String userFontStyle;
    /**
     * Resolved separately from fontPath, so the user's font choice and the template's can point to
     * different files.
     */
    public String userFontPath;
    public Typeface typeface = null;

    public Rect2<Float> animatedFloats = new Rect2<>();
    public int textLineCount = 0;

    public static enum HorizontalAlign {
        HALIGN_LEFT,
        HALIGN_CENTER,
        HALIGN_RIGHT;
    }

    /**
     * Set from the numeric VerticalAlign attribute, where 0, 1 and 2 follow declaration order.
     */
    public static enum VerticalAlign {
        VALIGN_TOP,
        VALIGN_CENTER,
        VALIGN_BOTTOM;
    }

    /*************************************************************************************
     * To get font style index
     * @param style fontStyle of text: Italic -> 2; Bold Italic|Black Italic -> 3;
     *              Bold|Black -> 1; otherwise 0
     * */
    public static int getFontStyleIndex(String style){
        // The substring tests are case-sensitive. "Black Italic" gives 3, "Semibold" gives 0
        // because it lacks a capital-B "Bold", and "SemiBold" gives 1. A null style throws
        // NullPointerException.
        int value = 0;
        if(style.contains("Italic")){
            if(style.contains("Bold") ||
                    style.contains("Black"))
                value = 3;
            else
                value = 2;
        } else{
            if(style.contains("Bold") ||
                    style.contains("Black"))
                value = 1;
            else
                value = 0;
        }
        return value;
    }

    /*************************************************************************************
     * To parse $FontSlant from string
     * */
    public static FontSlant parseFontSlant(String slant){
        // Only the exact substring "Italic" matters, so "italic" or "Oblique" stay ETFS_NORMAL.
        FontSlant fontSlant = FontSlant.ETFS_NORMAL;
        if(slant.contains("Italic")) {
            fontSlant = FontSlant.ETFS_ITALIC;
        }
        return fontSlant;
    }

    /*************************************************************************************
     * To parse $FontWeight from string
     * */
    public static FontWeight parseFontWeight(String weight){
        // Black is tested before Bold, so a string holding both, such as "Bold Black", yields
        // ETFW_BLACK.
        FontWeight fontWeight = FontWeight.ETFW_NORMAL;
        if(weight.contains("Black")){
            fontWeight = FontWeight.ETFW_BLACK;
        }
        else if(weight.contains("Bold")){
            fontWeight = FontWeight.ETFW_BOLD;
        }
        return fontWeight;
    }

    /*************************************************************************************
     * To build fontStyle String from $FontSlant & $FontWeight
     * */
    public static String buildFontStyleName(FontSlant slant, FontWeight weight){
        // Builds names that the parsers above read back. ETFS_ITALIC with ETFW_BOLD gives "Bold
        // Italic", and a normal-weight italic gives "Normal Italic", not plain "Italic".
        String style = "Normal";
        if(FontWeight.ETFW_BLACK == weight){
            style = "Black";
        } else if(FontWeight.ETFW_BOLD == weight){
            style = "Bold";
        }
        if(FontSlant.ETFS_ITALIC == slant){
            style += " Italic";
        }
        return style;
    }

    /*************************************************************************************
     * To split text into lines
     *
     * @param text     original text
     * @param textList textList to save split texts
     * */
    public void splitLines(String text, List<String> textList) {
        // Splits on '\n' only, so a '\r' stays at the end of its line. Empty lines between breaks
        // are kept, but a trailing newline adds no empty last line: "a\n\nb\n" gives "a", "", "b".
        // An empty text adds nothing, and lines are appended to textList without clearing it.
        int pos0 = 0;
        int pos1 = 0;
        while (-1 != (pos1 = text.indexOf('\n', pos0))) {
            textList.add(text.substring(pos0, pos1));
            pos0 = pos1 + 1;
        }
        if (pos0 < text.length()) {
            textList.add(text.substring(pos0));
        }
    }

    /**
     * Builds one string per output line, each ending in "\n" and indented by two dots per tabCnt
     * level. The animator's lines are nested one level deeper. hashCode() labels both the start
     * and end lines so nested dumps can be matched up.
     */
    public List<String> describe(int tabCnt) {
        List<String> desc = new ArrayList<String>();
        String tabs = "";
        for (int i = 0; i < tabCnt; i++) {
            tabs += "..";
        }
        desc.add(tabs + "[CLGText " + hashCode() + "]\n");
        desc.add(tabs + "# fontFamily " + this.fontFamily + ", fontStyle " + this.fontStyle + ", fontSize" + this.fontSize + "\n");
        desc.add(tabs + "# typeface " + this.typeface + "\n");
        desc.add(tabs + "# color (" + this.color[0] + ", " + this.color[1] + ", " + this.color[2] + "), HAlign " + this.horizontalAlign + ", VAlign " + this.verticalAlign + "\n");
        desc.add(tabs + "# scale (" + this.hScale + ", " + this.vScale + "), leading " + this.leading + "\n");
        desc.add(tabs + "# Text count: " + this.textLines.size() + "\n");
        if (this.textLines.size() > 0) {
            for (String line : this.textLines) {
                desc.add(tabs + ".." + "\"" + line + "\"" + "\n");
            }
        }
        desc.add(tabs + "# userText \"" + this.userText + "\"" + "\n");
        desc.add(tabs + "# userFontFamily " + this.userFontFamily + ", userFontStyle " + this.userFontStyle + "\n");
        if (this.animator != null) {
            desc.add(tabs + "# Animator:" + "\n");
            desc.addAll(this.animator.describe(tabCnt + 1));
        }

        desc.add(tabs + "[CLGText " + hashCode() + ", end]" + "\n");
        return desc;
    }

    /***********************************************************************
     * Text Layer: To load text data from xml resource
     *
     * @param fxsTextElement xml element holding the 'SourceText' element
     *                       and an optional 'Animator' element
     * */
    public HResult load(Element fxsTextElement) {
        // Returns E_INVALIDARG for null. Otherwise attributes are read in a fixed order, and the
        // first missing or invalid one returns E_FAIL, leaving the fields read so far set. Each of
        // those early returns first passes describe(1) to logDump.
        if (fxsTextElement == null)
            return HResult.E_INVALIDARG;
        /* dom parsing */
        String attribute;
        NodeList nl;
        Element element;
        HResult ret = HResult.S_OK;

        /* SourceText data */
        if ((nl = fxsTextElement.getElementsByTagName("SourceText")) == null || nl.getLength() != 1) {
            logInfo("load(), failed to parse nodeList \"SourceText\"");
            ret = HResult.E_FAIL;
        } else {
            element = (Element) nl.item(0);
            if (element == null) {
                logInfo("load(), failed to get element \"SourceText\"");
                ret = HResult.E_FAIL;
            } else {
                /* text */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("Text"))) {
                    String text = attribute;
                    logInfo("load(), text \"%s\"", text);
                    //text, split lines
                    splitLines(text, this.textLines);
                    if (!TextUtils.isEmpty(attribute = element.getAttribute("UserText"))) {
                        this.userText = attribute;
                        logInfo("load(), userText \"%s\"", attribute);
                    } else {
                        this.userText = text;
                    }
                } else {
                    logInfo("load(), failed to parse attribute \"Text\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }

                /* alignment */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("Alignment"))) {

                    // Exact, case-sensitive match on Left, Right or Center; anything else fails.
                    if (attribute.equals("Left")) {
                        this.horizontalAlign = HorizontalAlign.HALIGN_LEFT;
                        logInfo("load(), HAlign \"HALIGN_LEFT\"");
                    } else if (attribute.equals("Right")) {
                        this.horizontalAlign = HorizontalAlign.HALIGN_RIGHT;
                        logInfo("load(), HAlign \"HALIGN_RIGHT\"");
                    } else if (attribute.equals("Center")) {
                        this.horizontalAlign = HorizontalAlign.HALIGN_CENTER;
                        logInfo("load(), HAlign \"HALIGN_CENTER\"");
                    } else {
                        logInfo("load(), unknown \"Alignment\" attribute: %s", attribute);
                        ret = HResult.E_FAIL;
                        logDump("Load()\n%s", describe(1));
                        return ret;
                    }
                } else {
                    logInfo("load(), failed to parse attribute \"Alignment\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }

                /* verticalAlign */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("VerticalAlign"))) {
                    // VerticalAlign is numeric. A non-numeric value makes Integer.parseInt throw
                    // NumberFormatException instead of returning E_FAIL.
                    int valign = Integer.parseInt(attribute);
                    if (valign == 0) {
                        this.verticalAlign = VerticalAlign.VALIGN_TOP;
                        logInfo("load(), VAlign \"VALIGN_TOP\"");
                    } else if (valign == 1) {
                        this.verticalAlign = VerticalAlign.VALIGN_CENTER;
                        logInfo("load(), VAlign \"VALIGN_CENTER\"");
                    } else if (valign == 2) {
                        this.verticalAlign = VerticalAlign.VALIGN_BOTTOM;
                        logInfo("load(), VAlign \"VALIGN_BOTTOM\"");
                    } else {
                        logInfo("load(), unknown \"VerticalAlign\" attribute: %d", valign);
                        ret = HResult.E_FAIL;
                        logDump("Load()\n%s", describe(1));
                        return ret;
                    }
                } else {
                    logInfo("load(), failed to parse attribute \"VerticalAlign\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }

                /* fontFamily */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("FontFamily"))) {
                    this.fontFamily = attribute;
                    logInfo("load(), fontFamily \"%s\"", attribute);
                    if (!TextUtils.isEmpty(attribute = element.getAttribute("UserFontFamily"))) {
                        this.userFontFamily = attribute;
                        logInfo("load(), userFontFamily \"%s\"", attribute);
                    } else {
                        this.userFontFamily = this.fontFamily;
                    }
                } else {
                    logInfo("load(), failed to parse attribute \"FontFamily\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }
                /* fontStyle */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("FontStyle"))) {
                    this.fontStyle = attribute;
                    logInfo("load(), fontStyle \"%s\"", attribute);
                    if (!TextUtils.isEmpty(attribute = element.getAttribute("UserFontStyle"))) {
                        this.userFontStyle = attribute;
                        logInfo("load(), userFontStyle \"%s\"", attribute);
                    } else {
                        userFontStyle = fontStyle;
                    }
                } else {
                    logInfo("load(), failed to parse attribute \"FontStyle\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }
                /* map font family & font style to existing font file */
                String[] assetResult = TextLayoutHelper.mapFontToFontPath(fontFamily, fontStyle, MovieEditor.getContext());
                fontPath = assetResult[0];
                fontStyle = assetResult[1];
                if (null != fontPath) {
                    logInfo("load(), map to fontPath \"%s\" by fontFamily \"%s\" and fontStyle \"%s\"", fontPath, fontFamily, fontStyle);
                }
                // The user font is mapped with its own family and style; mapUserFont repeats just
                // this step after those fields change.
                assetResult = TextLayoutHelper.mapFontToFontPath(userFontFamily, userFontStyle, MovieEditor.getContext());
                userFontPath = assetResult[0];
                userFontStyle = assetResult[1];
                if (null != userFontPath) {
                    logInfo("load(), map to userFontPath \"%s\" by userFontFamily \"%s\" and userFntStyle \"%s\"", userFontPath, userFontFamily, userFontStyle);
                }

                /* fontSize */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("FontSize"))) {
                    this.fontSize = Integer.parseInt(attribute);
                    logInfo("load(), fontSize \"%d\"", fontSize);
                } else {
                    logInfo("load(), failed to parse attribute \"FontSize\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }
                /* leading */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("Leading"))) {
                    this.leading = Float.parseFloat(attribute);
                    logInfo("load(), leading \"%f\"", this.leading);
                } else {
                    logInfo("load(), failed to parse attribute \"Leading\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }

                /* color */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("ColorR"))) {
                    this.color[0] = Float.parseFloat(attribute);
                    logInfo("load(), colorR \"%f\"", this.color[0]);
                } else {
                    logInfo("load(), failed to parse attribute \"ColorR\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }
                if (!TextUtils.isEmpty(attribute = element.getAttribute("ColorG"))) {
                    this.color[1] = Float.parseFloat(attribute);
                    logInfo("load(), colorG \"%f\"", this.color[1]);
                } else {
                    logInfo("load(), failed to parse attribute \"ColorG\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }
                if (!TextUtils.isEmpty(attribute = element.getAttribute("ColorB"))) {
                    this.color[2] = Float.parseFloat(attribute);
                    logInfo("load(), colorB \"%f\"", this.color[2]);
                } else {
                    logInfo("load(), failed to parse attribute \"ColorB\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }

                /* scale factors */
                if (!TextUtils.isEmpty(attribute = element.getAttribute("HScale"))) {
                    this.hScale = Float.parseFloat(attribute);
                    logInfo("load(), hScale \"%f\"", this.hScale);
                } else {
                    logInfo("load(), failed to parse attribute \"HScale\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }
                if (!TextUtils.isEmpty(attribute = element.getAttribute("VScale"))) {
                    this.vScale = Float.parseFloat(attribute);
                    logInfo("load(), vScale \"%f\"", this.vScale);
                } else {
                    logInfo("load(), failed to parse attribute \"VScale\"");
                    ret = HResult.E_FAIL;
                    logDump("Load()\n%s", describe(1));
                    return ret;
                }
                /* Animator data */
                if ((nl = fxsTextElement.getElementsByTagName("Animator")) != null && nl.getLength() > 0) {
                    element = (Element) nl.item(0);
                    this.animator = new SkewAnimator();
                    ret = this.animator.load(element);
                    if (HResult.failed(ret)) {
                        logInfo("load(), failed to load Animator");
                    }
                }
            }
        }

        // Reached on success, on an Animator failure, and on a bad SourceText count; each of these
        // dumps the state before returning.
        logDump("Load()\n%s", describe(1));
        return ret;
    }

    /***********************************************************************
     * Text Layer: To map user font family & user font style to font path
     * */
    public void mapUserFont() {
        // Call this after changing userFontFamily or userFontStyle so that userFontPath matches
        // them. Like load, it also replaces userFontStyle with the style the mapping returns, and
        // it logs even when the path is null.
        String[] assetResult = TextLayoutHelper.mapFontToFontPath(userFontFamily, userFontStyle, MovieEditor.getContext());
        userFontPath = assetResult[0];
        userFontStyle = assetResult[1];
        logInfo("mapUserFont(), map to userFontPath \"%s\" by userFontFamily \"%s\" and userFontStyle \"%s\"", userFontPath, userFontFamily, userFontStyle);
    }

    public final void logDump(String format, Object... args){

    }

    public final void logInfo(String format, Object... args){

    }
}
