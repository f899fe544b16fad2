/*
 * Binds a title, an icon, a seek bar and a value label to an adjustable setting whose range,
 * current value and apply step come from overridable getters. The seek bar works in offsets from
 * getMin, so progress 0 means the minimum. refresh pushes the current value into the bar, and user
 * drags are converted back into values and passed to applyValue.
 */
package ui.editor.adjust;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

public class AdjustSliderPanel implements
SeekBar.OnSeekBarChangeListener {
	public TextView titleView;
	
	public ImageView iconView;

	public SeekBar seekBar;
	
	public TextView valueView;
	
    
	public AdjustSliderPanel(View content) {
		titleView = (TextView) content.findViewById(R.id.glfxAdjustTitle);

        iconView = (ImageView) content.findViewById(R.id.glfxAdjustIcon);

		seekBar = (SeekBar) content.findViewById(R.id.glfxAdjustSeekBar);
		valueView = (TextView) content.findViewById(R.id.glfxAdjustValue);

		titleView.setVisibility(View.VISIBLE);

		iconView.setImageResource(getIconResource());
		
		titleView.setText(getTitle());
		
		// Progress spans 0 to max minus min. With min -50 and max 50, the bar gets a max of 100.
		seekBar.setMax(getMax() - getMin());
		
		refresh();
		
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	public final void setValueText(int value) {
		valueView.setText(value + "");
	}

	public int getIconResource() {
		return 0;
	}

	public String getTitle() {
		throw null;
	}

	public int getMin() {
		return 0;
	}

	public int getMax() {
		return 100;
	}

	public int getCurrentValue() {
		throw null;
	}
	
	public void applyValue(int value) {
		throw null;
	}
	
	
	public void refresh() {
		int value = getCurrentValue();
		
		seekBar.setProgress(value - getMin());

		setValueText(value);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!fromUser)
			return;

		// Converts the offset back into a value: with min -50, progress 30 gives -20. Changes not
		// made by the user, such as those from refresh, return early above and never reach
		// applyValue.
		int value = getMin() + progress;
		
		applyValue(value);
		
		setValueText(value);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
