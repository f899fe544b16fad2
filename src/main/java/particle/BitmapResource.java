package particle;

import android.graphics.Bitmap;

/**
 * One particle image and its cell in the emitter's texture atlas. The atlas holds sampleSizeX by
 * sampleSizeY cells of equal size, filled row by row, so image index 5 in a 4 x 2 atlas sits in
 * the second row, second column. ParticleEngine decodes the file on its own thread and hands the
 * bitmap in with setBitmap; the renderer then uploads it into its cell.
 */
public class BitmapResource {
    public final String name;
    public final int index;
    public final int cellWidth;
    public final int cellHeight;
    public final int offsetX;
    public final int offsetY;
    public String parentPath;
    public volatile Bitmap bitmap;
    /** Set once the renderer has copied the bitmap into the atlas. */
    public boolean uploaded;

    public BitmapResource(String name, int textureWidth, int textureHeight, int sampleSizeX, int sampleSizeY, int index) {
        this.name = name;
        this.index = index;
        this.cellWidth = textureWidth / Math.max(1, sampleSizeX);
        this.cellHeight = textureHeight / Math.max(1, sampleSizeY);
        int columns = Math.max(1, sampleSizeX);
        this.offsetX = (index % columns) * cellWidth;
        this.offsetY = (index / columns) * cellHeight;
    }

    /** A single image of the given size, such as an emitter mask. */
    public BitmapResource(String name, int width, int height) {
        this(name, width, height, 1, 1, 0);
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    /** The file to decode: the name under the parent folder, or the name alone without one. */
    public String getPath() {
        return parentPath == null ? name : parentPath + "/" + name;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && this.bitmap != bitmap) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        this.uploaded = false;
    }

    /** The decoded bitmap, or null until ParticleEngine has decoded the file. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        uploaded = false;
    }
}
