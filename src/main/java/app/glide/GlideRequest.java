/*
 * Subclass of Glide's RequestBuilder whose methods each pass their arguments to the superclass
 * method of the same name and cast the result back to GlideRequest<TranscodeType>. This keeps
 * builder chains typed as GlideRequest, which is the type GlideRequests returns from its request
 * factories. No method adds behavior; the class only narrows return types.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Request builder whose chained calls keep returning {@code GlideRequest}.
 *
 * @param <TranscodeType> the type the request resolves to.
 */
@SuppressWarnings({"unused"})
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType>
    implements Cloneable {

  // Passes all four arguments straight to RequestBuilder; GlideRequests.d is the caller shown
  // here.
  public GlideRequest(Glide image, RequestManager requests, Class<TranscodeType> transcodeClass, Context context) {
    super(image, requests, transcodeClass, context);
  }

  // These casts check only the raw class at run time, because the type argument is erased, which
  // is why they carry unchecked suppressions. They hold only while the superclass returns this
  // builder or another GlideRequest.
  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> m0(float sizeMultiplier) {
    return (GlideRequest<TranscodeType>) super.m0(sizeMultiplier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> a(com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
    return (GlideRequest<TranscodeType>) super.a(requestOptions);
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> d() {
    return (GlideRequest<TranscodeType>) super.d();
  }

  // The cast requires the superclass clone to keep the GlideRequest runtime class.
  @Override
  @SuppressWarnings("unchecked")
  public GlideRequest<TranscodeType> clone() {
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  public GlideRequest<TranscodeType> g(Class<?> decodeClass) {
    return (GlideRequest<TranscodeType>) super.g(decodeClass);
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> i(DiskCacheStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.i(strategy);
  }

  @Override
  public GlideRequest<TranscodeType> k(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.k(strategy);
  }


  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> l() {
    return (GlideRequest<TranscodeType>) super.l();
  }


  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> Y() {
    return (GlideRequest<TranscodeType>) super.Y();
  }


  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> Z() {
    return (GlideRequest<TranscodeType>) super.Z();
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> a0() {
    return (GlideRequest<TranscodeType>) super.a0();
  }

  // K0, L0, H0, I0 and J0 differ only in parameter type (Object, String, Uri, File, Integer) and
  // pass the argument on unchanged.
  @Override
  @SuppressWarnings("unchecked")
  public GlideRequest<TranscodeType> K0(Object model) {
    return (GlideRequest<TranscodeType>) super.K0(model);
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> L0(String resourceId) {
    return (GlideRequest<TranscodeType>) super.L0(resourceId);
  }

  @Override
  @SuppressWarnings("unchecked")
  public GlideRequest<TranscodeType> H0(Uri uri) {
    return (GlideRequest<TranscodeType>) super.H0(uri);
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> I0(File file) {
    return (GlideRequest<TranscodeType>) super.I0(file);
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> J0(Integer resourceId) {
    return (GlideRequest<TranscodeType>) super.J0(resourceId);
  }

  @SuppressWarnings({"cast", "unchecked"})
  @Override
  public GlideRequest<TranscodeType> d0(int width, int height) {
    return (GlideRequest<TranscodeType>) super.d0(width, height);
  }

  @SuppressWarnings({"cast", "unchecked"})
  @Override
  public GlideRequest<TranscodeType> e0(int size) {
    return (GlideRequest<TranscodeType>) super.e0(size);
  }

  @Override
  @SuppressWarnings({"unchecked", "deprecation", "cast"})
  public GlideRequest<TranscodeType> f0(Priority priority) {
    return (GlideRequest<TranscodeType>) super.f0(priority);
  }

  // The value's type Y is tied to the option's type parameter, so an option and value that do not
  // match fail to compile.
  @Override
  @SuppressWarnings({"unchecked", "deprecation", "cast"})
  public <Y> GlideRequest<TranscodeType> k0(
      Option<Y> option,
      Y value) {
    return (GlideRequest<TranscodeType>) super.k0(option, value);
  }

  @SuppressWarnings({"unchecked", "deprecation", "NullableProblems"})
  @Override
  public GlideRequest<TranscodeType> l0(com.bumptech.glide.load.Key option) {
    return (GlideRequest<TranscodeType>) super.l0(option);
  }

  @Override
  @SuppressWarnings({"unchecked", "deprecation", "CheckResult"})
  public GlideRequest<TranscodeType> o0(
      com.bumptech.glide.load.Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.o0(transformation);
  }

  // Carries no @Override annotation. The bound on transitionOptions accepts options written for
  // any supertype of TranscodeType.
  @SuppressWarnings({"unchecked", "deprecation"})
  public GlideRequest<TranscodeType> transition(
      TransitionOptions<?, ? super TranscodeType> transitionOptions) {
    return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
  }

  // t0 and G0 both take a listener typed to TranscodeType and pass it on unchanged.
  @Override
  @SuppressWarnings({"unchecked", "deprecation"})
  public GlideRequest<TranscodeType> t0(
      RequestListener<TranscodeType> requestListener) {
    return (GlideRequest<TranscodeType>) super.t0(requestListener);
  }

  @Override
  @SuppressWarnings({"unchecked", "deprecation"})
  public GlideRequest<TranscodeType> G0(
      RequestListener<TranscodeType> requestListener) {
    return (GlideRequest<TranscodeType>) super.G0(requestListener);
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequest<TranscodeType> n0(boolean skipMemoryCache) {
    return (GlideRequest<TranscodeType>) super.n0(skipMemoryCache);
  }

  @SuppressWarnings("CheckResult")
  @Override
  public GlideRequest<TranscodeType> s0(boolean onlyRetrieveFromCache) {
    return (GlideRequest<TranscodeType>) super.s0(onlyRetrieveFromCache);
  }

}
