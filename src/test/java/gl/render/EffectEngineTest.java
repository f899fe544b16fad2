package gl.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;

import app.effect.loader.EffectManager;
import app.effect2.Effect;
import app.effect2.FrameBufferSurfaceHandler;
import app.effect2.SurfaceHandlerPool;
import app.title.TitleData;

import com.torletro.cesar.glfxwrapper.GlitchEffect_Jitter;
import com.torletro.cesar.glfxwrapper.TextRunningDot;
import com.torletro.cesar.glfxwrapper.WhipTransition_SinglePlane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Engine side of the video-effect and transition jobs (and of the render under playback): an
 * effect and a transition are looked up by name in the effect catalog, built by the render
 * thread, fed pictures the test makes and drawn on the thread's loop. Robolectric has no GPU:
 * its GLES/EGL calls do nothing, so the test reads what the handlers computed for the frame, and
 * the renderer's EGL hooks (the device) are left empty.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectEngineTest {

    /** The render thread with no EGL surface: the device is absent under Robolectric. */
    static final class HeadlessRenderer extends RenderThread {
        HeadlessRenderer(SurfaceHandlerPool pool) {
            super(pool, "HeadlessRenderer");
        }

        @Override public void onGlCreated() { }
        @Override public void onAfterRelease() { }
        @Override public void onReleaseGl() { }
        @Override public void onFrameDrawn() { }
        @Override public void onThreadFinish() { }
        @Override public void saveSnapshot(Bitmap.CompressFormat f, String n) throws IOException { }
        @Override public void saveSnapshotResized(Bitmap.CompressFormat f, String n, int w, int h, boolean flip) { }
    }

    private SurfaceHandlerPool pool;
    private HeadlessRenderer renderer;
    private final List<Long> framesDrawn = Collections.synchronizedList(new ArrayList<>());
    private CountDownLatch frameDone;

    @Before
    public void setUp() {
        EffectManager.getEffects().clear();
        assertTrue(EffectManager.readEffects(RuntimeEnvironment.getApplication()));
        pool = new SurfaceHandlerPool(2);
        renderer = new HeadlessRenderer(pool);
        renderer.setViewSize(64, 36);
        renderer.setRenderMode(RenderThread.RenderMode.ON_DEMAND);
        renderer.setListener(new RenderThread.RenderEngineListener() {
            @Override public void onFirstFrame() { }
            @Override public void onFrameRendered(int w, int h, long timeUs) { framesDrawn.add(timeUs); }
            @Override public void onFrameTime(long timeUs) { frameDone.countDown(); }
            @Override public void onSnapshotDone() { }
            @Override public void onCutSnapshotDone() { }
        });
        renderer.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        renderer.interrupt();
        renderer.join(5000);
    }

    private FrameBufferSurfaceHandler picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FrameBufferSurfaceHandler handler = pool.createFrameBufferHandler();
        handler.updateContent(bitmap);
        return handler;
    }

    private void draw(List<GLRenderObj> nodes, long timeUs) throws InterruptedException {
        frameDone = new CountDownLatch(1);
        renderer.initRenderNodes(nodes, 0, true);
        renderer.renderSegment(nodes, timeUs, 0, true, false, false, false);
        assertTrue("frame drawn", frameDone.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void pictureAskedForAfterTheRendererEndedDoesNotHang() throws InterruptedException {
        renderer.interrupt();
        renderer.join(5000);
        Thread loader = new Thread(pool::createFrameBufferHandler);
        loader.setDaemon(true);
        loader.start();
        loader.join(5000);
        assertFalse("picture request returned", loader.isAlive());
    }

    @Test
    public void videoEffectIsLookedUpBuiltAndAppliedToAFrame() throws InterruptedException {
        Effect jitter = EffectManager.getEffect("VideoFx", "GlitchEffect_Jitter");
        assertNotNull(jitter);
        assertSame(GlitchEffect_Jitter.class, jitter.getForeignClass());

        GLRenderObj obj = renderer.create(jitter);
        obj.addMediaHandler(picture(Color.RED));
        obj.setStartTime(0);
        obj.setEndTime(3_000_000);
        draw(Collections.singletonList(obj), 1_500_000);

        GlitchEffect_Jitter handler = (GlitchEffect_Jitter) ((ForeignRenderHandler) obj.getHandler()).delegate;
        assertTrue(handler.isInitialized());
        assertEquals(Long.valueOf(1_500_000), framesDrawn.get(0));
        // Half way through a clip that holds one jitter cycle: the cubic ease is at its middle.
        assertEquals(3, handler.m_sampleCount);
        assertEquals(0.5f, handler.m_DistortionProgress[0], 0.001f);
    }

    @Test
    public void transitionBlendsTwoPicturesByItsProgress() throws InterruptedException {
        Effect whip = EffectManager.getEffect("Transition", "WhipTransition_Slide");
        assertNotNull(whip);
        GLRenderObj transition = renderer.create(whip);
        transition.setStartTime(1_000_000);
        transition.setEndTime(2_000_000);
        transition.setIsOESInput(false);
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            GLRenderObj clip = renderer.create(new SnapshotEffect());
            clip.addMediaHandler(picture(colors[i]));
            clip.setIsOESInput(false);
            clip.setTextureName("u_texture" + i);
            clip.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
            clip.setStartTime(1_000_000);
            clip.setEndTime(2_000_000);
            transition.addSubRenderObj(clip);
        }
        // The whip is capped at 400 ms around the middle of the 1 s transition: 1.3 s to 1.7 s.
        draw(Collections.singletonList(transition), 1_400_000);

        WhipTransition_SinglePlane handler =
                (WhipTransition_SinglePlane) ((ForeignRenderHandler) transition.getHandler()).delegate;
        assertTrue(handler.isInitialized());
        assertEquals(0.25f, handler.m_fProgress, 0.001f);
    }

    /** The title effect of that name, once the catalogue load the app starts at launch is done. */
    private static Effect titleEffect(String name) throws InterruptedException {
        while (EffectManager.isPending()) {
            Thread.sleep(10);
        }
        TitleData title = new TitleData();
        title.setEffectName(name);
        return title.getTitleEffect();
    }

    @Test
    public void blinkingLightTitleOfBlankTextStillDraws() throws InterruptedException {
        GLRenderObj obj = renderer.create(titleEffect("TextBlinkingLight"));
        obj.addMediaHandler(picture(Color.RED));
        obj.setStartTime(0);
        obj.setEndTime(3_000_000);
        // Blank title text gives an empty path, handed over as TitlePathRenderer does.
        obj.setPrepareCallback((w, h, node, customData, progress) -> {
            customData.put("titlePath", new Path());
            customData.put("titlePathWidth", 64);
            customData.put("titlePathHeight", 36);
        });
        draw(Collections.singletonList(obj), 1_500_000);
        assertEquals(Long.valueOf(1_500_000), framesDrawn.get(0));
    }

    @Test
    public void runningDotTitleOfATinyMarkIsBuilt() throws InterruptedException {
        TextRunningDot dots = (TextRunningDot) ((ForeignRenderHandler) renderer.create(titleEffect("TextRunningDot"))
                .getHandler()).delegate;
        // At one dot per 10 pixels, a mark 2 pixels round holds no dot.
        dots.mDensity = 0.1f;
        dots.mTextPath = new Path();
        dots.mTextPath.addRect(30, 31, 30.5f, 31.5f, Path.Direction.CW);
        dots.constructPathInfo();
        assertEquals(1, dots.PathInfoList.size());
        assertEquals(0, dots.PathInfoList.get(0).count);
    }

    /**
     * Effects: every effect the video-effect panel lists (the catalogue's "VideoFx") and
     * every text effect a title can name (TitleData.getTitleEffect's names), and the effects the
     * render compiler and the skin panel ask for by name, resolve to an entry
     * that the render thread builds: its glfxwrapper class, or one quad drawing its own shader.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void everyListedEffectResolvesAndBuilds() {
        List<Effect> listed = new ArrayList<>(((Map<String, Effect>) EffectManager.getEffects().get("VideoFx")).values());
        for (String name : Arrays.asList("TextRibbon", "TextRibbon2", "TextRainbow", "TextNeon", "TextNeon2",
                "TextSpark", "TextFire", "TextRollTriangle", "TextHandDrawn", "TextHandDrawn2", "TextHandDrawn3",
                "TextLightning", "TextColorfulNeon", "TextRunningDot", "TextBlinkingLight")) {
            TitleData title = new TitleData();
            title.setEffectName(name);
            assertNotNull(name, title.getTitleEffect());
            assertEquals(name, title.getTitleEffect().getName());
            // What the text effect reads as it draws (its sizes, colours, fade) comes with it.
            assertTrue(name, title.getTitleEffect().getParameters().size() > 0);
            listed.add(title.getTitleEffect());
        }
        // What the render compiler and the skin panel ask for by name: title colour, Ken Burns,
        // ROI crop/zoom, blending over the layers below, skin smoothing.
        for (String name : Arrays.asList("private_/ColorMultiply", "private_/KenBurns", "private_/KenBurnsNew",
                "private_/BlendingTransition", "Face/SkinSmooth")) {
            Effect effect = EffectManager.getEffect(name.split("/")[0], name.split("/")[1]);
            assertNotNull(name, effect);
            listed.add(effect);
        }
        int classes = 0;
        for (Effect effect : listed) {
            RenderHandler handler = renderer.create(effect).getHandler();
            if (effect.getForeignClass() != null) {
                assertSame(effect.getName(), effect.getForeignClass(), ((ForeignRenderHandler) handler).delegate.getClass());
                classes++;
            } else {
                assertTrue(effect.getName(), handler instanceof CropRotateRenderHandler);
                assertTrue(effect.getName(), effect.getFragmentShaderCode("fragment.glsl").contains("uniform sampler2D u_texture0;"));
                assertNotNull(effect.getName(), effect.getVertexShaderCode("vertex.glsl"));
            }
        }
        assertEquals(10 + 15 + 5, listed.size());
        assertEquals(10 + 9, classes);
    }
}
