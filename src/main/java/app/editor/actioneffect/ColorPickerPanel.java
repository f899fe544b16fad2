/*
 * Lets the user recolour the current clip's colour pattern with two seek bars and a row of preset
 * swatches. Each change is written into that pattern, and the host is asked to preview it. The hue
 * bar picks a pure hue and redraws the second bar's gradient, which runs from black through that
 * hue to white. A swatch moves both bars to match its colour, and the bar listeners do the
 * writing. Apply hands the pattern's colour to the host.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.en.creative.video.editing.R;

import app.movie.controller.EditorFragment;
import app.timeline.MediaClip;

import java.util.concurrent.atomic.AtomicInteger;

public class ColorPickerPanel
		extends EditorFragment
		implements EditorPanelMarker, EditorFragment.EditablePanel {

	/**
	 * The panel casts its controller to this host in onAttach, so a controller that does not
	 * implement it fails there.
	 */
	public interface ColorPanelHost extends EditorFragment.EditorController {
		void applyColor(int color);

		void prepareEdit();

		void previewColor(int color);
	}

	/**
	 * The hue bar spans 0 to 360, one step per degree. The second bar spans 0 to 240: from 0 to
	 * 120 it raises value from black, and from 120 to 240 it lowers saturation toward white.
	 */
	private ColorSlider primaryBar   = new ColorSlider(R.id.text_edit_primary_color_pick_bar, R.id.text_edit_primary_color_pick, 360);
	private ColorSlider secondaryBar = new ColorSlider(R.id.text_edit_secondary_color_pick_bar, R.id.text_edit_secondary_color_pick, 240);
	/**
	 * Base colour the second bar works from: its hue, and whichever component the second bar
	 * leaves alone, come from here.
	 */
	private AtomicInteger currentColor = new AtomicInteger( 0);

	private MediaClip session;
	private ColorPanelHost host;
	/**
	 * A swatch click clears this so the hue bar's in-between commit is not previewed;
	 * syncBarsToColor sets it back before moving the second bar.
	 */
	private boolean previewEnabled = true;

	@Override
	public int getTitleRes() {
		return R.string.panel_cb_colorselector_toolbar_title;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_editor_colorboard_colorselector_panel;
	}

	@Override
	public Class<? extends EditorFragment.EditorController> getControllerClass() {
		return ColorPanelHost.class;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.host = (ColorPanelHost) getController();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.session = host.getCurrentTrack();
		this.session.clearTransitions();

		final MediaClip clip = this.session;
		// Without a colour pattern the panel stops here: no views are bound and no listeners are
		// set, so apply later takes the showLoading branch.
		if (clip.getColorPattern() == null) {
			return;
		}

		host.prepareEdit();
		host.seekTrack(this.session, -1L);

		ColorSlider[] twin = new ColorSlider[]{ primaryBar, secondaryBar };
		// Views must be bound before setupBars, which uses both seek bars and picker views.
		for (ColorSlider half : twin) {
			half.bindViews(view);
		}

		this.setupBars();
		this.setupPalette();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		final int id = item.getItemId();
		if (id == R.id.editorMenuApply) {
			// Returns false, reporting the item as not handled, while the host shows its loading
			// state.
			if (session.getColorPattern() == null) {
				final ColorPanelHost host = this.host;
				host.showLoading();
				return false;
			}
			host.applyColor(session.getColorPattern().getColor());
			return true;
		}
		return false;
	}

	public void markEdited() {
		ready = true;
	}

	// -------------------------------------------------
	// INITIALISE THE TWO SEEK-BARS
	// -------------------------------------------------
	private void setupBars() {
		primaryBar.seekBar.setOnSeekBarChangeListener(new PrimaryBarListener());

		secondaryBar.seekBar.setOnSeekBarChangeListener(new SecondaryBarListener());

		// Restore previous selection
		final MediaClip clip = session;
		int storedColor = clip.getColorPattern().getColor();
		// Greys (equal R, G and B) carry no usable hue, so the base falls back to red. The second
		// gradient below still uses the stored colour.
		currentColor.set(isGrayscale(storedColor) ? 0xFFFF0000 : storedColor);  // default red

		this.buildHueGradient();
		this.buildSecondaryGradient(storedColor);
	}


	// -------------------------------------------------
	// BUILD GRADIENTS
	// -------------------------------------------------
	private void buildHueGradient() {
		// Builds a strip of 360 stops at full saturation and value, one per degree, so a position
		// on the hue bar lines up with its progress.
		final int STEPS = 360;
		int[] hues = new int[STEPS];
		float step = 360f / STEPS;
		for (int i = 0; i < STEPS; i++) {
			hues[i] = Color.HSVToColor(new float[]{i * step, 1f, 1f});
		}
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hues);
		primaryBar.pickerView.setBackground(gd);
	}

	private void buildSecondaryGradient(int baseColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(baseColor, hsv);

		// Three stops in one hue that match the second bar's ranges: progress 0 is black, 120 is
		// the pure hue and 240 is white.
		float[] still = new float[]{ hsv[0], 1f, 0f };          // black
		float[] peak   = new float[]{ hsv[0], 1f, 1f};          // full value
		float[] white  = new float[]{ hsv[0], 0f,     1f          };// whitewash

		int[] colors = new int[]{
				Color.HSVToColor(still),
				Color.HSVToColor(peak),
				Color.HSVToColor(white)
		};

		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		secondaryBar.pickerView.setBackground(gd);
	}

	// -------------------------------------------------
	// PRESET SWATCHES
	// -------------------------------------------------
	private void setupPalette() {
		View.OnClickListener listener = new SwatchClickListener();

		final ViewGroup palette = this.findViewById2(R.id.text_edit_color_palette);
		for (int i = 0, n = palette.getChildCount(); i < n; i++) {
			View swatch = palette.getChildAt(i);
			// Only ImageView children respond to clicks. The none swatch is also hidden, and the
			// click listener ignores it.
			if (swatch instanceof ImageView) {
				swatch.setOnClickListener(listener);
			}
			if (swatch.getId() == R.id.text_edit_color_none) {
				swatch.setVisibility(View.GONE);
			}
		}
	}


	// -------------------------------------------------
	// HELPERS
	// -------------------------------------------------
	private void commitColor(int color) {
		// The colour is written into the pattern before any preview, so apply uses it even when
		// preview is switched off.
		this.markEdited();
		session.getColorPattern().setColor(color);
		if (!previewEnabled) return;
		host.previewColor(color);
	}

	private int hueToColor(int hue) {
		final float[] hsv = {hue, 1f, 1f};
		return Color.HSVToColor(hsv);
	}

	private int progressToColor(int progress) {
		float[] hsv = new float[3];
		Color.colorToHSV(currentColor.get(), hsv);

		// Below 120, value becomes progress / 120, so 60 gives 0.5. Above 120, saturation becomes
		// 2 - progress / 120, so 180 gives 0.5 and 240 gives 0 (white). At exactly 120 the base
		// colour comes back unchanged.
		float fraction = progress * 1.0f / 120;
		if (progress < 120){
			hsv[2] = fraction;
		}else if (progress > 120){
			hsv[1] = 2.0f - fraction;
		}

		return Color.HSVToColor(hsv);
	}

	private int colorToSecondaryProgress(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		// Reverses progressToColor. Fully saturated or near-black colours map by value: value 0.5
		// gives 60, and value near 1 gives 120. Any other colour maps by saturation alone:
		// saturation 0.5 gives 180.
		if (hsv[1] >= 0.999f || hsv[2] <= 0.001f) {
			if (hsv[2] < 0.999f) {
				return (int) (hsv[2] * 120);
			}else{
				return 120;
			}
		}else {
			final float diff = 1f - hsv[1];
			return (int) (diff * 120 + 120);
		}
	}

	private void syncBarsToColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		// The hue is truncated to whole degrees to fit the hue bar, and the base colour becomes
		// that hue at full saturation and value.
		int hue = (int) hsv[0];
		int progress = this.colorToSecondaryProgress(color);

		if (secondaryBar.seekBar.getProgress() == progress) {
			this.previewEnabled = true;
		}

		currentColor.set(hueToColor(hue));
		// Moving the hue bar runs PrimaryBarListener, which commits the pure hue and redraws the
		// second gradient. Moving the second bar then commits the final shade with preview on.
		primaryBar.seekBar.setProgress(hue);
		previewEnabled = true;
		secondaryBar.seekBar.setProgress(progress);
	}

	private boolean isGrayscale(int color) {
		// True exactly when R, G and B are equal. The mask drops alpha, and such RGB values are k
		// times 0x010101 for k from 0 to 255; for example 0x808080 is 0x80 times it.
		return 0 == (0x00FFFFFF & color) % 0x00010101;
	}

	// -------------------------------------------------
	// LISTENERS
	// -------------------------------------------------
	private class PrimaryBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// fromUser is not checked, so this runs for swatch-driven moves as well as drags. Each
			// hue change also resets the base colour, so the second bar's next move starts from
			// the new hue.
			int newColor = hueToColor(progress);
			currentColor.set(newColor);
			buildSecondaryGradient(newColor);
			commitColor(newColor);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Nothing
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Nothing
		}
	}

	private class SecondaryBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			final int color = progressToColor(progress);
			commitColor(color);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	private class SwatchClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() != R.id.text_edit_color_none) {
				// Long.decode accepts prefixes such as "#" or "0x". Decoding as long lets opaque
				// values above the int range parse before the cast back to an ARGB int.
				long color = Long.decode((String) v.getTag());
				previewEnabled = false;
				syncBarsToColor((int) color);
			}
		}
	}


	// ------------ tiny glue class ------------
	private class ColorSlider {
		/**
		 * barId names the view that receives the gradient background; pickerId names the seek bar.
		 */
		private int barId;
		private int maxProgress;
		private int pickerId;

		View pickerView;
		SeekBar seekBar;

		ColorSlider(int barId, int pickerId, int maxProgress) {
			this.barId = barId;
			this.pickerId = pickerId;
			this.maxProgress = maxProgress;
		}

		/**
		 * Must run on the inflated view before either bar is used; setting max here is what gives
		 * each bar its range.
		 */
		private void bindViews(View vfinder){
			pickerView = vfinder.findViewById(this.barId);
			seekBar = vfinder.findViewById(this.pickerId);
			seekBar.setMax(maxProgress);
		}

	}
}
