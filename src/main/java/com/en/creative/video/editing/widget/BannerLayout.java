/*
 * Shows an image inside an inner RelativeLayout, sizes each image to the view's width while
 * keeping the drawable's aspect ratio, and places an optional second image for a fade or slide
 * transition. The constructor reads the drawable, duration and mode from styled attributes and,
 * outside the layout editor, registers the view as its own layout-change listener. Each real size
 * change runs updateLayout, which resizes both images, grows the container to fit the larger one,
 * and places the pending image by transitionMode. While the transitioning flag is set, a mode
 * change does not trigger a relayout.
 */
package com.en.creative.video.editing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.image.Size;
import com.en.creative.video.editing.R;

public class BannerLayout extends LinearLayout implements View.OnLayoutChangeListener {

    public static final String TAG = BannerLayout.class.getSimpleName();

    /**
     * Width used for image sizing while getWidth() is still 0 before the first layout: the screen
     * width at runtime, or 1080 in the layout editor, where the screen width is not read.
     */
    public final int defaultWidth;
    public final RelativeLayout container;
    public long transitionDuration;
    public int transitionMode;
    public ImageView currentImage;
    public ImageView pendingImage;

    public BannerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The inner container and the first image are built with the same attributes and style as
        // this view, and the image is added to the container rather than to this layout.
        container = new RelativeLayout(context, attrs, defStyle);
        addView(container);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BannerLayout, defStyle, 0);


        // Attributes are read by position in the styleable array: index 1 is the duration (default
        // 1000), index 2 is the mode code (default 0), and index 0 is the initial drawable.
        transitionDuration = a.getInteger(1, 1000);
        transitionMode = toTransitionMode(a.getInteger(2,
                0));
        Drawable drawable = a.getDrawable(0);

        currentImage = new ImageView(context, attrs, defStyle);
        currentImage.setImageDrawable(drawable);
        container.addView(currentImage);
        // Recycled only after all three values are read, because a TypedArray must not be read
        // after recycle.
        a.recycle();

        if (!isInEditMode()) {
            addOnLayoutChangeListener(this);
            defaultWidth = getScreenWidth(context);
        } else {
            defaultWidth = 1080;
        }
    }

    /**
     * Passes codes 1, 2 and 3 through unchanged and turns any other value, such as 7 or -1, into
     * 0. updateLayout treats both 0 and 1 as a fade.
     */
    public static int toTransitionMode(int value) {
        switch (value) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Puts the current image at x = 0, fully opaque, and the pending image one layout width to its
     * right. For example, a 1080-pixel-wide image starts at x = 1080, just past the right edge.
     */
    public static void layoutForSlideRight(ImageView current, ImageView pending) {
        if (current != null) {
            current.setX(0);
            current.setAlpha(1.f);
        }

        if (pending != null) {
            pending.setX(pending.getLayoutParams().width);
            pending.setAlpha(1.f);
        }
    }

    /**
     * Stacks both images at x = 0, with the pending one at alpha 0, so it stays hidden on top
     * until its alpha is raised.
     */
    public static void layoutForFade(ImageView current, ImageView pending) {
        if (current != null) {
            current.setX(0);
            current.setAlpha(1.f);
        }

        if (pending != null) {
            pending.setX(0);
            pending.setAlpha(0.f);
        }
    }

    /**
     * Mirror of the slide-right layout: the pending image starts at minus its own width, left of
     * the current image.
     */
    public static void layoutForSlideLeft(ImageView current, ImageView pending) {
        if (current != null) {
            current.setX(0);
            current.setAlpha(1.f);
        }

        if (pending != null) {
            pending.setX(-pending.getLayoutParams().width);
            pending.setAlpha(1.f);
        }
    }

    /**
     * Added after currentImage, so the RelativeLayout draws the pending image above the current
     * one.
     */
    private void setupPendingImage(Drawable drawable) {
        pendingImage = new ImageView(getContext());
        pendingImage.setImageDrawable(drawable);
        container.addView(pendingImage);
    }

    /**
     * Sets the container's size to the largest of its own and each image's width and height, so it
     * only grows. It returns early when nothing changed, so no extra layout pass is requested.
     */
    public final void updateContainerSize() {
        int width = container.getLayoutParams().width;
        int height = container.getLayoutParams().height;


        if (currentImage != null) {
            width = Math.max(width, currentImage.getLayoutParams().width);
            height = Math.max(height, currentImage.getLayoutParams().height);
        }

        if (pendingImage != null) {
            width = Math.max(width, pendingImage.getLayoutParams().width);
            height = Math.max(height, pendingImage.getLayoutParams().height);
        }

        if (container.getLayoutParams().width == width
                && container.getLayoutParams().height == height) {
            return;
        }

        container.getLayoutParams().width = width;
        container.getLayoutParams().height = height;
        container.requestLayout();
    }

    /**
     * Uses the view width, or defaultWidth before layout, as the image width, and scales the
     * height by the drawable's aspect ratio with integer math. For example, a 2000x1000 drawable
     * in a 1080-pixel view becomes 1080 x 540. If there is no drawable, or its intrinsic width is
     * -1, the image takes the view's current height.
     */
    public final void updateImageSize(ImageView image) {
        if (image == null) {
            return;
        }

        int viewWidth = (getWidth() == 0) ? defaultWidth : getWidth();
        int width;
        int height;
        final Drawable drawable = image.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() != -1) {
            width = viewWidth;
            height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        } else {
            width = viewWidth;
            height = getHeight();
        }

        // This runs from onLayoutChange, so skipping unchanged sizes keeps each layout pass from
        // requesting another one.
        if (image.getLayoutParams().width == width && image.getLayoutParams().height == height) {
            return;
        }

        image.getLayoutParams().width = width;
        image.getLayoutParams().height = height;
        image.requestLayout();
    }

    /**
     * Images are resized first so that updateContainerSize compares against their new sizes, and
     * the transition layouts read the widths just set.
     */
    public final void updateLayout() {
        updateImageSize(currentImage);
        updateImageSize(pendingImage);
        updateContainerSize();

        // Mode 3 slides the pending image in from the left, 2 from the right, and 1 or any other
        // value fades.
        switch (transitionMode) {
            case 1:
                layoutForFade(currentImage, pendingImage);
                break;
            case 3:
                layoutForSlideLeft(currentImage, pendingImage);
                break;
            case 2:
                layoutForSlideRight(currentImage, pendingImage);
                break;
            default:
                layoutForFade(currentImage, pendingImage);
                break;
        }

        requestLayout();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops layout callbacks once the view is detached and drops the held drawable reference.
        removeOnLayoutChangeListener(this);
        pendingDrawable = null;
    }

    public Drawable pendingDrawable = null;

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int
            oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the width and height are compared, so moving the view without resizing it, such as
        // shifting it 10 pixels, skips the relayout.
        Size size = new Size(right - left, bottom - top);
        Size oldSize = new Size(oldRight - oldLeft, oldBottom - oldTop);
        if (size.equals(oldSize)) {
            return;
        }


        updateLayout();
    }

    public void setTransitionDuration(long duration) {
        transitionDuration = duration;
    }

    /**
     * The mode is stored as given, without toTransitionMode, so unknown values still reach the
     * fade branch in updateLayout. During a transition the relayout waits.
     */
    public void setTransitionMode(int mode) {
        if (transitionMode == mode) {
            return;
        }

        transitionMode = mode;
        if (!transitioning) {
            updateLayout();
        }
    }

    public boolean transitioning = false;

    public int currentIndex = 0;
}
