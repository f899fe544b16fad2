/*
 * Stand-in (stubs/device, on the test class path only, not in the app) for a phone encoder's
 * input surface. From API 18 the app hands the video
 * encoder its frames through MediaCodec.createInputSurface (EncoderBase.VideoEncoder), and the
 * renderer stamps each frame it swaps onto that surface with EGLExt.eglPresentationTimeANDROID
 * (EGL14Renderer); ConvertEngine has the decoder render into it. On the host these are native
 * calls that Robolectric's ShadowMediaCodec does not implement (null, nothing, false), and the host
 * has no GL to draw a frame. This shadow gives the codec a Surface; each presentation time set on
 * it becomes one input buffer of the codec at that time, as a phone's codec takes each swapped
 * frame; the end of input is an end-of-stream buffer. A frame that finds no free input buffer is
 * dropped; frames a decoder renders into the surface do not reach the codec.
 */
package com.en.creative.video.editing.page.produce;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/** ShadowMediaCodec with an input surface. */
@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {

    /** The codec whose input surface the renderer draws on. */
    private static volatile MediaCodec surfaceCodec;

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        surfaceCodec = codec;
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        surfaceCodec = null;
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame swapped onto the input surface: one input buffer of the surface's codec. */
    @Implements(EGLExt.class)
    public static class Frames {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            MediaCodec codec = surfaceCodec;
            int index = codec == null ? -1 : codec.dequeueInputBuffer(0);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, codec.getInputBuffer(index).capacity(), timeNs / 1000, 0);
            }
            return true;
        }
    }
}
