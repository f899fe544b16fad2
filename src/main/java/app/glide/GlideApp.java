package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * An entry point for using the generated {@link GlideRequests} API.
 */
@SuppressWarnings("unused")
public final class GlideApp {

  /**
   * The cast holds only while the manager returned for this context is a GlideRequests.
   */
  public static GlideRequests with(Context context) {
    return (GlideRequests)Glide.with(context);
  }

}
