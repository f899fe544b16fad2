/*
 * Holds one overlay element whose fields are shared with native code: a change marker, an image
 * rectangle with a native image handle, and a display rectangle.
 */
package com.torletro.media.video;

import android.graphics.Rect;

import jni.annotation.AccessedByNative;

@AccessedByNative
public class VideoOverlaySourceASS$Element {
    @AccessedByNative
    private int mChanged;
    @AccessedByNative
    private final Rect mImageRect;
    @AccessedByNative
    private long mNativeImage;
    public final Rect displayRect;

    /**
     * The private constructor leaves creation to native code.
     */
    private VideoOverlaySourceASS$Element() {
        this.mChanged = 3;
        this.mImageRect = new Rect();
        this.displayRect = new Rect();
    }
}
