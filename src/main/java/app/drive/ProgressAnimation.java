package app.drive;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An animation that moves a progress bar from one value to another and shows
 * the current value as a percentage in a text view.
 */
public class ProgressAnimation extends Animation {
    // ProgressBar whose progress will be animated
    public ProgressBar progressBar;
    // TextView associated with the progress bar for displaying the progress as a percentage
    public TextView textView;
    // Initial and final progress values for the animation
    public float fromProgress;
    public float toProgress;

    /**
     * Constructor for initializing the animation with progress bar, text view, and the values for progress.
     *
     * @param progressBar  The ProgressBar whose progress will be animated.
     * @param textView     The TextView displaying the progress as a percentage.
     * @param fromProgress The starting progress value.
     * @param toProgress   The ending progress value.
     */
    public ProgressAnimation(ProgressBar progressBar, TextView textView, float fromProgress, float toProgress) {
        // Every field is public and is read on each frame, so changing fromProgress or toProgress
        // while running takes effect on the next frame.
        this.progressBar = progressBar;
        this.textView = textView;
        this.fromProgress = fromProgress;
        this.toProgress = toProgress;
    }


    /**
     * Applies the animation's transformation, updating the progress bar and text view.
     * This method is called on every frame before the animation ends.
     *
     * @param interpolatedTime The time interpolation between the start and end progress values.
     * @param t                Transformation that holds the current frame transformation.
     */
    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Calculate the current progress based on the interpolated time
        float progress = fromProgress + (toProgress - fromProgress) * interpolatedTime;
        // The cast truncates toward zero, so the bar and the text always show the same whole
        // number. For example, 10 to 50 at interpolatedTime 0.5 gives 30, and 49.9 shows as 49
        // until the last frame.
        int progressInt = (int) progress;
        // Update the progress of the progress bar and the displayed percentage in the text view
        progressBar.setProgress(progressInt);
        textView.setText(progressInt + "%");
    }
}
