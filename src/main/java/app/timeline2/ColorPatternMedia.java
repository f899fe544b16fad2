/*
 * Media that holds a color pattern in a public field with accessors; toString prints that pattern.
 */
package app.timeline2;

public class ColorPatternMedia extends Media {
    public ColorPattern colorPattern;

    public ColorPattern getColorPattern() {
        return colorPattern;
    }

    public void setColorPattern(ColorPattern colorPattern) {
        this.colorPattern = colorPattern;
    }

    @Override
    public String toString() {
        // colorPattern must be set before this is called, because its toString is called directly.
        return String.format("[MediaColorPattern %d %s]", this.hashCode(), colorPattern.toString());
    }
}
