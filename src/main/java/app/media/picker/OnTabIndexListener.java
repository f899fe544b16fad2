package app.media.picker;

/**
 * Callback receiving a tab index.
 */
public interface OnTabIndexListener {
  /**
   * Called with a tab index; the code shown sets no range for it.
   */
  void onTabIndex(int index);
}
