package lib.common.app.push;

import app.download.ApiManager;

/**
 * Keeps the device's push token where the app server reads it (ApiManager's stored token).
 */
public final class PushTokenManager {

    private static final PushTokenManager instance = new PushTokenManager();

    private PushTokenManager() {
    }

    public static PushTokenManager getInstance() {
        return instance;
    }

    public void updateToken(String token) {
        ApiManager manager = ApiManager.getInstance();
        if (manager != null && token != null) {
            manager.setFcmToken(token);
        }
    }
}
