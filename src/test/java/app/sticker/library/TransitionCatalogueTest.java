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
import gl.render.ForeignRenderHandler;

/**
 * Transitions (job 39): every transition the panel lists that has a class among the effect
 * classes is in the effect catalogue, so its item carries the effect (it does not stay
 * "loading"), and the catalogue's class builds into a render handler.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitionCatalogueTest {

    @Test
    public void everyListedTransitionWithAClassLoadsAndBuilds() throws Exception {
        EffectManager.getEffects().clear();
        assertTrue(EffectManager.readEffects(RuntimeEnvironment.getApplication()));
        int built = 0;
        for (TransitionItem item : TransitionAdapter.createTransitions()) {
            String name = item.getPath();
            Class<?> cls;
            try {
                cls = Class.forName("com.torletro.cesar.glfxwrapper." + name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            assertNotNull(name, item.getSettings().effect);
            Effect effect = EffectManager.getEffect("Transition", name);
            Map<String, Object> args = new HashMap<>();
            args.put("mGLFX", effect);
            assertEquals(name, cls, new ForeignRenderHandler(args).delegate.getClass());
            built++;
        }
        assertEquals(97, built);
    }
}
