/*
 * Samples a cubic Bezier curve and uses it as a lookup from x to y for animation timing. The
 * setters store the four control points and the resolution, and mark the curve dirty. rebuild then
 * fills samples with points at evenly spaced curve parameters, and each point keeps its parameter
 * in time. valueAt finds the two samples around the input, estimates the curve parameter there
 * linearly and evaluates the exact curve y. Call rebuild after any change, because valueAt reads
 * samples as they stand.
 */
package anim.curve;

import java.util.ArrayList;
import java.util.List;

public class BezierCurve {
	// Point-sample representation of the Bezier curve
	public List<Point2> samples = new ArrayList<Point2>();

	// Control-point representation of the Bezier curve
	public Point2 controls[];

	public List<Point2> keys = new ArrayList<Point2>();
	public List<Point2> values = new ArrayList<Point2>();

	public List<Float> valueTimes = new ArrayList<Float>();

	public List<Point2> tangentsIn = new ArrayList<Point2>();
	public List<Float> weights = new ArrayList<Float>();
	public List<Point2> tangentsOut = new ArrayList<Point2>();

	public int precision;
	public int resolution;
	/**
	 * Starts false, so rebuild does nothing until a setter marks the curve as changed.
	 */
	public boolean dirty;
	/**
	 * Index of the sample that the last valueAt call stopped at, so that rising inputs scan
	 * forward instead of restarting.
	 */
	public int searchIndex = 0;

	public static class Point2 {

		public float x;
		public float y;
		public float time;

		public Point2() {
			x = 0;
			y = 0;
			time = 0;
		}

		public void copyFrom(Point2 i_other) {
			x = i_other.x;
			y = i_other.y;
			time = i_other.time;
		}

	}

	public BezierCurve() {
		// controls[0] and controls[3] are the end points, and controls[1] and controls[2] are the
		// inner control points, in the order rebuild and valueAt pass them to bezierPoint.
		controls = new Point2[4];
		controls[0] = new Point2();
		controls[1] = new Point2();
		controls[2] = new Point2();
		controls[3] = new Point2();
	}

	/*
	 * i_point0 and i_point1 are the end points, i_point2 and i_point3 the control points
	 */
	public Point2 bezierPoint(float time, Point2 i_point0, Point2 i_point1, Point2 i_point2, Point2 i_point3) {
		Point2 ret = new Point2();

		// control points coinciding with the end points give a straight line
		if (i_point0.x == i_point2.x && i_point0.y == i_point2.y &&
				i_point1.x == i_point3.x && i_point1.y == i_point3.y) {
			ret.x = i_point0.x * (1.0f - time) + i_point1.x * time;
			ret.y = (1.0f - time) * i_point0.y + time * i_point1.y;
			return ret;
		} else {
			// Cubic Bernstein weights; at time 0.5 they are 0.125, 0.375, 0.375 and 0.125.
			float s = 1 - time;

			float g = s * s * s;
			float h = 3 * s * s * time;
			float k = 3 * s * time * time;
			float j = time * time * time;

			ret.x = g * i_point0.x + h * i_point2.x + k * i_point3.x + j * i_point1.x;
			ret.y = g * i_point0.y + h * i_point2.y + k * i_point3.y + j * i_point1.y;
			return ret;
		}
	}

	public void rebuild() {
		if (!dirty)
			return;

		samples.clear();

		// Produces resolution + 1 samples, both ends included; resolution 4 gives parameters 0,
		// 0.25, 0.5, 0.75 and 1.
		for (int i = 0; i <= resolution; i++) {
			Point2 point = bezierPoint((float)i / resolution,
					controls[0], controls[3], controls[1], controls[2]);
			point.time = (float)i / resolution;
			samples.add(point);
		}

		dirty = false;
	}

	public float valueAt(float time) {
		float value = Float.NaN;

		if (samples.isEmpty())
			return value;

		Point2 first = samples.get(0);
		Point2 point1, point2;
		int count;

		// Inputs outside the sampled x range clamp to the end y values; the scan below assumes
		// samples are ordered by increasing x.
		if (time < first.x) {
			return first.y;
		}

		Point2 last = samples.get(samples.size() - 1);

		if (time > last.x) {
			return last.y;
		}

		// resume the search from the last position unless time moved backwards
		count = samples.size();
		// Restart from the first sample when the cached index is out of range or the input moved
		// before the previous sample.
		if (searchIndex >= count) {
			searchIndex = 0;
		} else if ((searchIndex > 0) && time < samples.get((searchIndex - 1)).x) {
			searchIndex = 0;
		}

		while (true) {
			if (searchIndex >= count)
				return value;
			point2 = samples.get(searchIndex);
			if (time == point2.x) {
				value = point2.y;
				return value;
			} else if (time < point2.x) {
				break;
			} else {
				searchIndex++;
			}
		}
		// searchIndex is at least 1 here, because an input equal to first.x returns inside the
		// loop.
		point1 = samples.get((searchIndex - 1));
		float t = 0;
		float x0 = point1.x, x1 = point2.x;
		// Maps the input linearly onto the curve parameters stored with the two neighbouring
		// samples.
		t = interpolate(time, x0, x1, point1.time, point2.time);

		Point2 p0 = controls[0];
		Point2 p1 = controls[3];

		Point2 p2 = controls[1];
		Point2 p3 = controls[2];

		value = bezierPoint(t, p0, p1, p2, p3).y;
		return value;
	}

	public boolean setControls(Point2[] points, int i_points_count) {
		// Any other count returns false and leaves the controls unchanged; the values are copied
		// into the existing points, so the caller's array is not kept.
		if (4 != i_points_count)
			return false;

		controls[0].copyFrom(points[0]);
		controls[1].copyFrom(points[1]);
		controls[2].copyFrom(points[2]);
		controls[3].copyFrom(points[3]);

		dirty = true;
		return true;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
		dirty = true;
	}

	public boolean setResolution(int resolution) {
		this.resolution = resolution;
		dirty = true;
		return true;
	}

	/**
	 * Same cubic as bezierPoint for one coordinate: p0 and p1 are the ends, p2 and p3 the inner
	 * controls.
	 */
	public float cubicBezier(float time, float p0, float p1, float p2, float p3) {
		float s = 1 - time;
		float g = s * s * s;
		float h = 3 * s * s * time;
		float k = 3 * s * time * time;
		float j = time * time * time;
		return g * p0 + h * p2 + k * p3 + j * p1;
	}

	public float interpolate(float x, float x0, float x1, float y0, float y1) {
		// Maps x linearly from [x0, x1] onto [y0, y1]; x 0.5 in [0, 1] onto [0.2, 0.4] gives 0.3.
		// Equal x0 and x1 give a zero divisor.
		return y0 + (y1 - y0) * (x - x0) / (x1 - x0);
	}

}
