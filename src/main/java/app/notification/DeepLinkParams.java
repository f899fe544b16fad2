/*
 * Turns the data map of a push message into two flags and carries them between components as a
 * Parcelable. The map constructor reads the Link entry. Any link other than the launcher or
 * launcher-with-purchase targets marks the message as a notification link, and the purchase target
 * sets showIapDialog. writeToParcel and the Parcel constructor must keep the same field order.
 */
package app.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class DeepLinkParams implements Parcelable {

  public static final Creator<DeepLinkParams> CREATOR =
      new Creator<DeepLinkParams>() {
        @Override
        public DeepLinkParams createFromParcel(Parcel in) {
          return new DeepLinkParams(in);
        }

        @Override
        public DeepLinkParams[] newArray(int size) {
          return new DeepLinkParams[size];
        }
      };
  public static final LaunchTarget LAUNCHER_TARGET = LaunchTarget.ENTER_LAUNCHER;
  public static final LaunchTarget IAP_TARGET = LaunchTarget.ENTER_LAUNCHER_POPUP_IAP;
  /**
   * Starts true, so the no-argument constructor yields a notification link with no purchase
   * dialog.
   */
  public boolean fromNotification = true;
  public boolean showIapDialog;

  public DeepLinkParams() {}

  public boolean isFromNotification() {
    return fromNotification;
  }

  /**
   * Returns the trimmed value of Link, or null when the key is absent.
   */
  public final String extractLink(Map<String, String> data) {
    String link = data.get("Link");
    return link != null ? link.trim() : null;
  }

  public final boolean isNotificationLink(Map<String, String> params) {
    String link = extractLink(params);
    LaunchTarget[] targets = {LAUNCHER_TARGET, IAP_TARGET};
    for (LaunchTarget target : targets) {
      if (target.url.equalsIgnoreCase(link)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A missing link gives false.
   */
  public final boolean isIapLink(Map<String, String> params) {
    String link = extractLink(params);
    return IAP_TARGET.url.equalsIgnoreCase(link);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public boolean isShowIapDialog() {
    return showIapDialog;
  }

  @Override
  public String toString() {
    return String.format(
        "fromNotification = %s, showIAPDialog = %s", fromNotification, showIapDialog);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(fromNotification ? 1 : 0);
    dest.writeInt(showIapDialog ? 1 : 0);
  }

  public DeepLinkParams(Map<String, String> params) {

    fromNotification = isNotificationLink(params);
    showIapDialog = isIapLink(params);
  }

  /**
   * Reads in the order writeToParcel wrote: fromNotification first, then showIapDialog.
   */
  public DeepLinkParams(Parcel in) {
    fromNotification = in.readByte() != 0;
    showIapDialog = in.readByte() != 0;
  }

  /**
   * A message that only opens the home screen or the purchase dialog is worth showing only while
   * the app is not in front.
   */
  public boolean isBackgroundOnly() {
    return !fromNotification;
  }

  /** The home screen opens the notice list for a message that came with a notice link. */
  public boolean shouldOpenNotice() {
    return fromNotification;
  }
}
