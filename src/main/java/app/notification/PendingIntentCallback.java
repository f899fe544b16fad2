/*
 * Implements FcmFirebaseMessagingService.IntentCallback for one notification button. The
 * constructor captures the service, notice id, button index, builder, button and pending task
 * chain. accept forwards all of them, together with the resolved Intent, to the service's
 * onButtonLinkResolved. Holding the values lets link resolution finish later and still reach the
 * right notice and button.
 */
package app.notification;

import android.content.Intent;

import androidx.core.app.NotificationCompat;

import lib.toolkit.core.support.PendingTasks;

import com.en.creative.video.editing.fcm.FcmFirebaseMessagingService;

public final class PendingIntentCallback implements FcmFirebaseMessagingService.IntentCallback {

  public final FcmFirebaseMessagingService service;
  public final String noticeId;
  public final int buttonIndex;
  public final NotificationCompat.Builder notificationBuilder;
  public final FcmFirebaseMessagingService.NotificationButton button;
  public final PendingTasks animationChain;

  public PendingIntentCallback(
      FcmFirebaseMessagingService service,
      String noticeId,
      int buttonIndex,
      NotificationCompat.Builder notificationBuilder,
      FcmFirebaseMessagingService.NotificationButton button,
      PendingTasks animationChain) {
    this.service = service;
    this.noticeId = noticeId;
    this.buttonIndex = buttonIndex;
    this.notificationBuilder = notificationBuilder;
    this.button = button;
    this.animationChain = animationChain;
  }

  @Override
  public final void accept(Intent intent) {
    service.onButtonLinkResolved(
        noticeId, buttonIndex, notificationBuilder, button, animationChain, intent);
  }
}
