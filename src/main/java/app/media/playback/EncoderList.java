/*
 * Picks the codecs that can encode a given MIME type and ranks them in three tiers, and lists
 * codec names. selectEncoders sends the work to one of two enumerations, chosen by API level: the
 * static index calls below API 21, or a MediaCodecList of REGULAR_CODECS from API 21 on. Both
 * enumerations sort each matching encoder into one of three lists and return the first tier that
 * is not empty. findEncoders is the default entry and allows the blacklist tier. listCodecNames
 * uses the same API split to collect encoder or decoder names.
 */
package app.media.playback;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EncoderList {
    // Encoders used only when no other encoder supports the type.
    public static final Set<String> blacklist = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("OMX.google.h264.encoder")));

    public static List<MediaCodecInfo> findEncoders(String mimeType) {
        // Passing false lets blacklisted encoders be returned as a last resort.
        return selectEncoders(mimeType, false);
    }

    public static List<MediaCodecInfo> selectEncoders(String mimeType, boolean forceSkippingBlackList) {
        // LOLLIPOP is API 21, the level where the MediaCodecList instance API and getCodecInfos
        // exist; older devices use the static getCodecCount/getCodecInfoAt pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return selectEncodersApi21(mimeType, forceSkippingBlackList);
        } else {
            return selectEncodersApi16(mimeType, forceSkippingBlackList);
        }
    }

    @TargetApi(16)
    public static List<MediaCodecInfo> selectEncodersApi16(String mimeType, boolean forceSkippingBlackList) {
        logInfo("getEncodersForType16, mime %s, forceSkippingBlackList %b", mimeType, forceSkippingBlackList);

        // Three tiers in order of preference: names starting with "OMX." that are not blacklisted,
        // other names that are not blacklisted, then blacklisted names. Each list keeps the order
        // in which the platform reports codecs.
        List<MediaCodecInfo> encoders = new ArrayList<>();
        List<MediaCodecInfo> nonOMXEncoders = new ArrayList<>();
        List<MediaCodecInfo> blackListEncoders = new ArrayList<>();

        int n = MediaCodecList.getCodecCount();
        logInfo("  codec count: %d", n);
        for (int i = 0; i < n; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            String types[] = info.getSupportedTypes();
            boolean found = false;
            // The MIME match ignores case and stops at the first matching type, so an encoder is
            // added at most once per call.
            for (int j = 0; j < types.length && !found; ++j) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    found = true;
                }
            }
            if (!found) {
                logInfo("  skip encoder: %s, for unsupported MIME type", info.getName());
                continue;
            }

            // The blacklist test comes before the prefix test, so a blacklisted OMX codec lands
            // only in the last tier.
            if (blacklist.contains(info.getName())) {
                logInfo("  Got BlackList encoder: %s", info.getName());
                blackListEncoders.add(info);
                continue;
            }

            if (!info.getName().startsWith("OMX.")) {
                logInfo("  Got non-OMX encoder: %s", info.getName());
                nonOMXEncoders.add(info);
                continue;
            }

            logInfo("  Got encoder: %s", info.getName());
            encoders.add(info);
        }

        // Example for "video/avc" on a device whose only matching encoder is
        // OMX.google.h264.encoder: the first two tiers are empty, so that codec is returned when
        // forceSkippingBlackList is false and an empty list is returned when it is true. If no
        // encoder supports the type, the empty encoders list is returned, not null.
        if (encoders.size() == 0) {
            if (nonOMXEncoders.size() != 0) {
                logInfo("Found no encoder. Using nonOMX encoders. ");
                return nonOMXEncoders;

            } else if (!forceSkippingBlackList && blackListEncoders.size() != 0) {
                logInfo("Found no encoder. Using BlackList encoders. ");
                return blackListEncoders;
            }
        }

        logInfo("getEncodersForType16, mime %s, done", mimeType);
        return encoders;
    }

    /**
     * Same tiering as selectEncodersApi16; only the way codecs are enumerated differs.
     */
    @TargetApi(21)
    public static List<MediaCodecInfo> selectEncodersApi21(String mimeType, boolean forceSkippingBlackList) {
        logInfo("getEncodersForType21, mime %s, forceSkippingBlackList %b", mimeType, forceSkippingBlackList);

        List<MediaCodecInfo> encoders = new ArrayList<>();
        List<MediaCodecInfo> nonOMXEncoders = new ArrayList<>();
        List<MediaCodecInfo> blackListEncoders = new ArrayList<>();

        // REGULAR_CODECS limits enumeration to codecs for ordinary encoding and decoding, as
        // opposed to ALL_CODECS.
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] infos = list.getCodecInfos();

        logInfo("  codec count: %d", infos.length);
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }

            String types[] = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; ++j) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    found = true;
                }
            }
            if (!found) {
                logInfo("  skip encoder: %s, for unsupported MIME type", info.getName());
                continue;
            }

            if (blacklist.contains(info.getName())) {
                logInfo("  Got BlackList encoder: %s", info.getName());
                blackListEncoders.add(info);
                continue;
            }

            if (!info.getName().startsWith("OMX.")) {
                logInfo("  Got non-OMX encoder: %s", info.getName());
                nonOMXEncoders.add(info);
                continue;
            }

            logInfo("  Got encoder: %s", info.getName());
            encoders.add(info);
        }

        if (encoders.size() == 0) {
            if (nonOMXEncoders.size() != 0) {
                logInfo("Found no encoder. Using nonOMX encoders. ");
                return nonOMXEncoders;

            } else if (!forceSkippingBlackList && blackListEncoders.size() != 0) {
                logInfo("Found no encoder. Using BlackList encoders. ");
                return blackListEncoders;
            }
        }

        logInfo("getEncodersForType21, mime %s, done", mimeType);
        return encoders;
    }

    /**
     * Returns names only, in platform order, with no MIME filter or tiering.
     */
    public static List<String> listCodecNames(boolean forEncoders) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return listCodecNamesApi21(forEncoders);
        } else {
            return listCodecNamesApi16(forEncoders);
        }
    }

    @TargetApi(16)
    public static List<String> listCodecNamesApi16(boolean forEncoders) {
        List<String> result = new ArrayList<>();
        int n = MediaCodecList.getCodecCount();
        for (int i = 0; i < n; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            // Comparing the flag with isEncoder selects encoders when true and decoders when
            // false, so each codec appears in exactly one of the two results.
            if (forEncoders == info.isEncoder()) {
                result.add(info.getName());
            }
        }
        return result;
    }

    @TargetApi(21)
    public static List<String> listCodecNamesApi21(boolean forEncoders) {
        List<String> result = new ArrayList<>();
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] infos = list.getCodecInfos();

        for (MediaCodecInfo info : infos) {
            if (forEncoders == info.isEncoder()) {
                result.add(info.getName());
            }
        }
        return result;
    }

    /**
     * Discards its format and arguments, so the log calls in this class produce no output.
     */
    public static void logInfo(String format, Object... args) {
    }
}
