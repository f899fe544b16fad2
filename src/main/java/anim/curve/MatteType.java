/*
 * Three constants, MT_NONE, MT_ALPHA and MT_ALPHAINV, with no behaviour attached.
 */
package anim.curve;

public enum MatteType {
    MT_NONE,
    MT_ALPHA,
    MT_ALPHAINV;
}
