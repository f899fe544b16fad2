/*
 * Video view fixed at construction to raw texture-view rendering with a 16:9 display aspect ratio.
 * getTextureView casts the content view to TextureView, which relies on that render mode.
 */
package com.en.creative.video.editing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.torletro.media.video.CLVideoView;

public class MovieView extends CLVideoView {

    public MovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureView();
    }

    private void configureView() {
        setRenderMode(CLVideoView.RenderMode.RAW_TEXTURE_VIEW);
        setDisplayAspectRatio(16.0 / 9.0);
    }

    public TextureView getTextureView() {
        return (TextureView) getContentView();
    }

}
