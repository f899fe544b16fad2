/*
 * Three weight values, chosen by TextData.parseFontWeight with Black tested first.
 */
package anim.curve;

public enum FontWeight {
    ETFW_NORMAL,
    ETFW_BLACK,
    ETFW_BOLD;
}
