/*
 * Method-less marker type that lets different segment kinds share child lists.
 */
package app.timeline2;

public interface Segment {
}
