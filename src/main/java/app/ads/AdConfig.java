/*
 * Holds app-wide static ad settings: the active network, placeholder primary and secondary unit
 * ids for each network, and flags read from marker files in ApiManager.baseDir. switchAdNetwork
 * cycles adNetwork through the enum in declaration order. Each marker check reads the file system
 * once and caches the answer in a tri-state int, so a file created later is not seen until its
 * state is set back to 0.
 */
package app.ads;

import app.download.ApiManager;

import java.io.File;

public class AdConfig {
    public enum AdNetwork {
        AdMob("YOUR_ADMOB_PRIMARY_UNIT_ID", "YOUR_ADMOB_SECONDARY_UNIT_ID"),
        AdX("YOUR_ADX_PRIMARY_UNIT_ID", "YOUR_ADX_SECONDARY_UNIT_ID");

        public String primaryUnitId;
        public String secondaryUnitId;

        private AdNetwork(String primaryUnitId, String secondaryUnitId) {
            this.primaryUnitId = primaryUnitId;
            this.secondaryUnitId = secondaryUnitId;
        }

        public AdNetwork next() {
            AdNetwork[] values = values();
            // Wraps past the last constant: AdMob gives AdX, and AdX gives (1 + 1) % 2 = 0, which
            // is AdMob.
            return values[(ordinal() + 1) % values.length];
        }
    }

    public static AdNetwork adNetwork = AdNetwork.AdMob;

    public static AdNetwork getAdNetwork() {
        return adNetwork;
    }

    /**
     * InMobiAdapter matches only type 3; any other medium, null included, matches only type 2.
     */
    public static boolean matchesAdType(int adType, String medium) {
        if ("InMobiAdapter".equals(medium)) {
            return adType == 3;
        } else {
            return adType == 2;
        }
    }

    /**
     * 0 means not checked yet, 1 means the file was found, -1 means it was absent.
     */
    public static int testAdState = 0;

    /*
     * True if the file testad.config exists in the base dir.
     * The result is cached after the first check.
     */
    public static boolean isTestAdEnabled() {
        if (testAdState == 0) {
            String filePath = ApiManager.baseDir + File.separator + "testad.config";
            boolean fileExists = new File(filePath).exists();
            testAdState = fileExists ? 1 : -1;
            return fileExists;
        } else {
            return testAdState == 1;
        }
    }

    /*
     * Get the part of the input after the last dot
     */
    public static String lastSegment(String url) {
        if (url == null) {
            return null;
        }

        // With no dot, lastIndexOf gives -1 and substring(0) returns the whole string; a.b.mp4
        // gives mp4.
        int lastIndex = url.lastIndexOf(".");
        return url.substring(lastIndex + 1);
    }

    /*
     * True if the file debugad.config exists in the base dir.
     */
    public static int debugAdState = 0;

    public static boolean isDebugAdEnabled() {
        // config file only checked once
        if (debugAdState == 0) {
            String filePath = ApiManager.baseDir + File.separator + "debugad.config";
            boolean fileExists = new File(filePath).exists();
            debugAdState = fileExists ? 1 : -1;
            return fileExists;
        } else {
            return debugAdState == 1;
        }
    }

    public static void switchAdNetwork() {
        adNetwork = adNetwork.next();
    }
}
