package app.sydevel;

import okhttp3.FormBody;

/**
 * What {@link SydeVelManager} needs from the screen in front: the subscription-status server and
 * the fields to send it, how often to ask, and the dialogs for a held, paused or recovered
 * subscription.
 */
public interface AccountHost {
    /** Adds the product fields to the status request. */
    FormBody.Builder decorateRequest(FormBody.Builder builder);

    String getIssuer();

    String getPackageName();

    String getServerUrl();

    /** Milliseconds between two checks, at least minInterval. */
    long getHoldCheckInterval(long minInterval);

    void onError(Throwable t);

    /** The last payment failed and the store holds the account. */
    void onHold();

    /** The user paused the subscription. */
    void onPaused();

    /** A held subscription has been paid again. */
    void showThanks();
}
