/*
 * Motion graphics media that pairs a Renderer with a MotionGraphicsProgram, both built in the
 * constructor. Setting the path stores it as an attribute and then loads the source into the
 * Renderer, as a script or through load depending on the extension. Orientation is ignored:
 * setting it does nothing and reading it always gives ORIENTATION_0.
 */
package app.timeline2;

import anim.curve.MotionGraphicsProgram;
import anim.curve.Renderer;

public class MotionGraphicsMedia extends Media {
    public long frameLength;
    public Renderer graphics = null;
    public MotionGraphicsProgram renderer = null;

    public MotionGraphicsMedia(long frameLength) {
        this.frameLength = frameLength;
        this.graphics = new Renderer();
        this.renderer = new MotionGraphicsProgram();
        // The program is given this instance's Renderer and frameLength as its timestamp. graphics
        // is created here because setPath loads into it.
        renderer.setEffectRenderer(graphics);
        renderer.setTimeStamp(this.frameLength);
    }

    static public String getExtension(String pathname)
    {
        // Returns the text after the last dot: "intro.CLT" gives "CLT", and a name with no dot
        // gives "".
        int last_dot = pathname.lastIndexOf(".");
        if (last_dot < 0)
            return "";

        int fileNameOffset = last_dot + 1;
        return pathname.substring(fileNameOffset);
    }

    @Override
    public void setOrientation(Orientation orientation) {

        //no need to set orientation for motion graphics.
    }

    @Override
    public void setPath(String source) {
        super.setPath(source);
        String extension = getExtension(source);
        // The comparison ignores case, so ".clt" and ".CLT" both take the script branch.
        if (extension.equalsIgnoreCase("clt") == true)
        { // it is clt
            this.graphics.loadScript(source);
        }
        else
        {
            this.graphics.load(source);
        }
    }

    public Renderer getGraphics() {
        return graphics;
    }

    public MotionGraphicsProgram getRenderer() {
        return renderer;
    }

    @Override
    public Orientation getOrientation() {

        //no need to get orientation for motion graphics.
        return Orientation.ORIENTATION_0;
    }

    @Override
    public String toString() {
        return "[MediaMotionGraphics " + this.hashCode() + " " + getPath() +"]";
    }
}
