/*
 * Mutable style for a text run: font family, typeface, RGB fill color, label, the stroke and
 * shadow values, and a list of indices. The copy constructor builds an independent copy of the
 * color and the index list.
 */
package anim.curve;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class TextStyle {
    public int index;
    public String fontFamily;
    public String text;
    public String name;
    public List<Integer> indices;
    public Typeface typeface;
    //
    // Fill style.
    //
    public float[] fillColor = new float[3];
    public String label;
    public FontSlant   stroke;
    public FontWeight shadow;

    public TextStyle(int index, String name) {
        this.index = index;
        this.name = name;
        indices = new ArrayList<>();
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the internal array itself, so writing into the result changes this style's color.
     */
    public float[] getColor() {
        return fillColor;
    }

    public String getLabel() {
        return label;
    }

    public FontSlant getStroke() {
        return stroke;
    }

    public FontWeight getShadow() {
        return shadow;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(float r, float g, float b) {
        fillColor[0] = r;
        fillColor[1] = g;
        fillColor[2] = b;
    }

    /**
     * An array shorter than three elements is ignored without any error. Elements past the third
     * are not read.
     */
    public void setColor(float[] rgb) {
        if (3 <= rgb.length) {
            fillColor[0] = rgb[0];
            fillColor[1] = rgb[1];
            fillColor[2] = rgb[2];
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStroke(FontSlant stroke) {
        this.stroke = stroke;
    }

    public void setShadow(FontWeight shadow) {
        this.shadow = shadow;
    }

    public void setFontFamily(String family) {
        fontFamily = family;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * fillColor and indices get their own storage, so later edits to either object do not affect
     * the other. The typeface, stroke and shadow objects are shared by reference.
     */
    public TextStyle(TextStyle rhs) {
        index = rhs.index;
        fontFamily = rhs.fontFamily;
        text = rhs.text;
        label = rhs.label;
        typeface = rhs.typeface;
        fillColor[0] = rhs.fillColor[0];
        fillColor[1] = rhs.fillColor[1];
        fillColor[2] = rhs.fillColor[2];
        stroke = rhs.stroke;
        shadow = rhs.shadow;
        name = rhs.name;
        indices = new ArrayList<>(rhs.indices);
    }

}
