/*
 * Layer kinds: none, shape, text and AV.
 */
package anim.curve;

public enum LayerType {
    LT_NONE,
    LT_SHAPE,
    LT_TEXT,
    LT_AV,
}
