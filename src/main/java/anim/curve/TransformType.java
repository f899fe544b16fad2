/*
 * Four constants for anchor point, position, scale and rotation, with no behaviour attached.
 */
package anim.curve;

public enum TransformType {
    TT_AnchorPoint,
    TT_Position,
    TT_Scale,
    TT_Rotation;
}
