/*
 * Subclass of Glide's RequestOptions in which every method overrides the superclass method of the
 * same name. Each one calls that method with the same arguments and casts the result to
 * GlideOptions, so a chain of option calls keeps returning this type. None of them adds state or
 * logic of its own.
 */
package app.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions implements Cloneable {

  /**
   * Each cast succeeds only while the superclass returns this object or another instance of this
   * runtime class; otherwise it fails with ClassCastException.
   */
  @Override
  public GlideOptions m0(float sizeMultiplier) {
    return (GlideOptions) super.m0(sizeMultiplier);
  }

  @Override
  public GlideOptions i(DiskCacheStrategy diskCacheStrategy) {
    return (GlideOptions) super.i(diskCacheStrategy);
  }

  @Override
  public GlideOptions k(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
    return (GlideOptions) super.k(downsampleStrategy);
  }

  @Override
  public GlideOptions X() {
    return (GlideOptions) super.X();
  }

  @Override
  public GlideOptions Y() {
    return (GlideOptions) super.Y();
  }

  @Override
  public GlideOptions Z() {
    return (GlideOptions) super.Z();
  }

  @Override
  public GlideOptions a0() {
    return (GlideOptions) super.a0();
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideOptions d0(int width, int height) {
    return (GlideOptions) super.d0(width, height);
  }

  @Override
  public GlideOptions e0(int size) {
    return (GlideOptions) super.e0(size);
  }

  @Override
  public GlideOptions f0(Priority priority) {
    return (GlideOptions) super.f0(priority);
  }

  @Override
  public <Y> GlideOptions k0(com.bumptech.glide.load.Option<Y> option, Y value) {
    return (GlideOptions) super.k0(option, value);
  }

  @Override
  public GlideOptions l0(Key option) {
    return (GlideOptions) super.l0(option);
  }

  @Override
  public GlideOptions o0(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.o0(transformation);
  }

  @Override
  public GlideOptions n0(boolean skipMemoryCache) {
    return (GlideOptions) super.n0(skipMemoryCache);
  }

  @Override
  public GlideOptions s0(boolean onlyRetrieveFromCache) {
    return (GlideOptions) super.s0(onlyRetrieveFromCache);
  }

  /**
   * Accepts options of any BaseRequestOptions subtype. GlideRequests.y relies on this override
   * returning a GlideOptions when it wraps foreign options.
   */
  @Override
  public GlideOptions a(com.bumptech.glide.request.BaseRequestOptions<?> options) {
    return (GlideOptions) super.a(options);
  }

  @Override
  public GlideOptions c() {
    return (GlideOptions) super.c();
  }

  /**
   * The cast requires the superclass clone to keep the GlideOptions runtime class.
   */
  @Override
  public GlideOptions clone() {
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions g(final Class<?> resourceType) {
    return (GlideOptions) super.g(resourceType);
  }

}
