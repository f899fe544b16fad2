/*
 * Smooth-scrolls a RecyclerView so the target view ends centered in the visible box. The public
 * speed field can fix the scroll speed; left as NaN, the library's default speed is kept.
 */
package app.dialog;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class FixedSpeedSmoothScroller extends LinearSmoothScroller {

    public float speed = Float.NaN;

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        final int centerView = viewStart + (viewEnd - viewStart) / 2;
        final int centerBox = boxStart + (boxEnd - boxStart) / 2;
        // snapPreference is ignored and the two centers are aligned. For example, view 100..200 in
        // box 0..1000 gives 500 - 150 = 350.
        return centerBox - centerView;
    }

    @Override
    public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        if (Float.isNaN(speed)) {
            return super.calculateSpeedPerPixel(displayMetrics);
        }
        return speed / displayMetrics.densityDpi;
    }

    public FixedSpeedSmoothScroller(Context context) {
        super(context);
    }
}
