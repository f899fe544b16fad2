package app.notification;

import android.content.Intent;

import androidx.core.app.NotificationCompat;

import lib.toolkit.core.support.PendingTasks;

import com.en.creative.video.editing.fcm.FcmFirebaseMessagingService;

/**
 * Captures the notification arguments so the messaging service can finish dispatch once an Intent
 * is available.
 */
public final class PendingIntentCallback implements FcmFirebaseMessagingService.IntentCallback {

  public final FcmFirebaseMessagingService service;
  public final String link;
  public final int notificationId;
  public final NotificationCompat.Builder notificationBuilder;
  public final FcmFirebaseMessagingService.NotificationButton listener;
  public final PendingTasks options;

  public PendingIntentCallback(
      FcmFirebaseMessagingService service,
      String link,
      int notificationId,
      NotificationCompat.Builder notificationBuilder,
      FcmFirebaseMessagingService.NotificationButton listener,
      PendingTasks options) {
    this.service = service;
    this.link = link;
    this.notificationId = notificationId;
    this.notificationBuilder = notificationBuilder;
    this.listener = listener;
    this.options = options;
  }

  /**
   * Forwards every captured value unchanged, with the received intent appended as the last
   * argument.
   */
  @Override
  public final void accept(Intent intent) {
    service.onButtonLinkResolved(
        link, notificationId, notificationBuilder, listener, options, intent);
  }
}
