package app.dialog;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A text box that follows a seek bar's thumb while it is dragged and shows the value being set.
 */
public class SeekBarTooltip {

    private TextView textBox;
    private SeekBar seekBar;

    public void attach(View textBox) {
        this.textBox = textBox instanceof TextView ? (TextView) textBox : null;
    }

    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /** Shows the text above the thumb (posted, so the box is measured with it). */
    public void postTooltip(final String text) {
        if (textBox == null) {
            return;
        }
        textBox.setText(text);
        textBox.post(this::placeOverThumb);
    }

    private void placeOverThumb() {
        if (textBox == null || seekBar == null || seekBar.getMax() <= 0) {
            return;
        }
        int track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float thumbX = seekBar.getX() + seekBar.getPaddingLeft() + track * seekBar.getProgress() / (float) seekBar.getMax();
        textBox.setX(thumbX - textBox.getWidth() / 2f);
    }

    public void show() {
        if (textBox != null) {
            textBox.setVisibility(View.VISIBLE);
            placeOverThumb();
        }
    }

    public void hide() {
        if (textBox != null) {
            textBox.setVisibility(View.INVISIBLE);
        }
    }
}
