/*
 * Captures a link and an intent callback as a Kotlin one-argument function. invoke hands both,
 * together with the Intent it receives, to FcmFirebaseMessagingService.openNotificationLink.
 */
package app.notification;

import android.content.Intent;

import com.en.creative.video.editing.fcm.FcmFirebaseMessagingService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OpenLinkFunction implements Function1<Intent, Unit> {
  public final String link;
  public final FcmFirebaseMessagingService.IntentCallback callback;

  public OpenLinkFunction(String link, FcmFirebaseMessagingService.IntentCallback callback) {
    this.link = link;
    this.callback = callback;
  }

  @Override
  public final Unit invoke(Intent intent) {
    FcmFirebaseMessagingService.openNotificationLink(link, callback, intent);
    return null;
  }
}
