package app.feedback;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import app.audio.recorder.FileUtils;
import app.capability.CapabilityDetector;
import app.core.PurchaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a plain-text report into one file: device fields first, then decoder capability, then
 * /proc/cpuinfo.
 */
public class DeviceInfoLogger {

    /**
     * add(0, ...) places the header before the CPU lines and needs the list returned by readLines
     * to be modifiable.
     */
    public static File appendCpuInfo(File textFile) {
        List<String> cpuInfo = FileUtils.readLines(new File("/proc/cpuinfo"));
        cpuInfo.add(0, "====== CPU Info =====");
        FileUtils.writeLines(textFile, true, cpuInfo.toArray(new String[cpuInfo.size()]));

        return textFile;
    }

    /**
     * Appends the capability flags and every decoder, with encoders skipped. Each decoder's MIME
     * types are indented four spaces, and a blank line ends the section.
     */
    public static void writeDecoderInfo(File textFile) {
        ArrayList<String> textLines = new ArrayList<>();
        textLines.add("====== Decoder Capability =====");
        textLines.add("Support UHD: " + CapabilityDetector.deviceSupports2160p());
        textLines.add("Support UHD To FHD: " + CapabilityDetector.deviceSupports2160To1080p());
        textLines.add("Support FHD: " + CapabilityDetector.deviceSupportsHighRes());
        textLines.add("Support HD: " + CapabilityDetector.deviceSupports720p());
        textLines.add("IAP Upgraded: " + PurchaseManager.hasAccess());
        for (int i = 0, count = MediaCodecList.getCodecCount(); i < count; i++) {
            MediaCodecInfo codecInfoAt = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfoAt.isEncoder()) {
                textLines.add(codecInfoAt.getName());
                for (String supportedType : codecInfoAt.getSupportedTypes()) {
                    textLines.add("    " + supportedType);
                }
            }
        }
        textLines.add("");
        FileUtils.writeLines(textFile, true, textLines.toArray(new String[textLines.size()]));
    }

    /**
     * The first write replaces any old DeviceInfo.txt (append false), and the decoder and CPU
     * sections then append to it. Reversing these steps would wipe the earlier sections.
     */
    public static File writeDeviceInfo(File parentDirectory) {
        if (parentDirectory == null)
            return null;

        final ArrayList<String> infoTexts = new ArrayList<>();
        infoTexts.add("====== Device Info =====");
        Map<String, String> deviceInfo = getDeviceInfo();
        for (String key : deviceInfo.keySet()) {
            infoTexts.add(key + ": " + deviceInfo.get(key));
        }
        infoTexts.add("");

        File textFile = new File(parentDirectory, "DeviceInfo.txt");
        FileUtils.writeLines(textFile, false, infoTexts.toArray(new String[infoTexts.size()]));

        writeDecoderInfo(textFile);
        appendCpuInfo(textFile);
        return textFile;
    }

    /**
     * Writes into the app cache directory; returns null if that directory is null.
     */
    public static File dumpDeviceInfo(Context context) {
        return writeDeviceInfo(FileUtils.getCacheDirectory(context));
    }

    public static Map<String, String> getDeviceInfo() {
        // LinkedHashMap keeps insertion order, so the report lines follow the order of the put
        // calls below.
        Map<String, String> info = new LinkedHashMap<>();
        // API level
        info.put("SDK_INT", String.valueOf(android.os.Build.VERSION.SDK_INT));
        // Architecture
        info.put("BOARD", android.os.Build.BOARD); // The name of the underlying board, like "goldfish".
        info.put("BOOTLOADER", android.os.Build.BOOTLOADER); // The system bootloader version number
        info.put("BRAND", android.os.Build.BRAND); // The brand (e.g., carrier) the software is customized for, if any
        info.put("CPU_ABI", android.os.Build.CPU_ABI); // The name of the instruction set (CPU type + ABI convention) of native code.
        info.put("CPU_ABI2", android.os.Build.CPU_ABI2); // The name of the second instruction set (CPU type + ABI convention) of native code.
        info.put("DEVICE", android.os.Build.DEVICE); // The name of the industrial design.
        info.put("DISPLAY", android.os.Build.DISPLAY); // A build ID string meant for displaying to the user
        info.put("HARDWARE", android.os.Build.HARDWARE); // The name of the hardware (from the kernel command line or /proc).
        info.put("HOST", android.os.Build.HOST);
        info.put("ID", android.os.Build.ID); // Either a changelist number, or a label like "M4-rc20".
        info.put("MANUFACTURER", android.os.Build.MANUFACTURER);
        info.put("MODEL", android.os.Build.MODEL); // The end-user-visible name for the end product.
        info.put("PRODUCT", android.os.Build.PRODUCT); // The name of the overall product.
        info.put("SERIAL", android.os.Build.SERIAL); // A hardware serial number, if available.
        info.put("os.arch", System.getProperty("os.arch"));
        return info;
    }
}
