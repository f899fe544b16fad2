/*
 * Keyframe interpolation modes: hold, linear or Bezier between keys.
 */
package anim.curve;

public enum InterpolationType {
    IT_HOLD,
    IT_LINEAR,
    IT_BEZIER,
}
