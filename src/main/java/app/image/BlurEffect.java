package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Blurred backdrops behind ad and cover images: the picture is shrunk to an eighth with
 * filtering and shown stretched back, which spreads every pixel over its neighbours.
 */
public final class BlurEffect {

    private BlurEffect() {
    }

    public static Bitmap blur(Bitmap source) {
        int w = Math.max(1, source.getWidth() / 8);
        int h = Math.max(1, source.getHeight() / 8);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    public static void blurBitmapTo(Bitmap source, ImageView view) {
        if (source == null || view == null) {
            return;
        }
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(blur(source));
    }
}
