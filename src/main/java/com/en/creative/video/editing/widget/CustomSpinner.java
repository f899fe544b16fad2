package com.en.creative.video.editing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells a listener when its drop-down opens and closes, so the font list can
 * pause work (downloads, previews) while the user browses it. The drop-down is open from the
 * click that shows it until the window gets the focus back.
 */
public class CustomSpinner extends Spinner {

    /** Told when the drop-down opens and when it closes again. */
    public interface SpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private SpinnerEventsListener listener;
    private boolean open;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        open = true;
        if (listener != null) listener.onSpinnerOpened();
        return super.performClick();
    }

    /** Public, so a finished font download can close the open drop-down. */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The drop-down popup takes the focus while it shows; getting it back means it closed.
        if (open && hasWindowFocus) {
            open = false;
            if (listener != null) listener.onSpinnerClosed();
        }
    }
}
