/*
 * Declares the ad callback contract: a load listener setter and reset, plus nested result, load
 * and show listener interfaces.
 */
package app.ads;

public interface AdCallback {

    void setListener(LoadListener listener);

    interface ResultCallback {

        void onResult(Object target);
    }

    interface LoadListener {
        void onLoaded();

        void onFailed();
    }

    interface ShowListener {
        void onShow();

        void onDismiss();
    }

    void reset();
}
