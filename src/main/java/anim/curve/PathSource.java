/*
 * Provides a curve type and builds an Android Path between two unit positions.
 */
package anim.curve;

import android.graphics.Path;

public interface PathSource extends Layer2 {

	public LayerType getCurve();

	public Path buildPath(float fromUnit, float toUnit);
}
