/*
 * Base for every media kind, keeping its metadata as string attributes under keys such as
 * clmeta-path and clmeta-orientation. Path, file name and orientation are all read from and
 * written to this one map. Subclasses that override setPath call super first to keep the attribute
 * in sync. toString is abstract, so each kind supplies its own label.
 */
package app.timeline2;

import java.util.HashMap;
import java.util.Map;

public abstract class Media {
    public final Map<String, String> attributes = new HashMap<>();

    @Override
    public abstract String toString();

    public void clear()
    {
    }

    public String getFileName()
    {
        String path = getAttribute("clmeta-path");

        // Only "/" counts as a separator: "a/b/clip.mp4" yields "clip.mp4", a path with no slash
        // is returned whole, and a missing path yields an empty string through getAttribute.
        int last_slash = path.lastIndexOf("/");
        if (last_slash < 0)
            return path;

        int fileNameOffset = last_slash + 1;

        return path.substring(fileNameOffset);
    }

    public String getAttribute(String key)
    {
        // Missing keys and keys mapped to null both read as an empty string, so this method never
        // returns null.
        if (!attributes.containsKey(key))
            return "";

        String value = attributes.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public Orientation getOrientation() {
        if (attributes.containsKey("clmeta-orientation")) {
            Orientation orientation = Orientation.ORIENTATION_0;
            // The stored value must be a decimal integer or parseInt throws NumberFormatException.
            // A valid number other than 0, 90, 180 or 270, such as 45, matches no case and stays
            // ORIENTATION_0.
            int degrees = Integer.parseInt(attributes.get("clmeta-orientation"));
            switch (degrees) {
                case 0:
                    orientation = Orientation.ORIENTATION_0;
                    break;
                case 90:
                    orientation = Orientation.ORIENTATION_90;
                    break;
                case 180:
                    orientation = Orientation.ORIENTATION_180;
                    break;
                case 270:
                    orientation = Orientation.ORIENTATION_270;
                    break;
            }
            return orientation;
        } else {
            return Orientation.ORIENTATION_0;
        }
    }

    public String getPath() {
        return getAttribute("clmeta-path");
    }

    public void setOrientation(Orientation orientation) {
        // Stored as the degree count, so ORIENTATION_90 becomes "90", which getOrientation parses
        // back.
        attributes.put("clmeta-orientation", Integer.toString(orientation.getDegrees()));
    }

    public void setPath(String path) {

        attributes.put("clmeta-path", path);
    }

    public enum Orientation {
        ORIENTATION_0(0),
        ORIENTATION_90(90),
        ORIENTATION_180(180),
        ORIENTATION_270(270);

        public final int degrees;

        Orientation(int degrees) {
            this.degrees = degrees;
        }

        public int getDegrees() {
            return degrees;
        }
    }
}
