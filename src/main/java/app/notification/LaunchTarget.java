/*
 * Maps each launch destination to the URL that a push message carries for it, and looks
 * destinations up by that URL.
 */
package app.notification;

public enum LaunchTarget {
  ENTER_LAUNCHER("acd://launcher"),
  ENTER_LAUNCHER_POPUP_IAP("acd://iap/launcher"),
  ENTER_TUTORIAL("acd://tutor"),
  ENTER_LAUNCHER_GO_TUTORIAL_TRANSITION("acd://tutorial_transition/launcher");

  public final String url;

  LaunchTarget(String url) {
    this.url = url;
  }

  /**
   * Compares case-insensitively and returns null when nothing matches, including for a null url.
   */
  public static LaunchTarget fromUrl(String url) {
    for (LaunchTarget entry : LaunchTarget.values()) {
      if (entry.url.equalsIgnoreCase(url)) {
        return entry;
      }
    }
    return null;
  }
}
