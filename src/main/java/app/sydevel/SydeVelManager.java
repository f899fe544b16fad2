package app.sydevel;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.core.PurchaseManager;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Keeps the subscription's account state: on hold (a payment failed), paused, or fine. It asks
 * the subscription-status server named by the {@link AccountHost} at most once per check
 * interval, and the host shows the matching dialog. Purchase flows ask {@link #updateHoldState()}
 * first, so a held account is sent to fix its payment instead of buying again.
 */
public final class SydeVelManager {

    public static final SydeVelManager INSTANCE = new SydeVelManager();

    /** Shortest time between two status checks: one hour. */
    private static final long MIN_CHECK_INTERVAL = 3600000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30000L, TimeUnit.MILLISECONDS).readTimeout(30000L, TimeUnit.MILLISECONDS).build();
    private AccountHost host;
    private volatile boolean onHold;
    private volatile boolean paused;
    private volatile long holdEndTime;
    private volatile long lastCheck;
    private volatile boolean wasHeld;

    private SydeVelManager() {
    }

    public void setHost(AccountHost host) {
        this.host = host;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isAccountOnHold() {
        return onHold;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getHoldEndTime() {
        return holdEndTime;
    }

    /** Starts the check interval again from now (a hold or pause dialog was seen). */
    public void markLastCheck() {
        lastCheck = System.currentTimeMillis();
    }

    /**
     * True when the account is on hold or paused; the host then shows its dialog and the caller
     * starts no purchase.
     */
    public boolean updateHoldState() {
        AccountHost h = host;
        if (h == null || (!onHold && !paused)) {
            return false;
        }
        if (onHold) {
            h.onHold();
        } else {
            h.onPaused();
        }
        return true;
    }

    /** After a subscription is found: thanks the user whose held account is paid again. */
    public void checkThanks() {
        AccountHost h = host;
        boolean recovered = wasHeld && PurchaseManager.hasSubscription();
        onHold = false;
        paused = false;
        if (recovered && h != null) {
            wasHeld = false;
            h.showThanks();
        }
    }

    /**
     * Asks the status server when the check interval has passed, then tells the host and calls
     * back (callback may be null). The callback runs on the main thread.
     */
    public void checkSydeVel(SydeVelCallback callback) {
        AccountHost h = host;
        long now = System.currentTimeMillis();
        if (h == null || now - lastCheck < h.getHoldCheckInterval(MIN_CHECK_INTERVAL)) {
            complete(callback);
            return;
        }
        lastCheck = now;
        FormBody.Builder form = h.decorateRequest(new FormBody.Builder()
                .add("issuer", h.getIssuer())
                .add("packageName", h.getPackageName()));
        Request request = new Request.Builder().url(h.getServerUrl()).post(form.build()).build();
        new Thread(() -> {
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("status " + response.code());
                }
                apply(new JSONObject(body.string()), h);
            } catch (Exception e) {
                h.onError(e);
            }
            complete(callback);
        }, "SydeVelCheck").start();
    }

    /** The answer: {"status": "hold" | "paused" | "active", "holdEndTime": epoch ms}. */
    private void apply(JSONObject answer, AccountHost h) {
        String status = answer.optString("status", "active");
        onHold = "hold".equals(status);
        paused = "paused".equals(status);
        holdEndTime = answer.optLong("holdEndTime", 0L);
        wasHeld |= onHold;
        main.post(() -> {
            if (onHold) {
                h.onHold();
            } else if (paused) {
                h.onPaused();
            }
        });
    }

    private void complete(SydeVelCallback callback) {
        if (callback != null) {
            main.post(callback::onComplete);
        }
    }

    /** Hears that a status check has finished. */
    public interface SydeVelCallback {
        void onComplete();
    }
}
