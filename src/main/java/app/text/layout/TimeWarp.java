/*
 * Maps between timeline time and media time for a clip played from markIn to markOut at a constant
 * speed, optionally with linear speed ramps at the start and end. The timeline span splits into
 * ease-in, normal and ease-out segments. On a ramp the speed moves linearly between easeInSpeed or
 * easeOutSpeed and speed, so the media covered is the average speed times the ramp length.
 * setSpeed derives segment durations from a speed through recalculateDurations, and setDuration
 * works back from a target length through solveSpeed. getMediaTime and getRelativeTimelinePosition
 * then convert positions using the fields these leave behind, so the segments must be recomputed
 * after the marks or flags change.
 */
package app.text.layout;

public class TimeWarp {

    public boolean easeIn;
    public boolean easeOut;
    public long markIn;
    public long markOut;
    public long easeInDuration;
    public long easeInMediaTime;
    public long easeOutDuration;
    public long easeOutMediaTime;
    public long normalSpeedDuration;
    public long normalMediaTime;
    public double speed;
    public double easeInSpeed;
    public double easeOutSpeed;
    /**
     * Timeline length of each enabled ramp, until a boundary case shortens it.
     */
    public final long unitDuration = 1000 * 1000;

    /**
     * Starts at speed 1 with ramps of unitDuration and computes the segments immediately, so a
     * fresh instance is usable without a setter call.
     */
    public TimeWarp(long markIn, long markOut, boolean easeIn, boolean easeOut) {
        this.easeInDuration = 0;
        this.easeInMediaTime = 0;
        this.easeOutDuration = 0;
        this.easeOutMediaTime = 0;
        this.normalSpeedDuration = 0;
        this.normalMediaTime = 0;
        this.speed = 1.0;
        this.easeInSpeed = 1.0;
        this.easeOutSpeed = 1.0;

        log("TimeWarp, markIn %d, markOut %d, easeIn %b, easeOut %b", markIn, markOut, easeIn, easeOut);

        this.markIn = markIn;
        this.markOut = markOut;

        this.easeIn = easeIn;

        if (this.easeIn) {
            this.easeInDuration = unitDuration;
        } else {
            this.easeInDuration = 0;
        }

        this.easeOut = easeOut;
        if (this.easeOut) {
            this.easeOutDuration = unitDuration;
        } else {
            this.easeOutDuration = 0;
        }

        recalculateDurations();
    }

    /**
     * Timeline length the clip would have at the given speed, computed on a throwaway instance.
     */
    public static long getTimeWarpDuration(long markIn, long markOut, boolean easeIn, boolean easeOut, double speed) {
        TimeWarp timeWarp = new TimeWarp(markIn, markOut, easeIn, easeOut);
        timeWarp.setSpeed(speed);
        long timelineDuration = timeWarp.getTotalDuration();

        logStatic("getTimeWarpDuration: %d", timelineDuration);
        return timelineDuration;
    }

    //========================  Duration ==============================

    public final void recalculateDurations() {
        // Ramp media is the trapezoid area (rampSpeed + speed) * rampDuration / 2; e.g. speed 2
        // over a 1,000,000 ramp covers 1,500,000 of media. The normal case keeps both ramps when
        // the media remaining for the middle segment is not negative and each ramp uses at most
        // half the media; the rest plays at speed.
        long mediaTimeDuration = markOut - markIn;

        log("calculateDuration, mediaTime %d, speed %.3f, easeIn %b, easeOut %b", mediaTimeDuration, speed, easeIn, easeOut);

        if (easeIn) {
            easeInMediaTime = (long) ((easeInSpeed + speed) * easeInDuration / 2.0);
        } else {
            easeInMediaTime = 0;
            easeInDuration = 0;
        }

        if (easeOut) {
            easeOutMediaTime = (long) ((easeOutSpeed + speed) * easeOutDuration / 2.0);
        } else {
            easeOutMediaTime = 0;
            easeOutDuration = 0;
        }

        normalMediaTime = mediaTimeDuration - easeInMediaTime - easeOutMediaTime;

        // Otherwise each enabled ramp takes exactly half the media, and its duration shrinks to
        // keep the same average speed. Example: media 1,000,000, speed 2 and both ramps gives each
        // ramp 500,000 of media over 333,333 units, with normal 0 and a total of 666,666.
        if (normalMediaTime >= 0 && (easeInMediaTime * 2 <= mediaTimeDuration) && (easeOutMediaTime * 2 <= mediaTimeDuration)) {
            log("  Normal case");
            normalSpeedDuration = (long) (normalMediaTime / speed);
        } else {
            log("  Boundary case");

            if (easeIn) {
                easeInMediaTime = mediaTimeDuration / 2;
                easeInDuration = (long) ((double) easeInMediaTime * 2.0 / (double)(easeInSpeed + speed));
            }

            if (easeOut) {
                easeOutMediaTime = mediaTimeDuration / 2;
                easeOutDuration = (long) ((double) easeOutMediaTime * 2.0 / (double)(easeOutSpeed + speed));
            }

            normalMediaTime = mediaTimeDuration - easeInMediaTime - easeOutMediaTime;

            if (normalMediaTime > 0) {
                normalSpeedDuration = (long) (normalMediaTime / speed);
            } else {
                normalSpeedDuration = 0;
            }
        }

        log("== result: easeIn duration %d, easeOut duration %d, normalSpeed duration %d", easeInDuration, easeOutDuration, normalSpeedDuration);
        log("           total duration %d", getTotalDuration());
    }

    /**
     * Finds the speed that makes the total timeline length equal duration. With ramps of
     * unitDuration the media equation is linear: M = easeInSpeed*Din/2 + easeOutSpeed*Dout/2 +
     * speed*(N + (Din + Dout)/2). Example: M 10,000,000 and duration 6,000,000 with both ramps
     * gives N 4,000,000 and speed 9,000,000 / 5,000,000 = 1.8.
     */
    public final void solveSpeed(long duration) {
        double A;
        double B;
        double C;
        long mediaTimeDuration = markOut - markIn;

        easeInDuration = easeIn? unitDuration : 0;
        easeOutDuration = easeOut? unitDuration : 0;

        log("calculateSpeed, mediaTime %d, duration %d, easeIn %b, easeOut %b", mediaTimeDuration, duration, easeIn, easeOut);

        normalSpeedDuration = duration - easeInDuration - easeOutDuration;
        if (normalSpeedDuration >= 0) {
            log("    Normal case");
            speed = ((double) mediaTimeDuration - (easeInSpeed * easeInDuration + easeOutSpeed * easeOutDuration) / 2.0) / ((double) normalSpeedDuration + (double) (easeInDuration + easeOutDuration) / 2.0);

            log("== result, speed %.3f", speed);
        } else {
            log("    Invalid normal speed duration %d, reset speed", normalSpeedDuration);

            speed = -1.0;
        }

        // These locals shadow the fields. They only test whether the found speed would make a ramp
        // exceed half the media, which is the condition for the boundary case in
        // recalculateDurations.
        long easeInMediaTime = 0;
        long easeOutMediaTime = 0;
        if (easeIn) {
            easeInMediaTime = (long) ((easeInSpeed + speed) * easeInDuration / 2.0);
        }

        if (easeOut) {
            easeOutMediaTime = (long) ((easeOutSpeed + speed) * easeOutDuration / 2.0);
        }

        if ((easeInMediaTime * 2 > mediaTimeDuration)) {
            log("    Invalid easingIn mediaTime %d, reset speed", easeInMediaTime);
            speed = -1.0;
        } else if ((easeOutMediaTime * 2 > mediaTimeDuration)) {
            log("    Invalid easingOut mediaTime %d, reset speed", easeOutMediaTime);
            speed = -1.0;
        }

        // Solves the boundary-case model, where each ramp takes half the media, for speed s. With
        // both ramps T = M/(easeInSpeed + s) + M/(easeOutSpeed + s); with one ramp T =
        // M/(rampSpeed + s) + M/(2s). Clearing denominators gives A s² + B s + C = 0. Without
        // ramps all coefficients are 0, so the case is rejected.
        if (!(speed > 0)) {
            if (easeIn && easeOut) {
                log("    Boundary case: easeIn + easeOut");

                A = duration;
                B = (easeInSpeed + easeOutSpeed) * duration - mediaTimeDuration * 2.0;
                C = duration * easeInSpeed * easeOutSpeed - mediaTimeDuration * (easeInSpeed + easeOutSpeed);
            } else if (easeIn) {
                log("    Boundary case: easeIn + normalSpeed");

                A = 2 * duration;
                B = 2 * duration * easeInSpeed - 3 * mediaTimeDuration;
                C = -mediaTimeDuration * easeInSpeed;
            } else if (easeOut) {
                log("    Boundary case: normalSpeed + easeOut");

                A = duration * 2;
                B = 2 * duration * easeOutSpeed - 3 * mediaTimeDuration;
                C = -mediaTimeDuration * easeOutSpeed;
            } else {
                A = 0;
                B = 0;
                C = 0;
            }

            double dec = B * B - 4 * A * C;
            if (dec > 0) {
                dec = (double) Math.sqrt(dec);
                double a = (-B + dec) / (2.0 * A);

                // The larger root is preferred when it is not negative.
                if (a >= 0) {
                    speed = a;
                } else {
                    speed = (-B - dec) / (2.0 * A);
                }

                log("== result, speed %.3f", speed);
            } else {
                log("== result, invalid case");
                speed = -1.0;
            }
        }

        // If no positive speed is found, both ramp flags are cleared for good and the clip plays
        // at the constant speed M / duration, e.g. 10,000,000 over 4,000,000 gives 2.5.
        if (speed > 0) {
            recalculateDurations();
        } else {
            easeIn = false;
            easeOut = false;
            speed = (double)mediaTimeDuration / (double)duration;
            log("== invalid case, just ignore easing and using speed %.3f", speed);
            recalculateDurations();
        }
    }

    /**
     * Mean of the ramp's end speeds; the ramp's media equals this times the ramp duration because
     * the speed changes linearly.
     */
    public double getAverageEaseInSpeed() {
        return (easeInSpeed + speed) / 2.0;
    }

    public double getAverageEaseOutSpeed() {
        return (speed + easeOutSpeed) / 2.0;
    }

    public long getTotalDuration() {
        return easeInDuration + normalSpeedDuration + easeOutDuration;
    }

    public long getEaseInDuration() {
        return easeInDuration;
    }

    public long getEaseInMediaTime() {
        return easeInMediaTime;
    }

    public long getEaseOutDuration() {
        return easeOutDuration;
    }

    public long getMarkIn() {
        return markIn;
    }

    public long getMarkOut() {
        return markOut;
    }

    /**
     * Integrates speed up to timelinePosition. On the ease-in ramp the current speed is
     * easeInSpeed + (speed - easeInSpeed)*t/Din, and the media is the trapezoid (easeInSpeed +
     * current)*t/2. The normal segment adds speed per unit, and on the ease-out ramp the speed
     * moves linearly from speed toward easeOutSpeed. Example: easeInSpeed 1, speed 2, Din
     * 1,000,000 and t 500,000 give current speed 1.5 and markIn + 625,000.
     */
    public long getMediaTime(long timelinePosition) {
        long mediaTime = markIn;
        if (easeIn || easeOut) {
            if (timelinePosition > easeInDuration) {
                mediaTime += easeInMediaTime;

                if (timelinePosition > (easeInDuration + normalSpeedDuration)) {
                    mediaTime += normalMediaTime;

                    double refTimeLength = easeOutDuration == 0 ? speed : speed + (((easeOutSpeed - speed) * (double) (timelinePosition - easeInDuration - normalSpeedDuration)) / (double) (easeOutDuration));
                    mediaTime += (long) ((speed + refTimeLength) * (double) (timelinePosition - easeInDuration - normalSpeedDuration) / 2.0);
                } else {
                    mediaTime += (long) (speed * (timelinePosition - easeInDuration));
                }
            } else {
                double speedDuration_1 = easeInSpeed + ((speed - easeInSpeed) * (double) (timelinePosition)) /  (double) easeInDuration;
                mediaTime += (long) ((easeInSpeed + speedDuration_1) * (double) (timelinePosition) / 2.0);
            }
        } else {
            // Without ramps this is a single multiply, so position 0 maps to markIn.
            mediaTime += (long) (speed * timelinePosition);
        }

        log("getMediaTime (%d), result mediaTime %d", timelinePosition, mediaTime);

        return mediaTime;
    }

    public long getNormalMediaTime() {
        return normalMediaTime;
    }

    /**
     * Inverse of getMediaTime. Inside a ramp, media m after u units is s0*u + (s1 - s0)*u²/(2D),
     * so the code solves A u² + B u + C = 0 with A = (s1 - s0)/D, B = 2*s0 and C = -2m, taking the
     * non-negative root. Example: easeInSpeed 1, speed 2, Din 1,000,000 and media 625,000 give u =
     * 500,000.
     */
    public long getRelativeTimelinePosition(long mediaTime) {
        long relativeMediaTime = mediaTime - markIn;
        long result = 0;

        if (easeIn || easeOut) {
            double A;
            double B;
            double C;
            double b;

            if (relativeMediaTime > easeInMediaTime) {
                result += easeInDuration;

                if (relativeMediaTime > easeInMediaTime + normalMediaTime) {
                    result += normalSpeedDuration;
                    A = easeOutDuration == 0 ? 0 : (easeOutSpeed - speed) / (double)easeOutDuration;
                    B = 2.0 * speed;
                    C = -2.0 * (relativeMediaTime - easeInMediaTime - normalMediaTime);

                    double dets = B * B - 4.0 * A * C;

                    if (dets > 0) {
                        double sqrt = (double) Math.sqrt(dets);
                        double a = (-B + sqrt) / (2.0 * A);
                        double c = (-B - sqrt) / (2.0 * A);

                        // Equal ramp and normal speeds make A zero, so the linear solution m /
                        // speed is used instead of dividing by zero.
                        if (A == 0) {
                            result += (long) (-C / B);
                        } else if (a >= 0) {
                            result += (long) a;
                        } else {
                            result += (long) c;
                        }
                    } else {
                        log("getRelativeTimelinePosition, invalid case");
                        // With no real root, the position is clamped to the end of the ease-out
                        // ramp.
                        result += easeOutDuration;
                    }
                } else {
                    // On the normal segment, the media past the ease-in ramp is divided by speed.
                    result += (long) ((relativeMediaTime - easeInMediaTime) / speed);
                }
            } else {
                A = (speed - easeInSpeed) / (double)easeInDuration;
                B = 2.0 * easeInSpeed;
                C = -2.0 * relativeMediaTime;

                double dets = B * B - 4.0 * A * C;

                if (dets > 0) {
                    b = (double) Math.sqrt(dets);
                    double a = (-B + b) / (2.0 * A);
                    double c = (-B - b) / (2.0 * A);

                    if (A == 0) {
                        result = (long) (-C / B);
                    } else if (a >= 0) {
                        result = (long) a;
                    } else {
                        result = (long) c;
                    }
                } else {
                    // With no real root on the ease-in ramp, the result stays 0.
                    log("getRelativeTimelinePosition, invalid case");
                }
            }
        } else {
            result = (long) (relativeMediaTime / speed);
        }

        log("getRelativeTimelinePosition (%d), result timelinePosition %d", mediaTime, result);

        return result;
    }

    /**
     * True when timeline time does not map one to one onto media time: a speed other than 1 or a
     * ramp at either end. Cuts of one video link only when this agrees.
     */
    public boolean isDirty() {
        return speed != 1.0 || easeInDuration > 0 || easeOutDuration > 0;
    }

    public double getSpeed() {
        return speed;
    }

    //========================  Setter ==============================

    public void setDuration(long duration) {
        // solveSpeed may clear easeIn and easeOut when no speed fits the ramped model.
        log("setDuration %d", duration);
        solveSpeed(duration);
    }

    public void setSpeed(double speed) {
        log("setSpeed %.3f", speed);
        this.speed = speed;

        // Ramps are reset to unitDuration because an earlier boundary case may have shortened
        // them; recalculateDurations shortens them again if the new speed requires it.
        this.easeInDuration = easeIn ? unitDuration : 0;
        this.easeOutDuration = easeOut ? unitDuration : 0;
        recalculateDurations();
    }

    public static void logStatic(String format, Object... args) {

    }

    public final void log(String format, Object... args) {

    }
}
