/*
 * Turns images into feedback attachments. A Bitmap, or one loaded from a content Uri, is scaled
 * down to fit 1920 on its long side and 1080 on its short side. It is saved as a JPEG at quality
 * 70 under a timestamped name in the app cache and given plain EXIF orientation and size tags. The
 * file is then read back through FeedbackHelper.buildAttachment.
 */
package app.feedback;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.en.creative.video.editing.App;

import app.audio.recorder.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils {
    public final static String LOG_TAG = ImageUtils.class.getSimpleName();

    public static FeedbackHelper.FileAttachment toAttachment(final Bitmap bitmap) {
        Bitmap scaledBitmap = scaleBitmap(bitmap, 1920, 1080);
        if (scaledBitmap == null) return null;

        final String targetFile = createCachePath(".jpg");

        try {
            final FileOutputStream outputStream = new FileOutputStream(targetFile);
            // compress returning false means no usable image was written, so the stream is closed
            // and null is returned.
            if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)) {
                IoUtils.closeQuietly(outputStream);
                return null;
            }
            IoUtils.closeQuietly(outputStream);

            // The EXIF tags are rewritten after the JPEG is closed; a failed save is only logged,
            // and the file is still attached.
            final ExifInterface exif = new ExifInterface(targetFile);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(scaledBitmap.getWidth()));
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(scaledBitmap.getHeight()));
            try {
                exif.saveAttributes();
            }
            catch (IOException ex) {
                Log.d(LOG_TAG, ex.getMessage());
            }

            return FeedbackHelper.buildAttachment(targetFile);
        }
        catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        }

        return null;
    }

    public static FeedbackHelper.FileAttachment uriToAttachment(Uri uri) {
        if (uri == null)
            return null;

        try {
            // Loads the full-size bitmap through the content resolver; scaling happens afterwards
            // in toAttachment.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(App.getAppContext().getContentResolver(), uri);
            if (bitmap == null) return null;

            return toAttachment(bitmap);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String createCachePath(String extName) {
        // Names use a millisecond timestamp under the cache directory, so two calls within the
        // same millisecond would produce the same path.
        final String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        final String targetFile = App.getAppContext().getCacheDir().toString()
                + File.separator
                + "ACD_" + dateStr
                + extName;
        return targetFile;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float maxImageSizeX, float maxImageSizeY) {
        float largestInputDimension;
        float largestOutputDimension;
        float shortestInputDimension;
        float shortestOutputDimension;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float longSideScale = 1.0F;
        float shortSideScale = 1.0F;

        if(width > height) {
            largestInputDimension = (float)width;
            largestOutputDimension = maxImageSizeX;
            shortestInputDimension = (float)height;
            shortestOutputDimension = maxImageSizeY;
        } else {
            // The long and short sides map to the X and Y limits whatever the orientation, so a
            // portrait image also fits within 1920 tall by 1080 wide.
            largestInputDimension = (float)height;
            largestOutputDimension = maxImageSizeX;
            shortestInputDimension = (float)width;
            shortestOutputDimension = maxImageSizeY;
        }

        if(largestInputDimension > largestOutputDimension) {
            longSideScale = largestOutputDimension / largestInputDimension;
        }

        if(shortestInputDimension > shortestOutputDimension) {
            shortSideScale = shortestOutputDimension / shortestInputDimension;
        }

        // The smaller factor wins so that both limits hold. For example, 4000x3000 gives 1920/4000
        // = 0.48 and 1080/3000 = 0.36, so scale 0.36 yields 1440x1080.
        float scale = Math.min(longSideScale, shortSideScale);

        // Images already within both limits are returned unchanged, never upscaled.
        if(scale < 1.0f) {
            final Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }
}
