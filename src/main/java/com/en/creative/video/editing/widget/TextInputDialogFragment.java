/*
 * Dialog for editing a title's text and choosing how long it is shown, reporting both through
 * InputCallback. The chained setters must run before the view is created, because onViewCreated
 * reads their values once. Durations are in microseconds. The seek bar maps progress
 * 0..maxProgress to 0.5 s plus a matching share of maxDuration, and the label shows seconds to one
 * decimal place. The confirm and style buttons both send the text and current duration, differ
 * only in action code 0 or 1, and then dismiss.
 */
package com.en.creative.video.editing.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.dialog.LoggingDialogFragment;
import app.image.MathUtils;

import java.util.Locale;

public class TextInputDialogFragment extends LoggingDialogFragment {

	public InputCallback callback;
	public EditText titleEditText;
	public String initialText = "";

	public View confirmButton;
	public View styleButton;

	public TextView fieldValue;
	public SeekBar durationSeekBar;
	public long currentDuration;

	public boolean durationAreaHidden = false;
	public long initialDuration;
	/**
	 * Default of 3.5 s with 35 steps gives 0.1 s per step. setMaxDuration keeps the two values in
	 * step.
	 */
	public long maxDuration = 3500 * 1000;
	public int maxProgress = 35;

	public TextInputDialogFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 2 is DialogFragment.STYLE_NO_FRAME.
		setStyle(2, R.style.Theme_TextInputDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		getDialog().getWindow().setGravity(Gravity.FILL_HORIZONTAL);

		return inflater.inflate(R.layout.fragment_title_text_input_dialog, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// init button & text view
		titleEditText    = view.findViewById(R.id.titleTextContent);
		confirmButton    = view.findViewById(R.id.titleEditConfirm);
		styleButton      = view.findViewById(R.id.titleEditStyle);
		fieldValue       = view.findViewById(R.id.titleFieldValue);
		durationSeekBar  = view.findViewById(R.id.titleDurationSeekBar);

		if (durationAreaHidden) {
			findView(R.id.titleDurationArea).setVisibility(View.GONE);
		}

		setupTextField();
		setupSeekBar();
		bindClickListeners();
	}

	public final void bindClickListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onConfirm(titleEditText.getText().toString(), currentDuration, 0);
				}
				dismissAllowingStateLoss();
			}
		});

		styleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onConfirm(titleEditText.getText().toString(), currentDuration, 1);
				}
				dismissAllowingStateLoss();
			}
		});
	}

	public final void updateDurationLabel(long newDuration) {
		currentDuration = newDuration;
		// For example, 1 500 000 µs shows as "1.5". Locale.US forces a dot as the decimal
		// separator.
		fieldValue.setText(String.format(Locale.US, "%.1f", newDuration * 1.0f / 1E6f));
	}

	public final void setupTextField() {
		titleEditText.requestFocus();
		titleEditText.setText(initialText);
		// Placeholder text is fully selected so typing replaces it; any other text gets the cursor
		// at its end.
		if (initialText.equals(App.getStringRes(R.string.panel_ti_tap_to_edit))) {
			titleEditText.selectAll();
		} else {
			titleEditText.setSelection(initialText.length());
		}
		// Seeds currentDuration, so confirming without moving the bar returns initialDuration.
		updateDurationLabel(initialDuration);
	}

	public final void setupSeekBar() {
		durationSeekBar.setMax(maxProgress);
		int initialProgress = 0;
		if (maxDuration != 0) {
			// Inverse of the listener's mapping. With initial 2 000 000, max 3 500 000 and 35
			// steps: 1 500 000 × 35 / 3 500 000 = 15. Durations under 0.5 s clamp to 0.
			long actualDuration = initialDuration - 500 * 1000;
			initialProgress = (int) Math.round(maxProgress * 1.0 * actualDuration / maxDuration);
			initialProgress = MathUtils.clampInt(initialProgress, 0, maxProgress);
		}
		durationSeekBar.setProgress(initialProgress);
		durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				long durationUs = 0;
				if (seekBar.getMax() != 0) {
					// Progress 15 of 35 gives 3 500 000 × 15 / 35 = 1 500 000, plus 500 000 = 2
					// 000 000 µs. Full progress gives maxDuration + 0.5 s.
					durationUs = Math.round(maxDuration * 1.0 * progress / seekBar.getMax());
				}
				durationUs += 500 * 1000;

				updateDurationLabel(durationUs);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel is followed by onDismiss, so the callback receives onCancelled and then
		// onDismiss.
		if (callback != null) {
			callback.onCancelled();
		}
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (callback != null) {
			callback.onDismiss();
		}

		super.onDismiss(dialog);
	}

	public TextInputDialogFragment setInitialDuration(long initialDuration) {
		this.initialDuration = initialDuration;
		return this;
	}

	public TextInputDialogFragment setInitialText(String text) {
		initialText = text;
		return this;
	}

	public TextInputDialogFragment setCallback(InputCallback callback) {
		this.callback = callback;
		return this;
	}

	public TextInputDialogFragment setMaxDuration(long maxDuration) {
		this.maxDuration = maxDuration;
		// One step per 0.1 s, truncated: 5 000 000 gives 50, and 3 550 000 gives 35.
		maxProgress = (int) (maxDuration * 10.0f / 1E6f);
		return this;
	}

	public TextInputDialogFragment hideDurationArea() {
		durationAreaHidden = true;
		return this;
	}

	public interface InputCallback {
		void onCancelled();
		void onConfirm(String text, long duration, int actionButton);
		void onDismiss();
	}
}
