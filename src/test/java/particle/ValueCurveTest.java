package particle;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The keyframe curves that drive a particle's size, colour and emission over its progress:
 * linear between keys, the end values held outside them, looping past the last key, and colours
 * blended channel by channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ValueCurveTest {

    @Test
    @SuppressWarnings("unchecked")
    public void interpolatesBetweenKeysAndHoldsOrLoopsOutsideThem() {
        ValueCurve<Float> size = ValueCurve.forType(ValueCurve.ValueType.Float);
        assertEquals(7f, size.valueAt(0.5f, 7f), 0f);

        size.addKeyframe(0.25f, 1f);
        size.addKeyframe(0.75f, 3f);
        assertEquals(1f, size.valueAt(0.1f, 0f), 0f);
        assertEquals(2f, size.valueAt(0.5f, 0f), 1e-6f);
        assertEquals(3f, size.valueAt(0.75f, 0f), 0f);
        // Past the last key the progress wraps by its time: 1.0 - 0.75 = 0.25.
        assertEquals(1f, size.valueAt(1.0f, 0f), 1e-6f);

        ValueCurve<Integer> count = ValueCurve.forType(ValueCurve.ValueType.Int);
        count.addKeyframe(0f, 0);
        count.addKeyframe(1f, 3);
        assertEquals(Integer.valueOf(1), count.valueAt(0.5f, -1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loopingCurveWithAllKeysAtZeroHoldsItsValue() throws Exception {
        ValueCurve<Float> size = ValueCurve.forType(ValueCurve.ValueType.Float);
        size.addKeyframe(0f, 2f);
        size.addKeyframe(0f, 2f);
        // Read on a side thread, so a lookup that never returns fails here instead of hanging.
        FutureTask<Float> lookup = new FutureTask<>(() -> size.valueAt(0.5f, 0f));
        Thread thread = new Thread(lookup);
        thread.setDaemon(true);
        thread.start();
        assertEquals(2f, lookup.get(10, TimeUnit.SECONDS), 0f);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void blendsColoursChannelByChannel() {
        ValueCurve<Integer> color = ValueCurve.forType(ValueCurve.ValueType.Color);
        color.addKeyframe(0f, Color.argb(255, 0, 100, 200));
        color.addKeyframe(1f, Color.argb(55, 200, 100, 0));
        int middle = color.valueAt(0.5f, 0);
        assertEquals(155, Color.alpha(middle), 1);
        assertEquals(100, Color.red(middle), 1);
        assertEquals(100, Color.green(middle), 1);
        assertEquals(100, Color.blue(middle), 1);
    }
}
