/*
 * Maps a duration in milliseconds to one of ten coarse labels by testing ascending upper bounds,
 * each exclusive, so 3000 gives "3-5s" and 59999 gives "30s-1m"; negative values land in "<3s".
 */
package analytics;

public class DurationBucket {
    public static String format(long duration) {
        if (duration < 3000) {
            return "<3s";
        } else if (duration < 5000) {
            return "3-5s";
        } else if (duration < 10000) {
            return "5-10s";
        } else if (duration < 15000) {
            return "10-15s";
        } else if (duration < 30000) {
            return "15-30s";
        } else if (duration < 60000) {
            return "30s-1m";
        } else if (duration < 180000) {
            return "1m-3m";
        } else if (duration < 300000) {
            return "3m-5m";
        } else if (duration < 600000) {
            return "5m-10m";
        } else {
            return ">10m";
        }
    }
}
