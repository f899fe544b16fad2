/*
 * A frame size, read either as width and height or as longer and shorter side.
 */
package app.export.settings;

public interface Dimensions {

	int getHeight();

	int getWidth();

	int getLongerSide();

	int getShorterSide();
}
