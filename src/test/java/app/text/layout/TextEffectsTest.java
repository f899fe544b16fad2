package app.text.layout;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.effect2.Effect;
import app.effect2.IntParam;
import app.effect2.ParamSelection;
import app.timeline.TextStyle;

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

    /** A title template giving both face colours but no colour count keeps the plain face. */
    @Test
    public void templateWithFaceColoursButNoCountMakesItsTitle() {
        Effect template = new Effect("Default", "0", "Title", null, null, null, null, null, null, null, null, false);
        addRed(template, "faceColor1", "faceColor2");
        TextStyle title = new TextStyle(template);
        assertEquals(Color.WHITE, title.getRenderer().getFaceColor().colors[0]);
    }

    /** A template giving face and border colours with their counts but no gradient makes its title. */
    @Test
    public void templateWithColourCountsButNoGradientMakesItsTitle() {
        Effect template = new Effect("Default", "0", "Title", null, null, null, null, null, null, null, null, false);
        addRed(template, "faceColor1", "faceColor2", "borderColor1", "borderColor2");
        for (String name : new String[] { "faceColorNum", "borderColorNum" }) {
            IntParam count = new IntParam(2, 0, 2);
            count.setUniformName(name);
            template.addParameter(count);
        }
        TextStyle title = new TextStyle(template);
        assertEquals(Color.WHITE, title.getRenderer().getFaceColor().colors[0]);
    }

    /** A template's bold font style reaches the typeface built for its font. */
    @Test
    public void templateFontIsBuiltWithItsStyle() {
        Effect template = new Effect("Default", "0", "Title", null, null, null, null, null, null, null, null, false);
        ParamSelection font = new ParamSelection(0, new String[] { "serif" }, 0);
        font.setUniformName("font");
        template.addParameter(font);
        IntParam style = new IntParam(3, 0, Typeface.BOLD);
        style.setUniformName("fontStyle");
        template.addParameter(style);
        assertEquals(Typeface.BOLD, new TextStyle(template).getTypeface().getStyle());
    }

    /** Gives the template a red colour under each name. */
    private static void addRed(Effect template, String... names) {
        for (String name : names) {
            ParamSelection color = new ParamSelection(0, new String[] { "#FF0000" }, 0);
            color.setUniformName(name);
            template.addParameter(color);
        }
    }
}
