/*
 * Maps a progress t, normally 0..1, to an eased value through one abstract method. The concrete
 * curves are polynomial, exponential-sine or piecewise-parabola formulas. The last two classes
 * wrap other curves, mirroring one in time or chaining two across a split point, and call them on
 * every evaluation, so curves compose freely, as GlitchEffect_ContinuousBase does with a reversed
 * cubic.
 */
package com.torletro.cesar.glfxwrapper;

/**
 * Easing curves for the transitions: each maps progress 0..1 to an eased value, 0 at the start
 * and 1 at the end (overshooting curves leave 0..1 on the way).
 */
public abstract class EaseFunction {

    public abstract float getEasedValue(float t);

    public static class QuadraticEaseIn extends EaseFunction {
        @Override
        public float getEasedValue(float t) {
            return t * t;
        }
    }

    public static class CubicEaseIn extends EaseFunction {
        @Override
        public float getEasedValue(float t) {
            return t * t * t;
        }
    }

    public static class CubicEaseInOut extends EaseFunction {
        @Override
        public float getEasedValue(float t) {
            // The two cubic halves meet at t = 0.5 with value 0.5: 4·0.125 = 0.5, and with f = -1,
            // 0.5·(-1) + 1 = 0.5. At t = 0.75, f = -0.5 gives 0.9375.
            if (t < 0.5f) {
                return 4f * t * t * t;
            }
            float f = 2f * t - 2f;
            return 0.5f * f * f * f + 1f;
        }
    }

    public static class QuinticEaseIn extends EaseFunction {
        @Override
        public float getEasedValue(float t) {
            return t * t * t * t * t;
        }
    }

    public static class QuinticEaseInOut extends EaseFunction {
        @Override
        public float getEasedValue(float t) {
            if (t < 0.5f) {
                // 16·t^5 also reaches 0.5 at t = 0.5, where the mirrored branch (f = -1) meets it.
                return 16f * t * t * t * t * t;
            }
            float f = 2f * t - 2f;
            return 0.5f * f * f * f * f * f + 1f;
        }
    }

    /** Pulls back by overshoot before moving forward. */
    public static class BackEaseIn extends EaseFunction {
        private final float overshoot;

        public BackEaseIn(float overshoot) {
            this.overshoot = overshoot;
        }

        @Override
        public float getEasedValue(float t) {
            // The bracket is negative while t < overshoot / (overshoot + 1), so the value dips
            // below 0 first. With overshoot 1, t = 0.25 gives 0.0625·(-0.5) = -0.03125, and t = 1
            // gives exactly 1.
            return t * t * ((overshoot + 1f) * t - overshoot);
        }
    }

    /** Overshoots the end and settles in a decaying spring; period is the spring's period. */
    public static class ElasticEaseOut extends EaseFunction {
        private final float period;

        public ElasticEaseOut(float period) {
            this.period = period;
        }

        @Override
        public float getEasedValue(float t) {
            // The ends are pinned; at t = 1 the formula would still leave 2^-10, about 0.001, of
            // swing.
            if (t <= 0f) {
                return 0f;
            }
            if (t >= 1f) {
                return 1f;
            }
            // The quarter-period shift makes the sine -1 near t = 0, so the curve starts from 0
            // before its decaying swing overshoots 1.
            float s = period / 4f;
            return (float) (Math.pow(2.0, -10.0 * t) * Math.sin((t - s) * (2.0 * Math.PI) / period)) + 1f;
        }
    }

    /** Lands like a dropped ball: three shrinking bounces before resting at 1. */
    public static class BounceEaseOut extends EaseFunction {
        @Override
        public float getEasedValue(float t) {
            // Four parabolas of curvature 7.5625 (2.75 squared), breaking at 1, 2 and 2.5 over
            // 2.75. The first reaches exactly 1 at t = 1/2.75. At t = 1 the last gives
            // 7.5625·(0.125/2.75)² + 0.984375 = 1.
            if (t < 1f / 2.75f) {
                return 7.5625f * t * t;
            } else if (t < 2f / 2.75f) {
                t -= 1.5f / 2.75f;
                return 7.5625f * t * t + 0.75f;
            } else if (t < 2.5f / 2.75f) {
                t -= 2.25f / 2.75f;
                return 7.5625f * t * t + 0.9375f;
            }
            t -= 2.625f / 2.75f;
            return 7.5625f * t * t + 0.984375f;
        }
    }

    public static class BounceEaseIn extends EaseFunction {
        private final BounceEaseOut out = new BounceEaseOut();

        @Override
        public float getEasedValue(float t) {
            // Mirrored in time and value, so the bounces come first and t = 0 maps to 1 - out(1) =
            // 0.
            return 1f - out.getEasedValue(1f - t);
        }
    }

    /** Runs function backwards: 1 at the start, 0 at the end. */
    public static class ReversedEaseFunction extends EaseFunction {
        private final EaseFunction function;

        public ReversedEaseFunction(EaseFunction function) {
            this.function = function;
        }

        @Override
        public float getEasedValue(float t) {
            return function.getEasedValue(1f - t);
        }
    }

    /**
     * first covers the way to the half (until progress split), second the rest.
     */
    public static class CombinedEaseFunction extends EaseFunction {
        private final EaseFunction first;
        private final EaseFunction second;
        private final float split;

        public CombinedEaseFunction(EaseFunction first, EaseFunction second) {
            this(first, second, 0.5f);
        }

        public CombinedEaseFunction(EaseFunction first, EaseFunction second, float split) {
            this.first = first;
            this.second = second;
            this.split = split;
        }

        @Override
        public float getEasedValue(float t) {
            // Each part gets its own full 0..1 input and half the output. With split 0.4, t = 0.2
            // gives 0.5·first(0.5), and t = 0.7 gives 0.5 + 0.5·second(0.5).
            if (t < split) {
                return 0.5f * first.getEasedValue(t / split);
            }
            return 0.5f + 0.5f * second.getEasedValue((t - split) / (1f - split));
        }
    }
}
