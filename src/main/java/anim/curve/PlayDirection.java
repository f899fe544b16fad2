/*
 * Two playback direction settings: reverse playback off or on.
 */
package anim.curve;

public enum PlayDirection {
    PD_REVERSE_OFF,
    PD_REVERSE_ON,
}
