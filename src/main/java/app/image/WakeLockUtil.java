/*
 * Creates and toggles screen wake locks that light the screen dimly, turn it on when acquired and
 * keep it lit briefly after release. acquire and release both go through updateWakeLock, which
 * acts only when the held state differs, logs the change, and prints a SecurityException instead
 * of rethrowing it.
 */
package app.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public final class WakeLockUtil {
  public static void acquire(final PowerManager.WakeLock wakeLock) {
    updateWakeLock(wakeLock, true);
  }

  public static PowerManager.WakeLock newWakeLock(final Context context, final String lockTag) {
    final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    // SCREEN_DIM keeps the screen on but dimmed, ACQUIRE_CAUSES_WAKEUP turns it on at acquire
    // time, and ON_AFTER_RELEASE delays screen-off after release.
    return powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, lockTag);
  }

  public static void release(final PowerManager.WakeLock wakeLock) {
    updateWakeLock(wakeLock, false);
  }

  @SuppressLint("WakelockTimeout")
  public static void updateWakeLock(final PowerManager.WakeLock wakeLock, final boolean acquire) {
    final String TAG = "WakeLockUtil";

    if (acquire) {
      // Wake locks count acquires by default, so this check keeps a single release enough to drop
      // the lock.
      if (!wakeLock.isHeld()) {
        Log.w(TAG, "acquire - screen wake lock " + wakeLock);

        try {
          wakeLock.acquire();
        } catch (SecurityException e) {
          e.printStackTrace();
        }
      }
    } else {
      if (wakeLock.isHeld()) {
        Log.w(TAG, "release - screen wake lock " + wakeLock);

        try {
          wakeLock.release();
        } catch (SecurityException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
