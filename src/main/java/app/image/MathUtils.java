/*
 * Clamps values into a closed range and tests membership in a half-open range, for float, int and
 * long.
 */
package app.image;

public class MathUtils
{

    public static float clampFloat(float value, float min, float max)
    {
        // Math.min is applied last, so when min > max the result is always max; clampFloat(5, 10,
        // 3) gives 3. A NaN value passes through both calls and comes back as NaN.
        return Math.min(Math.max(min, value), max);
    }

    public static int clampInt(int value, int min, int max)
    {
        return Math.min(Math.max(min, value), max);
    }

    public static long clampLong(long value, long min, long max)
    {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * min<=value<max
     */
    public static boolean inRangeInt(int value, int min, int max)
    {
        // inRangeInt(10, 0, 10) is false, while clampInt(10, 0, 10) gives 10. A NaN float is never
        // in range.
        return min <= value && value < max;
    }

    public static boolean inRangeFloat(float value, float min, float max)
    {
        return min <= value && value < max;
    }

    public static boolean inRangeLong(long value, long min, long max)
    {
        return min <= value && value < max;
    }

    /*
     * The same clamps under the overloaded name other callers use.
     */
    public static float clamp(float value, float min, float max)
    {
        return clampFloat(value, min, max);
    }

    public static int clamp(int value, int min, int max)
    {
        return clampInt(value, min, max);
    }
}
