package app.text.layout;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Title text layers drawn into bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEffectsTest {

    @Test
    public void shadowWithBlurRadiusIsCreated() {
        Bitmap text = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        TextEffects.PositionedBitmap shadow =
                TextEffects.createShadowBitmap(text, 10, 10, Color.BLACK, 0f, 0, 2f, false, 1f);
        // 10 plus the radius 2 and the blur padding 2 on each axis.
        assertEquals(14, shadow.bitmap.getWidth());
    }
}
