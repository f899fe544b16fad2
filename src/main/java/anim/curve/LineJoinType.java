package anim.curve;

/**
 * Set from the LineJoin attribute values Miter, Bevel and Round.
 */
public enum LineJoinType {
    /** Miter line join */
    LJT_MITER,
    /** Bevel line join */
    LJT_BEVEL,
    /** Round line join */
    LJT_ROUND;
}
