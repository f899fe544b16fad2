/*
 * Seven constants from MM_NONE to MM_DIFFERENCE, with no behaviour attached.
 */
package anim.curve;

public enum BlendMode {
    MM_NONE,
    MM_ADD,
    MM_SUBTRACT,
    MM_INTERSECT,
    MM_LIGHTEN,
    MM_DARKEN,
    MM_DIFFERENCE;
}
