package app.effect2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Keyframed parameters follow the effect's progress: between two keyframes the value is
 * interpolated, outside them it holds the nearest keyframe.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyframeParamTest {

    @Test
    public void floatParamInterpolatesBetweenKeyframesAndHoldsOutside() {
        FloatParam p = new FloatParam(1f, 0f, 0f);
        p.setInterpolationName(EffectParam.Interpolation.LINEAR.toString());
        p.addKeyFrame(0.2f, 1f);
        p.addKeyFrame(0.6f, 5f);

        p.setProgress(0.4f);
        assertEquals(3f, p.getValue(), 1e-4f);
        p.setProgress(0.1f);
        assertEquals(1f, p.getValue(), 1e-4f);
        p.setProgress(0.9f);
        assertEquals(5f, p.getValue(), 1e-4f);
        // Sampling goes back in time as well as forward.
        assertEquals(2f, p.getValueAt(0.3f), 1e-4f);
    }

    @Test
    public void copyOfAFixedParamStaysFixed() {
        FloatParam p = new FloatParam(1f, 0f, 2f);
        p.setInterpolationName(EffectParam.Interpolation.NONE.toString());
        p.addKeyFrame(0.2f, 1f);
        p.addKeyFrame(0.6f, 5f);

        FloatParam copy = (FloatParam) p.copy();
        copy.setProgress(0.4f);
        assertEquals(2f, copy.getValue(), 1e-4f);
    }
}
