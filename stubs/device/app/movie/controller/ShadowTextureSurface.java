/*
 * Stand-in (stubs/device, on the test class path only, not in the app) for a phone's TextureView
 * surface, set for every test and the start in robolectric.properties. On a phone the hardware
 * renderer draws a TextureView that is attached and laid out, and its first frame makes the view's
 * SurfaceTexture and tells the listener onSurfaceTextureAvailable; the editor's preview
 * (MovieController) makes its player then. The host draws in software, where a TextureView never
 * gets a surface. This shadow makes it after the view is attached and has a size, as the first
 * frame would; a later size change and the detach run TextureView's own code (size changed,
 * destroyed).
 */
package app.movie.controller;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A TextureView whose surface comes with its first frame, as on a phone. */
@Implements(TextureView.class)
public class ShadowTextureSurface extends ShadowView {

    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        view.post(this::drawFirstFrame);
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        view.post(this::drawFirstFrame);
    }

    /** The first frame of an attached, laid out view without a surface makes its surface. */
    private void drawFirstFrame() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (!view.isAttachedToWindow() || width == 0 || height == 0 || view.getSurfaceTexture() != null) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(width, height);
        ReflectionHelpers.setField(view, "mSurface", surface);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    /** TextureView's own methods. */
    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
