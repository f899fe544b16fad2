/*
 * Subclass of Glide's RequestManager whose request factories hand out GlideRequest builders and
 * whose option setter always stores a GlideOptions. d builds GlideRequest instances directly; the
 * other methods pass to the superclass and cast the result.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

/**
 * Request manager whose requests are {@link GlideRequest}s and whose options are
 * {@link GlideOptions}.
 */
@SuppressWarnings("unused")
public class GlideRequests extends RequestManager {

  public GlideRequests(Glide image, Lifecycle cache, RequestManagerTreeNode modelLoaders, Context context) {
    super(image, cache, modelLoaders, context);
  }

  @Override
  public <ResourceType> GlideRequest<ResourceType> d(
      Class<ResourceType> resourceClass) {
    return new GlideRequest<>(e, this, resourceClass, f);
  }

  /**
   * These casts succeed only if the superclass creates its builders through d above; otherwise
   * they throw ClassCastException.
   */
  @Override
  public GlideRequest<Bitmap> e() {
    return (GlideRequest<Bitmap>) super.e();
  }

  @Override
  public GlideRequest<Drawable> g() {
    return (GlideRequest<Drawable>) super.g();
  }

  @Override
  public GlideRequest<File> m() {
    return (GlideRequest<File>) super.m();
  }

  @Override
  public GlideRequest<Drawable> r(Uri uri) {
    return (GlideRequest<Drawable>) super.r(uri);
  }

  /**
   * Not an override: a named wrapper around the superclass method t that takes an Integer.
   */
  public GlideRequest<Drawable> loadResourceId(Integer resourceId) {
    return (GlideRequest<Drawable>) super.t(resourceId);
  }

  @Override
  public GlideRequest<Drawable> u(Object model) {
    return (GlideRequest<Drawable>) super.u(model);
  }

  @Override
  public GlideRequest<Drawable> v(String imageId) {
    return (GlideRequest<Drawable>) super.v(imageId);
  }

  @Override
  public GlideRequest<Drawable> s(File file) {
    return (GlideRequest<Drawable>) super.s(file);
  }

  /**
   * Options that are already GlideOptions go through as they are. Any other RequestOptions is
   * applied onto a fresh GlideOptions through its a method, so the superclass always receives a
   * GlideOptions.
   */
  @Override
  public void y(com.bumptech.glide.request.RequestOptions toSet) {
    if (toSet instanceof GlideOptions) {
      super.y(toSet);
    } else {
      super.y(new GlideOptions().a(toSet));
    }
  }

}
