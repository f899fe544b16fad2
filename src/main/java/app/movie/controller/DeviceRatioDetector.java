/*
 * Classifies the screen by comparing its width/height ratio with the portrait references 9/16, 3/4
 * and 9/20, and picks the nearest by relative distance.
 */
package app.movie.controller;

import android.graphics.Point;

import com.en.creative.video.editing.App;

public class DeviceRatioDetector {
    /** Detect aspect ratio according to it's base classification */
    public enum DeviceRatio {
        DEVICE_RATIO_20TO9,
        DEVICE_RATIO_16TO9,
        DEVICE_RATIO_4TO3,
        DEVICE_RATIO_UNDEFINED
    }

    /**
     * Ties go to the earlier check, 16:9 before 4:3 before 20:9. UNDEFINED is reached only when
     * minDist is NaN, as with a 0 x 0 screen size, because NaN equals nothing.
     */
    public DeviceRatio detectDeviceRatio() {
        Point p = App.getContextSource().getScreenSize();
        double aspectRatio = p.x * 1.0 / p.y;
        double dist16to9 = ratioDistance(0.5625, aspectRatio);
        double dist4to3 = ratioDistance(0.75, aspectRatio);
        double dist20to9 = ratioDistance(0.45, aspectRatio);
        double minDist = Math.min(Math.min(dist16to9, dist4to3), dist20to9);
        if (minDist == dist16to9) {
            return DeviceRatio.DEVICE_RATIO_16TO9;
        } else if (minDist == dist4to3) {
            return DeviceRatio.DEVICE_RATIO_4TO3;
        } else if (minDist == dist20to9) {
            return DeviceRatio.DEVICE_RATIO_20TO9;
        }
        return DeviceRatio.DEVICE_RATIO_UNDEFINED;
    }

    /**
     * Relative gap, 1 - smaller/larger, which is 0 for equal ratios: 0.5 against 0.5625 gives 1 -
     * 0.5/0.5625 ≈ 0.111.
     */
    public double ratioDistance(double ratio1, double ratio2) {
        if (ratio1 == ratio2) {
            return 0;
        }

        if (ratio1 > ratio2) {
            return 1 - ratio2 / ratio1;
        } else {
            return 1 - ratio1 / ratio2;
        }
    }
}
