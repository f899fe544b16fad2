package com.en.creative.video.editing.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.en.creative.video.editing.App;

import app.frames.FrameCache;
import app.timeline.MediaClip;
import app.image.BitmapProcessor;
import app.image.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Horizontal strip of square frame thumbnails for one clip. The frame count follows the view's
 * width-to-height ratio, and child views are added or removed only from Runnables passed to
 * App.runOnUiThread.
 */
public class ClipThumbView extends LinearLayout implements View.OnLayoutChangeListener, FrameCache.FrameListener {
    // log tag
    public static final String TAG = ClipThumbView.class.getSimpleName();

    // media file name
    public String fileName;

    // the data source of the view (path, sound, rotation)
    public MediaClip       media;
    public String path;
    public boolean         hasAudio;
    public int             rotation;

    // time range of the view
    public long            inTimeUs     = -1;
    public long            outTimeUs    = -1;

    // whether to load frames automatically
    public boolean         autoLoad     = true;

    // whether an update has been requested
    public boolean         pendingUpdate = false;

    // running frame load task
    public Future          loadTask      = null;

    // timestamps of the current layout
    public List<Long> timestamps    = new ArrayList<>();

    /**
     * @desc ImageView showing a single frame, records the timestamp of the frame
     */
    static public class FrameImageView extends AppCompatImageView {

        public long timestampUs;

        public FrameImageView(Context context) {
            super(context);
        }

    }

    //
    // Event Callbacks
    //

    /**
     * @desc Frame callback, places the frame at its position in the strip
     */
    @Override
    public void onFrameLoaded(final int index, final long timestampUs, final Bitmap bitmap) {
        App.runOnUiThread(new Runnable() {
            public void run() {
                // A callback can belong to an older timestamp list that a relayout has since
                // replaced. A result is dropped when its index is out of range or its timestamp no
                // longer matches the current list, so stale frames never land in the strip.
                if( index >= timestamps.size() ) return ;
                if( timestampUs != timestamps.get(index) ) return ;
                int childViewCount = getChildCount();
                int sizePixels = getHeight();
                // fill/replace the child view of the specific position
                if( index >= childViewCount ) {
                    // New children are square, with the side equal to the current view height.
                    addFrameView(index, childViewCount, bitmap, sizePixels); // add new view
                } else {
                    updateFrame(index, bitmap); // replace the current view
                }

                // remove redundant tail-end views
                if( index == timestamps.size() - 1 ) {
                    for(int i = getChildCount() - 1; i > index; --i) {
                        removeViewAt(i);
                    }
                }
            }
        });
    }

    /**
     * @desc Bitmap callback, displayed as background only for single-frame images
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildBackground(bitmap);
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // register listeners again after a detach
        removeOnLayoutChangeListener(this);
        addOnLayoutChangeListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // remove listeners
        removeOnLayoutChangeListener(this);
        // This drops any queued timestamp pass, so no frame request is built after the view leaves
        // the window.
        getHandler().removeCallbacks(updateRunnable);

        // cancel task
        if( loadTask != null ) {
            if( !loadTask.isDone() ) {
                // cancel(true) also interrupts a load that is already running.
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Size newSize = new Size(right - left, bottom - top);
        Size oldSize = new Size(oldRight - oldLeft, oldBottom - oldTop);

        // update layout if size changes
        if( newSize.equals(oldSize) ) {
            return;
        }

        // request update
        requestUpdate();
    }

    /**
     * @desc Task that generates timestamps based on layout
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the work starts, so a request made afterwards schedules a
            // fresh pass.
            if( !pendingUpdate ) {
                return;
            }
            pendingUpdate = false;

            if( getHeight() == 0 ) {
                return; // no height yet, a later size change requests an update
            }
            // get number of frames for image view (based on aspect ratio of component)
            float aspect = Math.max(1.0f * getWidth() / getHeight(), 1.0f); // must be greater than 1
            List<Long> newTimestamps = computeTimestamps(aspect);
            // check if we need to update
            if( !timestampsChanged(timestamps, newTimestamps) ) {
                return; // no update required
            }
            timestamps = newTimestamps;

            // cancel old task
            if( loadTask != null ) {
                loadTask.cancel(true);
            }

            // build frame requests
            FrameCache.FrameRequest request;
            // Images, and paths set through setMediaPath where media is null, are requested with
            // duration 0.
            long duration = (media == null || media.isPhoto()) ? 0 : media.getDurationUs(); // duration in micro seconds
            request = new FrameCache.FrameRequest(path, hasAudio, rotation, timestamps, ClipThumbView.this, autoLoad, duration);

            // submit task
            loadTask = FrameCache.requestFrames(request);
        }

        // compute timestamps based on aspect ratio of component
        public final List<Long> computeTimestamps(double aspect) {
            // The count is truncated but the interval divides by the full aspect. For example,
            // range 0..10_000_000 with aspect 4 samples 0, 2.5, 5 and 7.5 s before rounding.
            int numFrames = (int) aspect;
            List<Long> newTimestamps = new ArrayList<>();
            if( aspect > 0 ) {
                // check time shifts
                if( media == null || !media.hasTimeShifts() ) { // no time shifts, uniform sampling
                    double timeInterval = (outTimeUs - inTimeUs) / aspect;
                    for (int i = 0; i < numFrames; ++i) {
                        long timestamp = Math.round(inTimeUs + timeInterval * i);
                        newTimestamps.add(roundToMicro(timestamp));
                    }
                } else { // with time shifts, uniform sampling by source time
                    double timeInterval = media.getDurationUs() / aspect;
                    for (int i = 0; i < numFrames; ++i) {
                        long clipTimeUs = Math.round(timeInterval * i);
                        long srcTimeUs 	= media.mapToSourceTime(clipTimeUs);
                        newTimestamps.add(roundToMicro(inTimeUs + srcTimeUs));
                    }
                }
            }
            return newTimestamps;
        }

        // rounds the microseconds to the nearest integer-second
        public final long roundToMicro(long timeUs) {
            // Adds half a second and truncates to whole seconds. So 2_500_000 becomes 3_000_000
            // and 2_499_999 becomes 2_000_000, and close samples can collapse onto the same value.
            long roundUsFilter = 500 * 1000;
            return ((timeUs + roundUsFilter) / (1000 * 1000)) * (1000 * 1000);
        }

        // check if timestamps have changed
        public final boolean timestampsChanged(List<Long> timestamps1, List<Long> timestamps2) {
            // The comparison is element-wise with Long.equals, so the same values in a different
            // order count as a change.
            int size = timestamps1.size(); // old
            int newSize = timestamps2.size(); // new

            if (size != newSize) {// different number of frames
                return true;
            }
            for (int i = 0; i < newSize; ++i) { // different frames values
                if( !timestamps1.get(i).equals(timestamps2.get(i)) ) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * @desc Adds a new frame view at the given child position
     */
    public final void addFrameView(int frameIndex, int childViewIndex, Bitmap bitmap, int sizePixels) {
        FrameImageView imageView = new FrameImageView(getContext());
        imageView.timestampUs = timestamps.get(frameIndex);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(sizePixels, sizePixels));
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // add to view
        if(childViewIndex >= getChildCount()) {
            addView(imageView);
        } else {
            addView(imageView, childViewIndex);
        }
    }

    /**
     * @desc Check and replace frames at specific locations
     */
    public final void updateFrame(int frameIndex, Bitmap bitmap) {
        // Only addFrameView adds children, so every child is a FrameImageView.
        FrameImageView view = (FrameImageView) getChildAt(frameIndex); // child view at specific position
        if( view == null ) {
            Log.w(TAG, "No view at specific position: " + frameIndex);
            return;
        }

        // check if the specific view contains correct frame
        if( view.timestampUs != timestamps.get(frameIndex) ) {
            view.timestampUs = timestamps.get(frameIndex);
            view.setImageBitmap(bitmap);
        }
    }

    // Property Setters

    /**
     * @desc Sets the start time of the view
     * @param timeInUs time value, in microseconds
     */
    public void setInTimeUs(long timeInUs) {
        boolean changed = inTimeUs == timeInUs;
        inTimeUs = timeInUs;
        if( changed ) return ; // no changes, no update required
        // update
        requestUpdate();
    }

    public void setOutTimeUs(long timeUs) {
        boolean changed = outTimeUs == timeUs;
        outTimeUs = timeUs;
        if( changed ) return ; // no changes, no update required
        // update
        requestUpdate();
    }

    public final void requestUpdate() {
        // Any queued pass is removed first, so a burst of setter calls collapses into one update.
        // While the view is detached, post holds the pass until the view is attached.
        pendingUpdate = true;
        removeCallbacks(updateRunnable);
        post(updateRunnable);
    }

    public void setMediaPath(String mediaPath, boolean hasAudio, int rotation) {
        boolean changed = TextUtils.equals(this.path, mediaPath);
        this.path = mediaPath;
        this.fileName = new File(mediaPath).getName();
        // update
        this.media = null;
        this.hasAudio = hasAudio;
        this.rotation = rotation;

        // update
        if( changed ) return ; // no changes to the frame sources
        requestUpdate();
    }

    /**
     * This copies source and range from the clip but schedules no update. Loading starts with the
     * next size change or requestUpdate.
     */
    public void setMedia(MediaClip media, boolean autoLoad) {
        this.media = media;
        // data sources
        path = media.getTitle();
        fileName = new File(path).getName();
        inTimeUs = media.getInTimeUs();
        outTimeUs = media.getOutTimeUs();
        hasAudio = media.isPhoto();
        rotation = media.getOrientation();
        // whether to autoload
        this.autoLoad = autoLoad;
    }

    // background pattern
    public final void buildBackground(Bitmap src) {
        // The source is scaled to the view height and cropped around its centre. For example, a
        // scaled width of 213 with size 120 gives left 46 and right 166.
        int height = getHeight();
        int size = height;

        Bitmap dst;
        BitmapProcessor processor = new BitmapProcessor();
        if( src.getWidth() >= src.getHeight() ) { // horizontal image, crop a centered square
            // fit height
            dst = processor.resizeAndRotate(src, 0, size);
            Rect rect = new Rect(0, 0, dst.getWidth(), dst.getHeight());
            rect.left += (dst.getWidth() - size) / 2;
            rect.right = rect.left + size;
            dst = processor.crop(dst, rect);
        } else { // vertical image
            // fit height
            int dstHeight = Math.round(1.0f * size * src.getHeight() / src.getWidth());
            dst = processor.resizeAndRotate(src, 0, dstHeight);
            Rect rect = new Rect(0, 0, dst.getWidth(), dst.getHeight());
            rect.top += (dst.getHeight() - size) / 2;
            rect.bottom = rect.top + size;
            dst = processor.crop(dst, rect);
        }

        // update
        BitmapDrawable background = new BitmapDrawable(getResources(), dst);
        // Only X repeats, so the single crop tiles across the strip width.
        background.setTileModeX(Shader.TileMode.REPEAT);
        setBackground(background);
    }

    public ClipThumbView(Context context) {
        this(context, null);
    }

    public ClipThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Registered here and again in onAttachedToWindow, removed in onDetachedFromWindow.
        addOnLayoutChangeListener(this); // listen for changes in size and layout
    }

}
