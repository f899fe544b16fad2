/*
 * Pairs a watermark drawable with its pixel size. The size is read once per preset from the
 * decoder's bounds options. Both presets are built when the class loads, so the app's resources
 * must be available by then.
 */
package app.dialog;

import android.graphics.BitmapFactory;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.image.ResourceBitmapDecoder;
import app.image.Size;

public class WatermarkPreset {

    public final static WatermarkPreset hd = new WatermarkPreset(R.drawable.ic_water_mark_hd);

    public final static WatermarkPreset sd = new WatermarkPreset(R.drawable.ic_water_mark_sd);

    public final int resId;

    public final Size size;

    public final Size measure(int resId) {
        BitmapFactory.Options options = new ResourceBitmapDecoder(App.getAppResources()).decodeBoundsOptions(resId);
        // The size is taken from outWidth and outHeight.
        return new Size(options.outWidth, options.outHeight);
    }

    public WatermarkPreset(int resId) {
        this.resId = resId;
        size = measure(resId);
    }

    public int getResId() {
        return resId;
    }
}
