/*
 * Runs an editor panel that edits color on the current clip: three sliders change brightness,
 * contrast and saturation on a color-adjust effect, a fourth changes degree on a hue effect, a
 * horizontal list applies whole color presets, and a seek bar scrubs the movie. On view creation
 * it takes the clip from the host, installs working color-adjust and hue holders on it, then binds
 * the sliders to their parameters, so each move edits the clip and notifies the host. Presets are
 * gathered off the UI thread, then shown on it. Returning from the web store reloads the list and
 * scrolls back to its start.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.webstore.WebStoreActivity;
import com.en.creative.video.editing.widget.MarkedSeekBar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.timeline.EffectHolder;
import app.timeline.MediaClip;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import ui.editor.playback.ProgressSeekListener;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect.loader.EffectManager;
import app.sticker.library.ColorPresetAdapter;
import app.effect.model.ColorPreset;
import app.database.DatabaseProvider;
import app.database.record.FolderRecord;
import app.store.web.WebStoreUrlHolder;
import app.image.ThreadUtils;
import app.audio.recorder.LocaleUtils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host must implement ColorAdjustHost: getControllerClass names it and onAttach casts the
 * controller to it, so every later call on host relies on that cast and on the fragment still
 * being attached.
 */
public class ColorAdjustFragment extends EditorFragment
{

	/**
	 * Set in onAttach and cleared in onDetach; the slider and preset callbacks call it without a
	 * null check.
	 */
	public ColorAdjustFragment.ColorAdjustHost host;
	/**
	 * The clip being edited, taken from the host in onViewCreated; every effect change in this
	 * panel goes to it.
	 */
	public MediaClip session;
	/**
	 * Set by onActivityResult whatever the result code, and cleared by showPresetList after it
	 * scrolls the list back to its start.
	 */
	public boolean returnedFromStore = false;

	/**
	 * Working color-adjust holder that restoreColorAdj installs on the clip; the brightness,
	 * contrast and saturation sliders write into its effect.
	 */
	public EffectHolder colorAdjItem = new EffectHolder(
		EffectManager.getEffect(
			"private_", "ColorAdj"));

	/**
	 * The clip's color-adjust holder as found when the panel opened, or a fresh default one if the
	 * clip had none.
	 */
	public EffectHolder currentColorAdj;

	/**
	 * Working hue holder installed on the clip by restoreHue; the hue slider writes into its
	 * effect.
	 */
	public EffectHolder hueItem = new EffectHolder(
		EffectManager.getEffect(
			"private_", "Hue"));

	public EffectHolder currentHue;

	public SeekBar movieSeekBar;
	public TextView moviePositionText;
	public TextView movieDurationText;
	/**
	 * Built over the movie seek bar and returned by getPlaybackListener, which yields null until
	 * bindMoviePlayback has run.
	 */
	public SeekBarProgress progressBinder;
	public ProgressSeekListener movieSeekListener;

	public RecyclerView presetRecycler;
	public ColorPresetAdapter presetAdapter;

	/**
	 * Written from the background thread in loadPresetsAsync and read on the UI thread when the
	 * adapter is built.
	 */
	public List<ColorPreset> presetList;
	public LinearLayoutManager layoutManager;

	/**
	 * A preset click replaces the clip's fx effects with the chosen preset; a locked preset
	 * removes them and adds nothing.
	 */
	public ColorPresetAdapter.ColorPresetListener presetListener = new ColorPresetAdapter.ColorPresetListener()
	{
		@Override
		public void onPresetClick(int position, ColorPreset preset)
		{
			// Marks the panel ready, through the inherited ready flag, before the clip changes.
			setReady(true);

			session.removeFxEffects();

			if (preset.isUnlocked()) {
				// The clip receives the result of copy(), not the asset object held by the list
				// entry.
				EffectHolder item = new EffectHolder(preset.getAsset().copy());
				session.addEffect(item);
			}

			host.seekTrack(session, -1);
		}

		@Override
		public void onDownloadClick()
		{
			Intent intent = new Intent(getActivity(), WebStoreActivity.class);

			// Web content
			intent.putExtra("RedirectUrl", WebStoreUrlHolder.typePath("Colors"));
			intent.putExtra("KEY_ENTRY_TYPE", 1);
			intent.putExtra("KEY_USER_AGENT", true);

			// Request code 1 is the value onActivityResult checks before reading the downloaded
			// template extras.
			startActivityForResult(intent, 1);
		}
	};

	/**
	 * Filled from the store result extras in onActivityResult.
	 */
	public String redirectTemplateId;
	public boolean applyTemplate;
	/**
	 * Stays false for the first resume after onViewCreated, so that resume does not load the
	 * presets a second time.
	 */
	public boolean pendingRefresh;

	@Override
	public int getTitleRes()
	{
		return R.string.panel_ca_toolbar_title;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_editor_color_adjust_panel;
	}

	@Override
	public Class<? extends EditorFragment.EditorController> getControllerClass()
	{
		return ColorAdjustFragment.ColorAdjustHost.class;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Set before the cancel check, so even a cancelled store visit makes the reloaded list
		// scroll back to its first entry.
		returnedFromStore = true;

		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		if (requestCode == 1 && data != null) {
			redirectTemplateId
				= data.getStringExtra("EXTRA_LAST_DOWNLOAD_TEMPLATE_ID");

			applyTemplate
				= data.getBooleanExtra("EXTRA_APPLY_TEMPLATE", false);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Cleared so the fragment does not keep a reference to the detached controller.
		host = null;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		host = (ColorAdjustFragment.ColorAdjustHost) getController();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		// Apply commits the clip through the host and consumes the item; any other item returns
		// false even though the superclass handled it first.
		if (item.getItemId() == R.id.editorMenuApply) {
			host.applyTrack(session);
			return true;
		}

		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		session = host.getCurrentTrack();
		// Transitions are cleared on the clip before any color state is read from it.
		session.clearTransitions();

		// Both restores must run before bindSliders, which reads the parameters of colorAdjItem
		// and hueItem; binding first would tie the sliders to effects that the restores then
		// replace with copies.
		restoreColorAdj();
		restoreHue();
		host.refreshPreview();

		host.seekTrack(session, -1);

		bindSliders();
		bindMoviePlayback();

		// The first load happens here; onResume only reloads after a pause.
		loadPresetsAsync();
	}

	// The preset list is reloaded the next time onResume runs
	@Override
	public void onPause()
	{
		super.onPause();

		pendingRefresh = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (pendingRefresh) {
			loadPresetsAsync();
			pendingRefresh = false;
		}
	}

	/**
	 * Keeps the clip's existing values by copying its effect into the working holder, then sets
	 * the working holder on the clip in place of the old one; with no existing effect the working
	 * holder keeps the defaults it was built with.
	 */
	public final void restoreColorAdj()
	{
		currentColorAdj = session.getColorAdj();
		if (currentColorAdj == null) {
			currentColorAdj = new EffectHolder(
				EffectManager.getEffect("private_", "ColorAdj"));
		} else {
			colorAdjItem.effect = currentColorAdj.effect.copy();
		}

		session.setColorAdj(colorAdjItem);
	}

	/**
	 * Same steps as restoreColorAdj, applied to the hue effect.
	 */
	public final void restoreHue()
	{
		currentHue = session.getHue();
		if (currentHue == null) {
			currentHue = new EffectHolder(
				EffectManager.getEffect("private_", "Hue"));
		} else {
			hueItem.effect = currentHue.effect.copy();
		}

		session.setHue(hueItem);
	}

	/**
	 * Each binding reads its parameter's range and value once at construction and writes through
	 * on every move; the bindings are not stored, and the listeners set on their views hold them.
	 */
	public final void bindSliders()
	{
		new SliderBinding(
			findViewById2(R.id.colorAdjustPanelBrightnessTitle),
			findViewById2(R.id.colorAdjustPanelBrightnessIcon),
			(MarkedSeekBar)findViewById2(R.id.colorAdjustPanelBrightnessSeekBar),
			(TextView)findViewById2(R.id.colorAdjustPanelBrightnessValue),
			colorAdjItem.effect.getParameter("IDS_Co_Param_Brightness_Name"));

		new SliderBinding(
			findViewById2(R.id.colorAdjustPanelContrastTitle),
			findViewById2(R.id.colorAdjustPanelContrastIcon),
			(MarkedSeekBar)findViewById2(R.id.colorAdjustPanelContrastSeekBar),
			(TextView)findViewById2(R.id.colorAdjustPanelContrastValue),
			colorAdjItem.effect.getParameter("IDS_Co_Param_Contrast_Name"));

		new SliderBinding(
			findViewById2(R.id.colorAdjustPanelSaturationTitle),
			findViewById2(R.id.colorAdjustPanelSaturationIcon),
			(MarkedSeekBar)findViewById2(R.id.colorAdjustPanelSaturationSeekBar),
			(TextView)findViewById2(R.id.colorAdjustPanelSaturationValue),
			colorAdjItem.effect.getParameter("IDS_Co_Param_Saturation_Name"));

		// Hue uses the degree parameter of the separate hue effect, not the color-adjust effect.
		new SliderBinding(
			findViewById2(R.id.colorAdjustPanelHueTitle),
			findViewById2(R.id.colorAdjustPanelHueIcon),
			(MarkedSeekBar)findViewById2(R.id.colorAdjustPanelHueSeekBar),
			(TextView)findViewById2(R.id.colorAdjustPanelHueValue),
			hueItem.effect.getParameter("IDS_Vi_Param_Degree_Name"));
	}

	/**
	 * The bar counts in units of 1000 of the host's time values: a duration of 95000 and a
	 * position of 12500 give max 95 and progress 12, set before any listener is attached.
	 */
	public final void bindMoviePlayback()
	{
		movieSeekBar = (SeekBar)findViewById2(R.id.colorAdjustPanelMovieSeekBar);
		moviePositionText = (TextView)findViewById2(R.id.colorAdjustPanelMoviePosition);
		movieDurationText = (TextView)findViewById2(R.id.colorAdjustPanelMovieDuration);

		long currentPosition = host.getPosition();
		long totalDuration = host.getDuration();

		movieSeekBar.setMax((int)totalDuration / 1000);
		movieSeekBar.setProgress((int)currentPosition / 1000);

		moviePositionText.setText(formatTime(currentPosition));
		movieDurationText.setText(formatTime(totalDuration));

		progressBinder = new SeekBarProgress(movieSeekBar);
		// The listener gets the host and total duration; the override only adds the position label
		// update on top of the superclass behavior.
		movieSeekListener = new ProgressSeekListener(host, totalDuration)
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				super.onProgressChanged(seekBar, progress, fromUser);

				// Formats the listener's own progress field, not the bar's progress argument, with
				// the fragment's formatTime.
				getMoviePositionText().setText(ColorAdjustFragment.this.formatTime(this.progress));
			}
		};
		movieSeekBar.setOnSeekBarChangeListener(movieSeekListener);
	}

	@Override
	public PlaybackCallback getPlaybackListener()
	{
		return progressBinder;
	}

	/**
	 * The database access and pack file reading in getPackPresetList run on a background thread;
	 * all view work is handed to showPresetList.
	 */
	public final void loadPresetsAsync()
	{
		ThreadUtils.runInBackground(() -> {
			List<ColorPreset> list = new ArrayList<>();

			// Order matters: the original preset is always index 0, which indexOfPreset returns
			// for a clip with no fx effect, followed by packs and then the built-ins.
			list.addAll(getOriginPresetList());
			list.addAll(getPackPresetList());
			list.addAll(getBuiltinPresetList());

			setPresetList(list);

			int selectedPosition = findSelectedPresetIndex(getSession(), list);

			NewFeatureTracker trackers
				= new NewFeatureTracker();
			// On a first visit after a version bump, the list scrolls to the first preset whose
			// order equals the COLOR feature version and marks that version seen; otherwise it
			// scrolls to the selected preset.
			boolean isFirstVisit
				= trackers.isUnseenOnVersionBump(NewFeatureTracker.NewFeatureId.COLOR);

			boolean showNewBadge = false;
			int scrollPosition;
			if (isFirstVisit) {
				trackers.markVersionSeen(NewFeatureTracker.NewFeatureId.COLOR);
				scrollPosition = findColorPresetIndex(list);
				// Any index other than 0 turns on the badge, including -1 when no preset has that
				// order.
				if (scrollPosition != 0) {
					showNewBadge = true;
				}
			} else {
				scrollPosition = selectedPosition;
			}

			showPresetList(selectedPosition, showNewBadge, scrollPosition);
		});
	}

	/**
	 * Checks only the first fx effect and only the shared pack preset id: when its script location
	 * no longer exists, the clip is reset to the original preset and a toast shows the missing
	 * path.
	 */
	public final void warnIfMediaMissing()
	{
		EffectHolder[] effArray = session.getEffectsArray();

		if (effArray.length == 0) {
			return;
		}

		EffectHolder item = effArray[0];
		Effect effect = item.effect;

		if (!"VI_ColorPreset1".equals(effect.getID())) {
			return;
		}

		String movieFullPath = getScriptPath(effect);
		if (new File(movieFullPath).exists()) {
			return;
		}

		// Goes through the click handler so the reset takes the same path as a user tap, including
		// the seek.
		presetListener.onPresetClick(
			1, ColorPreset.createOriginal(0));

		App.showLongToastFormatted(
			R.string.media_not_found_at_videolist,
			movieFullPath);
	}

	/**
	 * If getActivity() returns null, nothing is shown. The adapter, layout manager and scroll are all set up
	 * on the UI thread.
	 */
	public final void showPresetList(final int position, final boolean showNewBadge, final int scrollPosition)
	{
		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the UI thread each time the list is shown, before the adapter is built.
				warnIfMediaMissing();

				presetRecycler = (RecyclerView)findViewById2(R.id.colorPresetLists);

				presetAdapter
					= new ColorPresetAdapter(getPresetList(), position, presetListener, showNewBadge);

				// Built from the application context, so the layout manager does not hold the
				// activity.
				layoutManager
					= new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

				presetRecycler.setLayoutManager(getLayoutManager());
				presetRecycler.setAdapter(presetAdapter);
				presetRecycler.setItemAnimator(null);

				// A return from the store overrides both the selected and the first-visit
				// position.
				if (isReturnedFromStore()) {
					scrollToPreset(0);
					setReturnedFromStore(false);
				} else {
					scrollToPreset(scrollPosition);
				}
			}
		});
	}

	/**
	 * Adds 1 to the list index, so list index 3 scrolls to adapter position 4. With a screen width
	 * of 1080 and t70dp resolving to 210, the offset is (1080 - 210) / 2 = 435.
	 */
	public final void scrollToPreset(int position)
	{
		// Offset that centers a preset item in the list
		int itemWidth = (int)(EditorFragment.getScreenWidth() - getContext().getResources().getDimension(R.dimen.t70dp)) / 2;
		layoutManager.scrollToPositionWithOffset(position + 1, itemWidth);
	}

	/**
	 * Looks only at the clip's first fx effect; a clip with none maps to the original preset at
	 * index 0.
	 */
	public final int findSelectedPresetIndex(MediaClip session, List<ColorPreset> list)
	{
		EffectHolder item = null;
		if (session.getEffectsArray().length == 0) {
			item = null;
		} else {
			item = session.getEffectsArray()[0];
		}

		return indexOfPreset(item, list);
	}

	/**
	 * Returns 0 for a null holder, the first matching index, or -1 when nothing matches. A pack
	 * effect located in folder A matches only a pack entry located in folder A; a same-id entry in
	 * folder B is passed over and the search goes on.
	 */
	public final int indexOfPreset(EffectHolder item, List<ColorPreset> list)
	{
		int index = -1;
		if (item == null) {
			return 0;
		}

		String sourceId = item.effect.getID();
		String sourcePath = getScriptPath(item.effect);

		// The loop stops at the first index that survives the location check below.
		for (int i = 0; i < list.size() && index < 0; ++i) {
			String id = list.get(i).getAsset().getID();
			if (sourceId.equals(id)) {
				index = i;
			} else {
				continue;
			}

			// Pack presets share one id and differ only by script location
			if ("VI_ColorPreset1".equals(sourceId)
				&& !sourcePath.equals(getScriptPath(list.get(i).getAsset()))) {
				// Resetting to -1 keeps the loop going to later entries.
				index = -1;
			}
		}

		return index;
	}

	/**
	 * Returns the first preset whose order equals the COLOR feature version, or -1 if there is
	 * none.
	 */
	public final int findColorPresetIndex(List<ColorPreset> list)
	{
		int resultIndex = -1;
		for (int i = 0; i < list.size(); ++i) {
			if (list.get(i).getOrder() == NewFeatureTracker.NewFeatureId.COLOR.getVersion()) {
				resultIndex = i;
				break;
			}
		}

		return resultIndex;
	}

	/**
	 * A fixed-size single-entry list; it is only copied into the combined list.
	 */
	public final List<ColorPreset> getOriginPresetList()
	{
		return Arrays.asList(ColorPreset.createOriginal(R.drawable.colorpreset_origin));
	}

	/**
	 * Builds 28 built-in presets from the Fx folder; the last argument, 1 or 2 here, is the order
	 * that findColorPresetIndex compares with the COLOR feature version.
	 */
	public final List<ColorPreset> getBuiltinPresetList()
	{
		ColorPreset[] presets = new ColorPreset[]
			{
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Orchid",
					R.string.ColorPreset_Artistic_Orchid,
					R.drawable.colorpreset_artistic_orchid, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Newage",
					R.string.ColorPreset_Artistic_Newage,
					R.drawable.colorpreset_artistic_newage, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Crescent",
					R.string.ColorPreset_Artistic_Crescent,
					R.drawable.colorpreset_artistic_crescent, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Gloom",
					R.string.ColorPreset_Artistic_Gloom,
					R.drawable.colorpreset_artistic_gloom, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Hippie",
					R.string.ColorPreset_Artistic_Hippie,
					R.drawable.colorpreset_artistic_hippie, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Coffee",
					R.string.ColorPreset_Artistic_Coffee,
					R.drawable.colorpreset_artistic_coffee, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Nostalgia",
					R.string.ColorPreset_Artistic_Nostalgia,
					R.drawable.colorpreset_artistic_nostalgia, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Modern",
					R.string.ColorPreset_Artistic_Modern,
					R.drawable.colorpreset_artistic_modern, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Artistic_Matrix",
					R.string.ColorPreset_Artistic_Matrix,
					R.drawable.colorpreset_artistic_matrix, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Candy",
					R.string.ColorPreset_Portrait_Candy,
					R.drawable.colorpreset_portrait_candy, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Aesthetic",
					R.string.ColorPreset_Portrait_Aesthetic,
					R.drawable.colorpreset_portrait_aesthetic, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Gentle",
					R.string.ColorPreset_Portrait_Gentle,
					R.drawable.colorpreset_portrait_gentle, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Cool",
					R.string.ColorPreset_Portrait_Cool,
					R.drawable.colorpreset_portrait_cool, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Retro",
					R.string.ColorPreset_Portrait_Retro,
					R.drawable.colorpreset_portrait_retro, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Forest",
					R.string.ColorPreset_Portrait_Forest,
					R.drawable.colorpreset_portrait_forest, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Fresh",
					R.string.ColorPreset_Portrait_Fresh,
					R.drawable.colorpreset_portrait_fresh, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Elegant",
					R.string.ColorPreset_Portrait_Elegant,
					R.drawable.colorpreset_portrait_elegant, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Softlight",
					R.string.ColorPreset_Portrait_Softlight,
					R.drawable.colorpreset_portrait_softlight, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Portrait_Vintage",
					R.string.ColorPreset_Portrait_Vintage,
					R.drawable.colorpreset_portrait_vintage, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_Film",
					R.string.ColorPreset_Scenery_Film,
					R.drawable.colorpreset_scenery_film, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_London",
					R.string.ColorPreset_Scenery_London,
					R.drawable.colorpreset_scenery_london, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_Spring",
					R.string.ColorPreset_Scenery_Spring,
					R.drawable.colorpreset_scenery_spring, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_Autumn",
					R.string.ColorPreset_Scenery_Autumn,
					R.drawable.colorpreset_scenery_autumn, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_Zephyr",
					R.string.ColorPreset_Scenery_Zephyr,
					R.drawable.colorpreset_scenery_zephyr, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_Process",
					R.string.ColorPreset_Scenery_Process,
					R.drawable.colorpreset_scenery_process, 1),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_Tinted",
					R.string.ColorPreset_Scenery_Tinted,
					R.drawable.colorpreset_scenery_tinted, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_Crystal",
					R.string.ColorPreset_Scenery_Crystal,
					R.drawable.colorpreset_scenery_crystal, 2),
				createBuiltinPreset(
					"Fx",
					"ColorPreset_Scenery_Verdant",
					R.string.ColorPreset_Scenery_Verdant,
					R.drawable.colorpreset_scenery_verdant, 2),
			};

		// Copied into an ArrayList so callers get a list they can grow.
		List<ColorPreset> presetList = new ArrayList<>();
		presetList.addAll(Arrays.asList(presets));
		return presetList;
	}

	/**
	 * Runs on the loadPresetsAsync background thread; a null record list gives an empty result.
	 */
	public final List<ColorPreset> getPackPresetList()
	{
		List<FolderRecord> packList = DatabaseProvider.getClipDao().getSubItemsByType("EffectsPack");

		List<ColorPreset> presetList = new ArrayList<>();
		if (packList != null) {
			for (FolderRecord pack : packList) {
				File folder = new File(pack.getFolderPath());

				if (folder.exists() && folder.isDirectory()) {
					ColorPreset preset = readPackPreset(pack);
					presetList.add(preset);
				} else {
					// Drop records whose pack folder is gone
					DatabaseProvider.getClipDao().deleteSubItem(pack.getGlobalId());
				}
			}
		}

		return presetList;
	}

	/**
	 * Reads name and thumbnail from effects.json in the pack folder, taking the name under the
	 * legacy language code. Any failure, such as a missing file or a language with no entry, falls
	 * back to the record's title and thumbnail.jpg in the same folder.
	 */
	public final ColorPreset readPackPreset(FolderRecord pack)
	{
		try {
			String folderPath = pack.getFolderPath() + File.separator + "effects.json";

			try (FileReader reader = new FileReader(folderPath)) {
				JsonObject packInfoObject = JsonParser.parseReader(reader).getAsJsonObject();
				JsonObject nameObject = packInfoObject.getAsJsonObject("name");
				JsonElement lang = nameObject.get(LocaleUtils.getLegacyLanguageCode());
				String name = lang.getAsString();

				String packFolder = pack.getFolderPath();
				// The thumbnail value is a file name relative to the pack folder.
				String thumb = packInfoObject.get("thumbnail").getAsString();
				String thumbPath = packFolder + File.separator + thumb;

				return buildPreset(
					name, pack.getFolderPath(), thumbPath, pack.getGlobalId(), pack.isNew());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String folderPath = pack.getFolderPath();
		String thumbPath = folderPath + File.separator + "thumbnail.jpg";
		// Use a default value
		return buildPreset(
			pack.getTitle(), pack.getFolderPath(), thumbPath, pack.getGlobalId(), pack.isNew());
	}

	/**
	 * Every pack preset gets a new effect built from the same Fx ColorPreset1 template and told
	 * apart only by its script location, the pack folder; the pack's global id is passed as the
	 * package name.
	 */
	public final ColorPreset buildPreset(
		String name, String scriptLocation, String thumbPath, String packageName, boolean isNew)
	{
		Effect effect = new Effect(
			EffectManager.getEffect(
				"Fx", "ColorPreset1"));

		effect.setScriptLocation(scriptLocation);

		return new ColorPreset(effect, name, thumbPath, packageName, isNew);
	}

	/**
	 * The effect from the manager is stored as returned; onPresetClick copies it before it reaches
	 * the clip.
	 */
	public final ColorPreset createBuiltinPreset(
		String folderPath, String xmlId, int captionRes, int thumbRes, int order)
	{
		Effect effect = EffectManager.getEffect(folderPath, xmlId);
		String caption = App.getStringRes(captionRes);

		return new ColorPreset(effect, caption, thumbRes, order);
	}

	/**
	 * Calls the panel needs from its controller beyond the base editor controller.
	 */
	public interface ColorAdjustHost extends EditorFragment.EditorController
	{
		void refreshPreview();

		void notifyEffectChanged(MediaClip session);
	}

	/**
	 * Maps one parameter's visual range onto a seek bar whose progress runs from 0 to max minus
	 * min, so value equals minValue plus progress. For a range of -100 to 100 with value 20, the
	 * bar gets max 200, progress 120 and base 100.
	 */
	public class SliderBinding
	{

		public final MarkedSeekBar seekBar;
		/**
		 * Visual value read once in initFromTarget; later moves do not update it.
		 */
		public int currentValue;
		public int minValue;
		public int maxValue;
		public final EffectParam target;
		public final TextView valueLabel;
		public final View titleView;
		public final View iconView;

		public SliderBinding(
			View titleView,
			View iconView,
			MarkedSeekBar seekBar,
			TextView valueLabel,
			EffectParam target)
		{
			this.seekBar = seekBar;
			this.target = target;
			this.valueLabel = valueLabel;
			this.titleView = titleView;
			this.iconView = iconView;

			initFromTarget();

			// Tapping the icon resets the parameter to the middle of its range.
			iconView.setOnClickListener(view -> {
				resetToCenter();
			});
		}

		// Set the seekbar to the midpoint value
		public final void resetToCenter()
		{
			// For a range of -100 to 100 this writes 0; for 0 to 255 the max is 255, so progress
			// and value are both 127.
			int progress = seekBar.getMax() / 2;
			seekBar.setProgress(progress);
			applyValue(minValue + progress);
		}

		public final void applyValue(int value)
		{
			if (target instanceof IntParam) {
				IntParam param = (IntParam)target;
				param.setVisualValue(value);
			} else if (target instanceof FloatParam) {
				FloatParam param = (FloatParam)target;
				param.setVisualValue(value);
			}

			valueLabel.setText(String.valueOf(value));

			// Every applied value notifies the host with the clip, whether it came from a drag, a
			// snap or an icon tap.
			host.notifyEffectChanged(session);
		}

		/**
		 * Field initializers run before the constructor body, so this listener already exists when
		 * the constructor calls initFromTarget.
		 */
		public SeekBar.OnSeekBarChangeListener seekListener
			= new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				setReady(true);

				// Snap to the middle when the progress is within 5 of it
				int center = seekBar.getMax() / 2;

				// The snap is checked before fromUser, so a programmatic progress near the center
				// also resets the value; with max 200, any progress from 95 to 105 snaps to 100.
				if (Math.abs(progress - center) <= 5) {
					resetToCenter();
				} else if (fromUser) {
					applyValue(minValue + progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// While dragging, the title replaces the icon; releasing swaps them back.
				iconView.setVisibility(View.INVISIBLE);
				titleView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				iconView.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.INVISIBLE);
			}
		};

		/**
		 * A parameter that is neither int nor float is logged and leaves min, max and value at 0,
		 * giving a bar with max 0.
		 */
		public final void initFromTarget()
		{
			if (target instanceof IntParam) {
				IntParam param = (IntParam)target;
				minValue = param.getVisualMin();
				maxValue = param.getVisualMax();
				currentValue = param.getVisualValue();
			} else if (target instanceof FloatParam) {
				FloatParam param = (FloatParam)target;
				minValue = param.getVisualMin();
				maxValue = param.getVisualMax();
				currentValue = param.getVisualValue();
			} else {
				logError("Unexpected argument: " + target);
			}

			valueLabel.setText(String.valueOf(currentValue));
			seekBar.setMax(maxValue - minValue);
			seekBar.setProgress(currentValue - minValue);
			seekBar.setBaseProgress(seekBar.getMax() / 2);

			seekBar.setupProgressDrawable();
			// The listener is attached last, so the setProgress calls above neither apply a value
			// nor notify the host.
			seekBar.setOnSeekBarChangeListener(seekListener);
		}
	}

	private TextView getMoviePositionText()
	{
		return moviePositionText;
	}

	private List<ColorPreset> getPresetList()
	{
		return presetList;
	}

	private List<ColorPreset> setPresetList(List<ColorPreset> list)
	{
		return presetList = list;
	}

	private LinearLayoutManager getLayoutManager()
	{
		return layoutManager;
	}

	private MediaClip getSession()
	{
		return session;
	}

	/**
	 * Writes the ready flag inherited from EditorFragment.
	 */
	private boolean setReady(boolean ready)
	{
		return this.ready = ready;
	}

	public static String getScriptPath(Effect effect)
	{
		return effect.getScriptLocation();
	}

	private boolean isReturnedFromStore()
	{
		return returnedFromStore;
	}

	private boolean setReturnedFromStore(boolean value)
	{
		return returnedFromStore = value;
	}
}
