/*
 * Immutable integer width and height with value equality, plus fitRectMode, which centres a
 * rectangle of a target aspect ratio on this size, either cropping it or fitting around it.
 */
package app.image;

import android.graphics.RectF;

public class Size
{
    public final static Size ZERO = new Size(0, 0);
    public final int width;
    public final int height;

    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public boolean isEmpty()
    {
        // A zero or negative side counts as empty, and fitRectMode then returns a zero rectangle.
        return (getWidth() <= 0 || getHeight() <= 0);
    }

    public RectF fitRect(double width, double height)
    {
        return fitRectMode(width, height, true);
    }

    public final RectF fitRectMode(double width, double height,
                              boolean crop)
    {
        double oriWidth = getWidth();
        double oriHeight = getHeight();
        double leftBound = 0;
        double topBound = 0;
        if (width <= 0 || height <= 0 || isEmpty())
        {
            return new RectF(0, 0, 0, 0);
        }
        // Only the target's ratio matters, not its absolute size; the result is in this size's own
        // coordinates.
        double oriRatio = 1.0 * oriWidth / oriHeight;
        double targetRatio = width * 1.0 / height;
        // Example: Size(200,100) with a 100x100 target. Crop gives width 100 and left 50, so
        // RectF(50,0,150,100) lies inside the source. Fit gives height 200 and top -50, so
        // RectF(0,-50,200,150) extends past the source. Equal ratios skip both branches and return
        // the full size.
        if (oriRatio > targetRatio)
        {
            if (crop)
            {
                oriWidth = oriHeight * targetRatio;
                leftBound = (getWidth() - oriWidth) / 2;
            }
            else
            {
                oriHeight = oriWidth / targetRatio;
                topBound = (getHeight() - oriHeight) / 2;
            }
        }
        else if (oriRatio < targetRatio)
        {
            if (crop)
            {
                oriHeight = oriWidth / targetRatio;
                topBound = (getHeight() - oriHeight) / 2;
            }
            else
            {
                oriWidth = oriHeight * targetRatio;
                leftBound = (getWidth() - oriWidth) / 2;
            }
        }
        return new RectF((float) leftBound, (float) topBound, (float) (leftBound + oriWidth),
                (float) (topBound + oriHeight));
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        if (this == o)
        {
            return true;
        }
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode()
    {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return getHeight() ^ ((getWidth() << (Integer.SIZE / 2)) | (getWidth() >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }

}
