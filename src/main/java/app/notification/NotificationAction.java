/*
 * Wraps a notification manager and a notification builder as a Kotlin no-argument function. When
 * invoke runs, it posts the notification by passing both to
 * FcmFirebaseMessagingService.notifyBuilder.
 */
package app.notification;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.en.creative.video.editing.fcm.FcmFirebaseMessagingService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NotificationAction implements Function0<Unit> {

  public final NotificationManager notificationManager;
  public final NotificationCompat.Builder notification;

  /**
   * Only stores both values; nothing is posted until invoke is called.
   */
  public NotificationAction(NotificationManager notificationManager, NotificationCompat.Builder notification) {
    this.notificationManager = notificationManager;
    this.notification = notification;
  }

  @Override
  public final Unit invoke() {
    FcmFirebaseMessagingService.notifyBuilder(notificationManager, notification);
    return null;
  }
}
