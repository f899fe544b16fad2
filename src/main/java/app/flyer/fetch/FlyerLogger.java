/*
 * Starts a flyer fetch on the shared cached executor, but only for users without a subscription
 * while the remote interstitial switch is on.
 */
package app.flyer.fetch;

import app.core.PurchaseManager;
import app.image.ThreadUtils;
import d.e.a.logging.Logger2;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

public class FlyerLogger implements Logger2 {

	public void startFetch() {
		if (!PurchaseManager.hasSubscription() && RemoteConfig.getBoolean(RemoteConfigKey.LAUNCHER_INTERSTITIAL_ENABLE)) {
			ThreadUtils.cachedExecutor.submit(new FlyerFetchTask());
		}
	}

}
