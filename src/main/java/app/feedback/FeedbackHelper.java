/*
 * Builds the parts of a feedback submission. FeedbackPayload holds the user-entered fields and a
 * list of file paths, and can travel in a Parcel. FeedbackReport wraps a payload with device,
 * locale, user and purchase details, all read at construction time. It turns each listed path into
 * a FileAttachment through buildAttachment, which reads the whole file into memory and computes
 * its MD5 hex digest and MIME type. The endpoint URL depends on whether ApiManager reports a test
 * server.
 */
package app.feedback;

import com.en.creative.video.editing.App;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import app.core.PurchaseManager;
import app.download.ApiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class FeedbackHelper {
    /**
     * Delegates to chooseFeedbackUrl, so the test-server check runs again on every call.
     */
    public static String getFeedbackUrl() {
        return chooseFeedbackUrl();
    }

    /**
     * Chooses the staging endpoint when ApiManager reports a test server (on the server its config
     * file names, if any), and the production endpoint otherwise.
     */
    public static String chooseFeedbackUrl() {
        return ApiManager.isTestServer()
                ? ApiManager.toTestServer("https://stage.feedback-server.example/prog/support/app/feedback.jsp")
                : "https://feedback-server.example/prog/support/app/feedback.jsp";
    }

    /**
     * True for a null path and for a path that does not exist; a directory counts as present.
     */
    public static boolean isMissingFile(String path) {
        return path == null || !new File(path).exists();
    }

    public static FileAttachment buildAttachment(String path) {
        if (isMissingFile(path))
            return null;

        File file = new File(path);
        // The buffer is sized once from file.length(), so the loop below tries to fill exactly
        // that many bytes.
        byte[] buffer = new byte[(int) file.length()];
        try {
            FileInputStream stream = new FileInputStream(file);
            try {
                int bytesRead = 0;
                // A single read may return fewer bytes than requested, so the loop repeats until
                // the buffer is full or read returns -1 at end of stream.
                do {
                    int readCount = stream.read(buffer, bytesRead, buffer.length - bytesRead);
                    bytesRead += readCount;
                    if (readCount == -1)
                        break;
                } while (bytesRead < buffer.length);
            } finally {
                // The finally block closes the stream even when a read throws.
                stream.close();
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(buffer);
            byte[] md5Bytes = digest.digest();
            StringBuilder md5 = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                // Adding 0x100 forces a three-digit hex string, and substring(1) drops the leading
                // 1 to leave two zero-padded digits. For example, byte 0x0A gives 10 + 256 = 266,
                // which is "10a" in hex and becomes "0a".
                int value = (md5Byte & 0xFF) + 0x100;
                md5.append(Integer.toString(value, 16).substring(1));
            }

            // The extension is taken from the path string. An unknown extension gives a null MIME
            // type, which is replaced with an empty string.
            final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) mimeType = "";

            return new FileAttachment(file.getName(), file.length(), mimeType,
                    md5.toString(), buffer, path);
        }
        catch (IOException | NoSuchAlgorithmException ex) {
            // An I/O or digest failure is only printed, and the method returns null, the same
            // result as for a missing file.
            ex.printStackTrace();
        }
        return null;
    }

    public static class FeedbackPayload implements Parcelable {
        public String url;
        public String product;
        public String version;
        public String buildId;
        public String note;
        public String contact;
        public String appVersion;
        public String category;
        public ArrayList<String> filePaths;

        /**
         * Android requires this static CREATOR field for Parcelable types; it rebuilds a payload
         * through the Parcel constructor.
         */
        public static final Creator<FeedbackPayload> CREATOR = new Creator<FeedbackPayload>() {
            @Override
            public FeedbackPayload createFromParcel(Parcel in) {
                return new FeedbackPayload(in);
            }

            @Override
            public FeedbackPayload[] newArray(int size) {
                return new FeedbackPayload[size];
            }
        };

        /**
         * Fills in defaults for a new report; category and filePaths stay null until a caller sets
         * them.
         */
        public FeedbackPayload() {
            url = getFeedbackUrl();
            product = "Creative Video Editing Mobile";
            version = "1.0";
            buildId = "ADA220831-01";
            note = "";
            contact = "";
            appVersion = "6.19.1";
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side
         * without the other would assign values to the wrong fields.
         */
        public FeedbackPayload(Parcel in) {
            url = in.readString();
            product = in.readString();
            version = in.readString();
            buildId = in.readString();
            note = in.readString();
            contact = in.readString();
            appVersion = in.readString();
            category = in.readString();
            filePaths = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(product);
            dest.writeString(version);
            dest.writeString(buildId);
            dest.writeString(note);
            dest.writeString(contact);
            dest.writeString(appVersion);
            dest.writeString(category);
            // filePaths may be null; writeStringList records the null and createStringArrayList
            // restores it as null.
            dest.writeStringList(filePaths);
        }
    }

    /**
     * Snapshot of one file: its name, length, MIME type, MD5 hex digest and full contents. The
     * final fields cannot be reassigned, but the byte array itself is shared with the caller.
     */
    public static class FileAttachment {
        public final String name;
        public final long size;
        public final String mimeType;
        public final String md5;
        public final byte[] bytes;
        public final String path;

        public FileAttachment(String name, long size, String mimeType, String md5, byte[] bytes, String path) {
            this.name = name;
            this.size = size;
            this.mimeType = mimeType;
            this.md5 = md5;
            this.bytes = bytes;
            this.path = path;
        }
    }

    public static class FeedbackReport {
        public FeedbackPayload payload;
        public String product;
        public String timeZone;
        public String osName;
        public String osVersion;
        public String locale;
        public String deviceModel;
        public String manufacturer;
        public String screenSize;
        public String userEmail;
        public String userName;
        public String premium;
        public String debug;
        /** "debug" or "release": which build sent the report. */
        public String versionType;
        /** The device's Android id and its push token, so a reply can reach the device. */
        public String hwid;
        public String phoneId;
        public ArrayList<FileAttachment> attachments;

        public FeedbackReport(FeedbackPayload payload, String userName, String userEmail, int width, int height) {
            // With a null payload the constructor returns at once and every field stays null.
            if (payload == null) return;

            this.payload = payload;
            this.product = "for Android";
            this.timeZone = TimeZone.getDefault().getID();
            this.osName = "Android";
            this.osVersion = Build.VERSION.RELEASE;
            this.locale = Locale.getDefault().toString();
            this.deviceModel = Build.MODEL;
            this.manufacturer = Build.MANUFACTURER;
            // Width and height come from the caller; for example, 1080 and 2340 give "1080x2340".
            this.screenSize = width + "x" + height;
            this.userEmail = userEmail;
            this.userName = userName;
            // premium mirrors PurchaseManager.isSupported() and debug mirrors isSubscribed(), each
            // stored as the string "true" or "false".
            this.premium = PurchaseManager.isSupported() ? "true" : "false";
            this.debug = PurchaseManager.isSubscribed() ? "true" : "false";
            this.versionType = App.isDebuggable() ? "debug" : "release";
            this.hwid = android.provider.Settings.Secure.getString(App.getAppContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            this.phoneId = ApiManager.getFcmToken();

            // A null filePaths leaves attachments null. Otherwise the list gets one entry per
            // path, and a path that is missing or fails to read adds a null entry, so the list
            // size matches filePaths.
            if (this.payload.filePaths != null) {
                this.attachments = new ArrayList<>();
                for (String filePath : this.payload.filePaths) {
                    FileAttachment attachment = buildAttachment(filePath);
                    this.attachments.add(attachment);
                }
            }
        }
    }
}
