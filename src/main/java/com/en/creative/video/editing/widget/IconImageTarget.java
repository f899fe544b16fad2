package com.en.creative.video.editing.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.image.BlurEffect;

/**
 * Load target that draws a blurred copy of each delivered bitmap into view through
 * BlurEffect.blurBitmapTo. onLoadCleared does nothing with its placeholder.
 */
public class IconImageTarget extends CustomTarget<Bitmap> {
    public final NativeAdLayout layout;
    public final ImageView view;

    public IconImageTarget(NativeAdLayout layout, ImageView view) {
        this.layout = layout;
        this.view = view;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        BlurEffect.blurBitmapTo(resource, view);
    }
}
