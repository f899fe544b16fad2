package app.sticker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.effect.loader.EffectManager;
import app.effect.model.TransitionItem;
import app.effect2.Effect;
import app.effect2.EffectParam;
import gl.render.CropRotateRenderHandler;
import gl.render.ForeignRenderHandler;

/**
 * Transitions: every transition the panel lists but "none" is in the effect catalogue,
 * so its item carries the effect (it does not stay "loading", and the project load that reads
 * each listed effect's id finds one). Each builds as the render thread builds it:
 * the class its entry names (its own name's class, or the one class a loose name pairs with), or,
 * for an entry with no class, one quad drawing the entry's own shaders with the progress bound
 * to the shader's uniform.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitionCatalogueTest {

    @Test
    public void everyListedTransitionInTheCatalogueBuilds() throws Exception {
        EffectManager.getEffects().clear();
        assertTrue(EffectManager.readEffects(RuntimeEnvironment.getApplication()));
        int classes = 0;
        int shaders = 0;
        for (TransitionItem item : TransitionAdapter.createTransitions()) {
            String name = item.getPath();
            Effect effect = item.getSettings() == null ? null : item.getSettings().effect;
            if (name.equals(TransitionItem.createNone().getPath())) {
                continue;
            }
            assertNotNull(name, effect);
            assertEquals(name, effect.getName());
            Map<String, Object> args = new HashMap<>();
            args.put("mGLFX", effect);
            if (effect.getForeignClass() != null) {
                assertEquals(name, effect.getForeignClass(), new ForeignRenderHandler(args).delegate.getClass());
                classes++;
            } else {
                new CropRotateRenderHandler(args);
                assertTrue(name, effect.getFragmentShaderCode("fragment.glsl").contains("uniform float IDS_Tr_Param_Percentage_Name;"));
                assertNotNull(name, effect.getVertexShaderCode("vertex.glsl"));
                EffectParam progress = effect.getParameter("IDS_Tr_Param_Percentage_Name");
                assertEquals(name, EffectParam.BindMode.UNIFORM, progress.getInterpolation());
                assertEquals(name, "LINEAR", progress.getInterpolationName());
                shaders++;
            }
        }
        assertEquals(97 + 26, classes);
        assertEquals(43 + 107, shaders);
    }
}
