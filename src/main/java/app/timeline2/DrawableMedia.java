/*
 * Drawable media whose toString shows the full stored path rather than just the file name.
 */
package app.timeline2;

public class DrawableMedia extends Media {
    @Override
    public String toString() {

        return "[MediaDrawable " + this.hashCode() + " " + getPath() +"]";
    }
}
