package com.torletro.cesar.glfxwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.effect2.Effect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules the transitions and glitch effects rest on: the easing curves start at 0 and end at
 * 1 (reversed: 1 to 0; combined: meeting at the split), and a glitch's bursts depend only on the
 * time, so a frame drawn again after seeking back looks the same.
 */
@RunWith(RobolectricTestRunner.class)
public class EaseAndSurgeTest {

    @Test
    public void easingCurvesRunFromZeroToOne() {
        EaseFunction[] curves = {
                new EaseFunction.QuadraticEaseIn(), new EaseFunction.CubicEaseIn(),
                new EaseFunction.CubicEaseInOut(), new EaseFunction.QuinticEaseIn(),
                new EaseFunction.QuinticEaseInOut(), new EaseFunction.BackEaseIn(2.5f),
                new EaseFunction.ElasticEaseOut(0.4f), new EaseFunction.BounceEaseOut(),
                new EaseFunction.BounceEaseIn(),
        };
        for (EaseFunction f : curves) {
            assertEquals(f.getClass().getSimpleName(), 0f, f.getEasedValue(0f), 1e-4f);
            assertEquals(f.getClass().getSimpleName(), 1f, f.getEasedValue(1f), 1e-4f);
        }
        // The in-out curves pass the middle at the middle.
        assertEquals(0.5f, new EaseFunction.CubicEaseInOut().getEasedValue(0.5f), 1e-4f);
        // Back-ease pulls back first; elastic overshoots the end.
        assertTrue(new EaseFunction.BackEaseIn(2.5f).getEasedValue(0.2f) < 0f);
        assertTrue(new EaseFunction.ElasticEaseOut(0.4f).getEasedValue(0.2f) > 1f);

        EaseFunction reversed = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
        assertEquals(1f, reversed.getEasedValue(0f), 1e-4f);
        assertEquals(0f, reversed.getEasedValue(1f), 1e-4f);

        EaseFunction combined = new EaseFunction.CombinedEaseFunction(
                new EaseFunction.BackEaseIn(2.5f), new EaseFunction.ElasticEaseOut(0.2f), 0.4f);
        assertEquals(0f, combined.getEasedValue(0f), 1e-4f);
        assertEquals(0.5f, combined.getEasedValue(0.4f), 1e-4f);
        assertEquals(1f, combined.getEasedValue(1f), 1e-4f);
    }

    private static float[] distortionAt(GlitchEffect_ContinuousBase fx, long timeUs) {
        fx.updateDistortionParameters(timeUs, 0, 10_000_000, 33_333, 0f, 1f);
        return Arrays.copyOf(fx.m_DistortionProgress, fx.m_sampleCount);
    }

    @Test
    public void glitchBurstsDependOnlyOnTheTime() {
        Map<String, Object> args = new HashMap<>();
        args.put("mGLFX", new Effect("GlitchEffect_BlackOut", "0", "Fx", null, null, null,
                GlitchEffect_BlackOut.class, null, null, null, null, true));
        GlitchEffect_BlackOut fx = new GlitchEffect_BlackOut(args);

        float[] first = distortionAt(fx, 4_200_000);
        distortionAt(fx, 7_000_000);
        distortionAt(fx, 500_000);
        assertArrayEquals(first, distortionAt(fx, 4_200_000), 0f);

        // Within a burst the strength rises and falls between the rest level and full strength.
        float max = 0f;
        for (long t = 0; t < 10_000_000; t += 33_333) {
            float v = distortionAt(fx, t)[0];
            assertTrue(v >= fx.m_fSurgeRatioBase - 1e-4f && v <= 1f + 1e-4f);
            max = Math.max(max, v);
        }
        assertTrue("a burst reaches near full strength", max > 0.9f);
    }
}
