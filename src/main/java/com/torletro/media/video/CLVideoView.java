package com.torletro.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view video is shown in: a frame that holds the content view the renderer draws to (a
 * TextureView in RAW_TEXTURE_VIEW mode) and sizes it to the display aspect ratio, centred.
 */
public class CLVideoView extends FrameLayout {

    /** How the renderer reaches the screen. */
    public enum RenderMode {
        /** A plain TextureView whose SurfaceTexture the renderer draws to. */
        RAW_TEXTURE_VIEW
    }

    /** The kind of texture a frame arrives in. */
    public enum TextureType {
        /** A GL_TEXTURE_EXTERNAL_OES texture fed from a SurfaceTexture. */
        EGL_IMAGE_EXTERNAL
    }

    private View contentView;
    private double displayAspectRatio;

    public CLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRenderMode(RenderMode mode) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = new TextureView(getContext());
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public View getContentView() {
        return contentView;
    }

    /** Width over height of the picture; 0 or less fills the frame. */
    public void setDisplayAspectRatio(double ratio) {
        if (ratio != displayAspectRatio) {
            displayAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (contentView != null && displayAspectRatio > 0 && width > 0 && height > 0) {
            int w = width;
            int h = (int) Math.round(width / displayAspectRatio);
            if (h > height) {
                h = height;
                w = (int) Math.round(height * displayAspectRatio);
            }
            LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
            lp.width = w;
            lp.height = h;
        } else if (contentView != null && displayAspectRatio <= 0) {
            LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
