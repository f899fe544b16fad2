package lib.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.en.creative.video.editing.App;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Device and package facts: the signing certificate's SHA-1 and the memory figures that the
 * crash reports, the low-memory paths and the render engine read.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * The SHA-1 of the first signing certificate as upper-case hex pairs joined by ':', or null
     * when the package manager has none.
     */
    public static String getSignatureSha1(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    /**
     * One line for the log: the device's available and total memory, whether the system counts
     * it as low, and this process's heap use.
     */
    public static String getMemoryStatus() {
        ActivityManager.MemoryInfo info = getMemoryInfo(App.getAppContext());
        Runtime rt = Runtime.getRuntime();
        return String.format(Locale.US, "avail %d MB / total %d MB, low = %b, heap %d / %d MB",
                info.availMem >> 20, info.totalMem >> 20, info.lowMemory,
                (rt.totalMemory() - rt.freeMemory()) >> 20, rt.maxMemory() >> 20);
    }

    /**
     * The heap this app may use, in KB (the memory class); the render engine treats 128 MB or
     * less as a low-memory device.
     */
    public static long getMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass() * 1024L;
    }

    /** The system counts the device's free memory as low. */
    public static boolean isLowMemory(Context context) {
        return getMemoryInfo(context).lowMemory;
    }

    /** Asks the VM to collect garbage now (before a large allocation). */
    public static void runGarbageCollection() {
        System.gc();
        System.runFinalization();
    }

    /** Gives back memory before a large allocation (callable from any thread). */
    public static void freeMemory() {
        runGarbageCollection();
    }
}
