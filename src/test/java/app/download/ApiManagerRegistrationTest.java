package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.store.web.WebStoreUrlHolder;

/**
 * Server registration: the first queued request registers the device with the app
 * server (the test server the switch names), which hands back the domains every later request
 * uses.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerRegistrationTest {

    @Test
    public void registrationStoresTheDomainsTheServerHandsBack() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            assertTrue(ApiManager.isTestServer());
            assertEquals(server.base + "/service/V2/init", ApiManager.getInitUrl());

            // A fresh manager: the shared one registers once per process.
            ApiManager api = new ApiManager(RuntimeEnvironment.getApplication());
            api.fetchNoticeStatus();
            // The answer is stored after initConfig is set; pollMins is the last value written.
            LocalServerProcess.await(() -> !AppInfo.getConfigValue("pollMins").isEmpty());

            assertNotNull(api.initConfig);
            assertEquals(server.base, AppInfo.getConfigValue("testbeddomain"));
            assertEquals(server.base, WebStoreUrlHolder.getDomain());
            assertEquals(server.base + "/service/V2/getStatus", ApiManager.getStatusUrl());
        }
    }
}
