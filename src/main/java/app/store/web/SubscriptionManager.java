/*
 * Static helpers for the web store: activateAll marks inactive database items and their sub-items
 * active, getActiveIds snapshots the shared activeIds set, getFreeSkuList parses a comma-separated
 * remote config value, and refreshIfNeeded resets the upgrade state only while the network is
 * connected.
 */
package app.store.web;

import android.util.Log;

import app.core.PurchaseManager;
import app.database.DatabaseProvider;
import app.database.record.ProjectRecord;
import app.download.ApiManager;
import app.image.ThreadUtils;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.sound.db.WebStoreItemDao;
import app.sound.db.WebStoreSubItemDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages activation of web store items.
 */
public class SubscriptionManager {

    /**
     * Shared mutable set; getActiveIds copies it into a new list, so later changes here do not
     * reach lists already handed out.
     */
    public static Set<String> activeIds = new HashSet<>();

    /**
     * Activates all inactive items in the database.
     */
    public static void activateAll() {
        // All database reads and writes run inside the Runnable given to
        // ThreadUtils.runInBackground.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                Log.d("SubscriptionManager", "Activate all items in database.");
                WebStoreItemDao itemDao = DatabaseProvider.getSubItemDao();
                WebStoreSubItemDao subItemDao = DatabaseProvider.getClipDao();
                List<ProjectRecord> items = itemDao.getAllItems();
                // A null list leaves everything unchanged.
                if (items != null) {
                    for (ProjectRecord item : items) {
                        if (!item.isActive()) {
                            Log.d("SubscriptionManager", "Activate item: " + item.getTemplateId());
                            // The item's flag is set first, then every sub-item whose parent is
                            // the same template id; items already active are skipped, so their
                            // sub-items are not touched.
                            itemDao.updateItemFlag(item.getTemplateId(), "is_active", true);
                            subItemDao.updateSubItemFlagByParent(item.getTemplateId(), "is_active", true);
                        }
                    }
                }
            }
        });
    }

    public static List<String> getActiveIds() {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(activeIds);
        return list;
    }

    public static List<String> getFreeSkuList(){
        String val = RemoteConfig.getString(RemoteConfigKey.IAP_FREE_SKU_LIST);
        // Split on commas, then each piece trimmed: " a, b ,c" gives ["a", "b", "c"], while an
        // empty value gives a one-element list holding "".
        String[] segs = val.split(",");
        for(int i=0;i<segs.length;i++){
            segs[i] = segs[i].trim();
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size, so callers can add or
        // remove entries.
        return new ArrayList<>(Arrays.asList(segs));
    }

    public static void refreshIfNeeded(){
        // Without a connection the call does nothing.
        if (ApiManager.isNetworkConnected()) {
            PurchaseManager.setUpgradeState(null, false);
        }
    }
}
