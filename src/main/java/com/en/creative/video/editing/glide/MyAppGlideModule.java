/*
 * Declares the app's Glide module; it adds no configuration of its own.
 */
package com.en.creative.video.editing.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {
}
