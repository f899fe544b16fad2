/*
 * Stroke end-cap styles: flat, square or round line ends.
 */
package anim.curve;

public enum LineCapType {
    LCT_FLAT,
    LCT_SQUARE,
    LCT_ROUND,
}
