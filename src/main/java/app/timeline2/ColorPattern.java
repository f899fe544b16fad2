package app.timeline2;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The abstraction of a fill of a color pattern.
 * This could be a solid color or gradient color.
 */
public class ColorPattern {
	/**
	 * New patterns are solid (type 1) with no stops, every point and the radius at 0.5, resolution
	 * 16, quality 9, and start dirty.
	 */
	public int type;                            //< 1 solid, 2 linear gradient, 3 radial gradient

	// For solid color; key is 0.0, value is the color (ARGBx)
	// For linear gradient; key is the relative position of this color stop for the ratio of the complete length, value is the color stop of the same key.
	// For radial gradient; key is the relative radius of this color stop for the ratio of the complete radius, value is the color stop of the same key.
	public SortedMap<Float, Integer> stops;
	public float startX, startY;              //< For two types
	public float endX, endY;                  //< For linear gradient only.
	public float radius;                      //< For radial gradient only
	public int resolution;
	public int quality;
	public boolean dirty;

	public ColorPattern() {
		type = 1;
		stops = new TreeMap<Float, Integer>();
		startX = 0.5f;
		startY = 0.5f;
		endX = 0.5f;
		endY = 0.5f;
		radius = 0.5f;
		resolution = 16;
		quality = 9;
		dirty = true;
	}

	public void markClean() {
		dirty = false;
	}

	public int getQuality() { return quality; }

	public int getResolution() {
		return resolution;
	}

	/**
	 * Color of the lowest key, or 0 when there are no stops.
	 */
	public int getFirstColor() {
		if (stops.size() > 0) {
			return stops.get(stops.firstKey());
		}
		return 0;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	/**
	 * Colors in ascending key order, so index i matches getPositions()[i].
	 */
	public int[] getColors() {
		int[] colors = new int[stops.size()];
		Iterator<Map.Entry<Float, Integer>> iterator = stops.entrySet().iterator();
		int index = 0;
		while (iterator.hasNext()) {
			colors[index++] = iterator.next().getValue();
		}
		return colors;
	}

	public float getEndX() {
		return endX;
	}

	public float getEndY() {
		return endY;
	}

	public float[] getPositions() {
		float[] positions = new float[stops.size()];
		Iterator<Map.Entry<Float, Integer>> iterator = stops.entrySet().iterator();
		int index = 0;
		while (iterator.hasNext()) {
			positions[index++] = iterator.next().getKey();
		}
		return positions;
	}

	public float getRadius() {
		return radius;
	}

	/**
	 * A stop at an existing key has its color replaced.
	 */
	public void addStop(float key, int value) {
		dirty = true;
		stops.put(key, value);
	}

	/**
	 * The radial center shares startX/startY with the linear start point, so setBounds also moves
	 * the center.
	 */
	public float getCenterX() {
		return startX;
	}

	public float getCenterY() {
		return startY;
	}

	public int getType() {
		return type;
	}

	public boolean isDirty() { return dirty; }

	/**
	 * Unlike the other setters, this and setResolution leave dirty unchanged.
	 */
	public void setQuality(int fadeQuality) { quality = fadeQuality; }

	public void setResolution(int outputSideLength) {
		resolution = outputSideLength;
	}

	/**
	 * Writes only the stop at key 0. Other stops remain, and any earlier key 0 color is replaced.
	 */
	public void setSolidColor(int color) {
		dirty = true;
		stops.put(0f, color);
	}

	public void setBounds(float left, float top, float right, float bottom) {
		dirty = true;
		startX = left;
		startY = top;
		endX = right;
		endY = bottom;
	}

	public void setType(int type) {
		dirty = true;
		this.type = type;
	}

	@Override
	public String toString() {
		// Any type other than 1, 2 or 3 leaves info null, so null is returned.
		String info = null;
		if (1 == type) {
			info = String.format(Locale.US, "[SolidColorPattern %d, color 0x%08X", hashCode(), getFirstColor());
		}
		else if (2 == type) {
			info = String.format(Locale.US, "[LinearGradientColorPattern %d, position (%f, %f) ~ (%f, %f), color",
					hashCode(), startX, startY, endX, endY);
			float[] positions = getPositions();
			int[] colors = getColors();
			for (int i = 0; i < positions.length; i++) {
				info = info + String.format(Locale.US, " (%f, color 0x%X)", positions[i], colors[i]);
			}
			info += "]";
		}
		else if (3 == type) {
			info = String.format(Locale.US, "[RadialGradientColorPattern %d, center (%f, %f), radius %f, color",
					hashCode(), startX, startY, radius);
			float[] positions = getPositions();
			int[] colors = getColors();
			for (int i = 0; i < positions.length; i++) {
				info = info + String.format(Locale.US, " (%f, color 0x%X)", positions[i], colors[i]);
			}
			info += "]";
		}
		return info;
	}
}
