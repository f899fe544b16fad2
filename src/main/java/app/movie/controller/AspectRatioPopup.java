/*
 * Shows a popup where the user sets an aspect ratio, either with two steppers or with three preset
 * buttons, and reports the result through OnAspectChangedListener. The constructor inflates the
 * layout and builds the window. bindViews then wires the steppers and buttons to that inflated
 * view. The apply button and the presets both end in readValues followed by notifyListener, so the
 * listener always receives the numbers the steppers currently hold.
 */
package app.movie.controller;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.en.creative.video.editing.R;

public class AspectRatioPopup {

    public PopupWindow popupWindow;

    public View contentView;
    public OnAspectChangedListener listener;

    /**
     * Each stepper owns one minus button, one value text and one plus button from contentView, and
     * its value is what readValues copies into aspectWidth or aspectHeight.
     */
    public NumberStepper widthStepper;
    public NumberStepper heightStepper;

    public int aspectWidth;
    public int aspectHeight;
    
    public View applyButton;
    
    public AspectRatioPopup(LayoutInflater inflater) {


        createPopup(inflater);
    }
    
    private void onApplyClicked(View view) {
        readValues();
        notifyListener();
    }
    
    private void onRatio16x9Clicked(View view) {
        applyAspect(16, 9);
    }
    
    private void onRatio9x16Clicked(View view) {
        applyAspect(9, 16);
    }
    
    private void onRatio1x1Clicked(View view) {
        // The square preset sends 10 and 10, so the listener receives 10:10 rather than 1:1.
        applyAspect(10, 10);
    }

    public final void readValues() {
        this.aspectWidth = widthStepper.getValue();
        this.aspectHeight = heightStepper.getValue();
    }

    /**
     * Must run before bindViews, which looks up every control in the contentView set here. The
     * window is focusable and wraps its content. A transparent background is set together with
     * outside touchability so a tap outside the window can dismiss it.
     */
    public final void createPopup(LayoutInflater inflater) {
        this.contentView = inflater.inflate(R.layout.popup_aspect_ratio, null);

        this.popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);

        bindViews();
    }

    /**
     * Returns this for chaining. Call it before withAspect if the listener should hear the initial
     * ratio, because withAspect notifies at once and a null listener is simply skipped.
     */
    public AspectRatioPopup setListener(OnAspectChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public final void notifyListener() {
        if (listener != null)
            listener.onAspectChanged(aspectWidth, aspectHeight);
    }

    /**
     * Writes the pair into the steppers first and reads it back, so aspectWidth and aspectHeight
     * match what is displayed. Nothing is clamped here, so 0 or negative values pass through
     * unchanged.
     */
    public final void applyAspect(int w, int h) {
        widthStepper.setValue(w);
        heightStepper.setValue(h);
        readValues();
        notifyListener();
    }
    
    public final void bindViews() {
        final View contentView = this.contentView;

        this.widthStepper = new NumberStepper(
                contentView,
                R.id.width_aspect_minus,
                R.id.width_aspect_value,
                R.id.width_aspect_add
        );

        this.heightStepper = new NumberStepper(
                contentView,
                R.id.height_aspect_minus,
                R.id.height_aspect_value,
                R.id.height_aspect_add
        );

        // This runs during construction, when both fields are still 0, so both steppers show 0
        // until a value is applied.
        widthStepper.setValue(aspectWidth);
        heightStepper.setValue(aspectHeight);


        this.applyButton = contentView.findViewById(R.id.aspect_apply);

        applyButton.setOnClickListener(this::onApplyClicked);


        contentView.findViewById(R.id.ratio_16_9)
                .setOnClickListener(this::onRatio16x9Clicked);

        contentView.findViewById(R.id.ratio_9_16)
                .setOnClickListener(this::onRatio9x16Clicked);

        contentView.findViewById(R.id.ratio_1_1)
                .setOnClickListener(this::onRatio1x1Clicked);
    }


    public AspectRatioPopup withAspect(int width, int height) {
        applyAspect(width, height);
        return this;
    }

    public void show(View anchor, int gravity, int x, int y) {
        popupWindow.showAtLocation(anchor, gravity, x, y);
    }

    public interface OnAspectChangedListener {
        void onAspectChanged(int w, int h);
    }

    public class NumberStepper {
        public TextView minusButton;
        public TextView valueText;
        public TextView plusButton;

        public int value;

        public NumberStepper(View view, int btnMinus, int valueId, int btnPlus) {
            this.minusButton = (TextView) view.findViewById(btnMinus);
            this.valueText = (TextView) view.findViewById(valueId);
            this.plusButton = (TextView) view.findViewById(btnPlus);

            minusButton.setOnClickListener(this::onMinusClicked);
            plusButton.setOnClickListener(this::onPlusClicked);
        }
        
        private void onMinusClicked(View view) {
            // Decrements but never goes below 1: from 5 the value becomes 4, from 1 it stays 1.
            // The plus button has no upper bound.
            setValue(Math.max(1, value - 1));
        }
        
        private void onPlusClicked(View view) {
            setValue(value + 1);
        }

        public int getValue() {
            return value;
        }

        /**
         * Stores the value and shows it as decimal text. It does not clamp, so values set from
         * code can sit below the minus button's floor of 1.
         */
        public void setValue(int value) {
            this.value = value;
            this.valueText.setText(value + "");
        }
    }
}
