/*
 * Static helpers that return the larger or smaller of a Dimensions object's width and height,
 * shared by both Dimensions implementations.
 */
package app.export.settings;

public final class DimensionUtils {

	public static int getLongerSide(Dimensions dimensions) {
		return Math.max(dimensions.getWidth(), dimensions.getHeight());
	}

	public static int getShorterSide(Dimensions dimensions) {
		return Math.min(dimensions.getWidth(), dimensions.getHeight());
	}
}
