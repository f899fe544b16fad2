/*
 * Lets the user pick a colour filter preset for the clip being edited and apply it. When the view
 * is created, the panel takes the current track from the host, wires the seek bar, and calls
 * loadPresetsAsync. That method builds one preset list (an original entry, effect-pack presets
 * from the database and disk, then built-in presets) and fills categoryNames as it goes.
 * setupRecyclers then binds that list and the category names to two horizontal lists. Tapping a
 * preset swaps the clip's Fx effects, and the menu's apply action records it in a caption-based
 * recent list kept in preferences. The presetScrolling and categoryScrolling flags stop the scroll
 * listener from fighting programmatic scrolls.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.webstore.WebStoreActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.prefs.PrefStore;
import app.image.ThreadUtils;
import app.database.DatabaseProvider;
import app.database.record.FolderRecord;
import app.sound.db.WebStoreSubItemDao;
import app.effect.model.ColorPreset;
import app.timeline.Clip;
import app.timeline.EffectHolder;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.sticker.library.CategoryAdapter2;
import app.sticker.library.ColorPresetAdapter;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import ui.editor.playback.ProgressSeekListener;
import app.store.web.WebStoreUrlHolder;
import app.effect2.Effect;
import app.effect.loader.EffectManager;
import app.audio.recorder.AppPreferences;
import app.audio.recorder.LocaleUtils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps selection state (selectedPreset, recentMode, recentPresets) in public fields, which the
 * listeners, the scroll callback and the menu handler all read and write.
 */
public class ColorFilterPanel extends EditorFragment {

    /**
     * Cap on stored recent captions, and on how many in-memory recent presets saveRecentPresets
     * looks at; with 8 recent presets only the first 6 are considered.
     */
    public static int recentLimit = 6;
    public ColorPresetAdapter presetAdapter;
    /**
     * Callbacks from the preset adapter, one for the download entry and one for taps on presets.
     */
    public ColorPresetAdapter.ColorPresetListener presetListener = new ColorPresetAdapter.ColorPresetListener() {
        @Override
        public void onDownloadClick() {
            // Request code 1 here is the case that onActivityResult handles.
            Intent intent = new Intent(getActivity(), WebStoreActivity.class);
            intent.putExtra("RedirectUrl", WebStoreUrlHolder.getTypeUrl("Colors"));
            intent.putExtra("KEY_ENTRY_TYPE", 1);
            intent.putExtra("KEY_USER_AGENT", true);
            startActivityForResult(intent, 1);
        }

        @Override
        public void onPresetClick(int position, ColorPreset colorPreset) {
            // With no effects on the clip, choosing the preset with this fixed key changes
            // nothing, so it returns early.
            if (editItem.getEffectsArray().length == 0 && colorPreset.getKey().equals("asset-2131231458"))
                return;

            if (editItem.getEffectsArray().length > 0) {
                boolean isExistFX = false;
                // Scans every Fx effect on the clip; if any script location contains the tapped
                // preset's key, that preset is already applied and nothing is redone. This is a
                // substring match, not equality.
                for (int j = 0; j < editItem.getEffectsArray().length; j++) {
                    if (editItem.getEffectsArray()[j].effect.getCategory().equals("Fx")) {
                        isExistFX = true;
                        String scriptPath = editItem.getEffectsArray()[j].effect.getScriptLocation();
                        if (scriptPath != null) {
                            if (scriptPath.contains(colorPreset.getKey())) {
                                return;
                            }
                        }
                    }
                }

                // The clip has effects, but none in the Fx category; the fixed-key preset is
                // ignored in this case as well.
                if(!isExistFX && colorPreset.getKey().equals("asset-2131231458")) {
                    return;
                }
            }


            // Setting categoryScrolling before the change stops onScrolled from overwriting the
            // category that is selected below.
            ready = true;
            categoryScrolling = true;
            // Every Fx effect is removed before adding, so the clip never stacks presets; for a
            // locked preset this still clears the old filter and adds nothing.
            editItem.removeFxEffects();

            if (colorPreset.isUnlocked()) {
                // The clip gets a new holder built from asset.copy(), not from the preset's own
                // asset object.
                EffectHolder assetEx = new EffectHolder(colorPreset.getAsset().copy());
                editItem.addEffect(assetEx);
                selectedPreset = colorPreset;

                // In recent mode the category strip is not tied to the preset list, so the
                // category highlight is only synced in library mode.
                if (!recentMode) {
                    String presetCategory = colorPreset.getDescription();
                    for (int j = 0; j < categoryNames.size(); j++) {
                        if (categoryNames.get(j).equals(presetCategory)) {
                            selectCategory(j);
                            break;
                        }
                    }
                }
            } else {
                // For a locked preset the category highlight is cleared with -1, and the
                // previously selected row is redrawn.
                int lastSelectPos = categoryAdapter.getSelectedPosition();
                categoryAdapter.select(-1);
                categoryAdapter.notifyItemChanged(lastSelectPos);
            }
            // Asks the host to seek to the edited clip with -1, the same call onViewCreated makes,
            // so the preview shows the new effects.
            host.seekTrack(editItem, -1);
        }
    };
    public CategoryAdapter2 categoryAdapter;
    /**
     * Handles taps on the category strip: the recent category swaps the preset list's data, and
     * any other category scrolls the library list.
     */
    public CategoryAdapter2.OnCategorySelectedListener categoryListener = new CategoryAdapter2.OnCategorySelectedListener() {
        @Override
        public void onCategorySelected(int position, String category) {
            Log.d("ColorFilterPanel", "onCategoryClick");
            // Marks the coming scroll as programmatic so onScrolled does not re-select a category
            // while it runs.
            presetScrolling = true;

            // The recent category is recognised by its localized label, the same string
            // loadPresetsAsync puts at categoryNames index 0.
            if (category.equals(App.getStringRes(R.string.ColorPreset_Recent))) {
                if (!recentMode) {
                    recentMode = true;
                    presetAdapter.setDownloadPresets(recentPresets, -1);
                }
                // Offset 0 because recent-list adapter positions equal list indices.
                applyPresetSelection(recentPresets, 0);
            } else {
                int recentPresetsSize = 0;
                if (recentMode) {
                    recentMode = false;

                    // Leaving recent mode restores the library list. The number of recent presets
                    // is noted so the scroll target below can be adjusted by it.
                    presetAdapter.setLibraryPresets(presets, position);
                    recentPresetsSize = recentPresets.size();
                }
                // Offset 1 because library adapter positions are one past list indices, the same
                // +1 that scrollPresetCentered and scrollPresetByOne add.
                int x = 1;
                applyPresetSelection(presets, x);

                for (int j = 0; j < presets.size(); j++) {
                    if (presets.get(j).getDescription().equals(category)) {
                        // Scrolls to the first preset of the category. Example: the category
                        // starts at index 7 and the panel has just left a 3-item recent list, so
                        // scrollPresetByOne(4) scrolls to position 5.
                        scrollPresetByOne(j - recentPresetsSize);
                        break;
                    }
                }
            }
        }
    };
    public RecyclerView presetRecycler;
    public RecyclerView categoryRecycler;
    public LinearLayoutManager presetLayoutManager;
    public LinearLayoutManager categoryLayoutManager;
    /**
     * Combined list in the order origin, effect packs, built-ins; indices into this list drive
     * selection, scrolling and the centre-category lookup.
     */
    public List<ColorPreset> presets;
    /**
     * Index 0 is always the recent label; the other names are added in the order they are first
     * seen while presets are built.
     */
    public ArrayList<String> categoryNames;
    public PanelHost host;                 // Controller hosting this panel
    public MediaClip editItem;             // Track currently being edited
    public boolean pendingReload;          // True when list needs reload after resume
    public SeekBar seekBar;
    public TextView positionText;          // Label for playback timer
    public TextView durationText;          // Label for total duration
    public SeekBarProgress seekBarController; // Returned as the panel's playback listener
    public ProgressSeekListener progressListener;
    /**
     * Set by onActivityResult even when the result is cancelled; setupRecyclers consumes it and
     * scrolls to the start of the list.
     */
    public boolean resultReceived = false;
    /**
     * Stored from the store activity's result extras when data is present.
     */
    public boolean applyTemplate;
    public String lastTemplateId;

    public boolean recentMode = false;
    /**
     * Set by unlocked taps in onPresetClick and by findRecentIndex; read by applyPresetSelection
     * and by the apply menu action.
     */
    public ColorPreset selectedPreset = null;  // 현재 선택 preset
    /**
     * Newest first in memory; it is refilled from preferences by getSavedRecentPresets after each
     * reload.
     */
    public List<ColorPreset> recentPresets = new ArrayList<>(); // 최근 프리셋 리스트
    /**
     * Both flags are set before programmatic scrolls and cleared when the preset list becomes
     * idle.
     */
    public boolean presetScrolling = false;
    public boolean categoryScrolling = false;


    @Override
    public int getTitleRes() {
        return R.string.panel_color_filter_toolbar_title;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_color_filter_panel;
    }

    @Override
    public Class<? extends EditorController> getControllerClass() {
        // Declares PanelHost as the controller type, which is what makes the cast in onAttach
        // valid.
        return PanelHost.class;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (PanelHost) getController();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here, so any host call made after the view is destroyed finds null.
        host = null;
    }

    /**
     * Padding is half of the screen width minus 70dp, which centres a 70dp-wide item. Example: a
     * 1080px screen with 70dp at 210px gives padding 435. The +1 converts a list index to an
     * adapter position.
     */
    public final void scrollPresetCentered(int result) {
        Context ctx = getContext();
        int padding = (int) (getScreenWidth() - ctx.getResources().getDimension(R.dimen.t70dp)) / 2;

        presetLayoutManager.scrollToPositionWithOffset(result + 1, padding);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set before the cancel check, so returning from the store in any way makes the reload
        // triggered by onResume scroll to the start.
        resultReceived = true;
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case 1: {
                // Only request code 1 (the store) with data is read; a null intent leaves the
                // previous values unchanged.
                if (data != null) {
                    lastTemplateId = data.getStringExtra("EXTRA_LAST_DOWNLOAD_TEMPLATE_ID");
                    applyTemplate = data.getBooleanExtra("EXTRA_APPLY_TEMPLATE", false);
                }
            }
            break;
        }
    }

    /**
     * Scrolls the strip and redraws only the old and new rows; item animators are off, so this
     * does not animate.
     */
    public final void selectCategory(int position) {
        categoryLayoutManager.scrollToPosition(position);

        int oldPosition = categoryAdapter.getSelectedPosition();
        categoryAdapter.select(position);
        categoryAdapter.notifyItemChanged(oldPosition);
        categoryAdapter.notifyItemChanged(position);
    }

    /**
     * Runs on the UI thread and does nothing if the fragment has no activity. Each call builds new
     * adapters and layout managers, so a reload replaces the previous ones entirely.
     */
    public final void setupRecyclers(int lastSelectedPreset, boolean applyPreset, int presetScrollTo, int categoryScrollTo) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {

            // Runs before the adapters are rebuilt, so a clip whose pack folder is gone is reset
            // before its selection is shown.
            reportMissingMedia();

            presetRecycler = (RecyclerView) findViewById2(R.id.colorFilterPresetLists);
            categoryRecycler = (RecyclerView) findViewById2(R.id.colorFilterCategory);

            presetAdapter = new ColorPresetAdapter(presets, lastSelectedPreset, presetListener, applyPreset);
            categoryAdapter = new CategoryAdapter2(categoryNames, categoryScrollTo, categoryRecycler, categoryListener);

            presetLayoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
            categoryLayoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

            presetRecycler.setLayoutManager(presetLayoutManager);
            presetRecycler.setAdapter(presetAdapter);

            // Animations are turned off so the notifyItemChanged calls redraw rows without
            // cross-fades.
            presetRecycler.setItemAnimator(null);

            categoryRecycler.setLayoutManager(categoryLayoutManager);
            categoryRecycler.setAdapter(categoryAdapter);

            categoryRecycler.setItemAnimator(null);

            presetRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The idle state marks the end of a programmatic scroll, so the listener can
                    // start syncing categories again.
                    if (presetScrolling && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        presetScrolling = false;
                    }
                    if (categoryScrolling && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        categoryScrolling = false;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // In recent mode the presets are not grouped by category, so there is nothing
                    // to sync.
                    if (recentMode) return;

                    // The middle visible adapter position, minus 1 for the leading adapter item,
                    // clamped at 0. Example: visible positions 4 to 10 give 7, so preset index 6.
                    int centerPos = (presetLayoutManager.findFirstVisibleItemPosition() + presetLayoutManager.findLastVisibleItemPosition()) / 2;

                    centerPos = centerPos - 1;
                    if (centerPos < 0) centerPos = 0;
                    String presetDescription = presets.get(centerPos).getDescription();

                    // Only scrolls the user made update the category highlight.
                    if (!presetScrolling && !categoryScrolling) {
                        for (int i = 0; i < categoryNames.size(); i++) {
                            if (categoryNames.get(i).equals(presetDescription)) {
                                selectCategory(i);
                                break;
                            }
                        }
                    }
                }
            });

            // After a store result the list starts at adapter position 1; otherwise it centres the
            // requested preset.
            if (resultReceived) {
                resultReceived = false;
                scrollPresetCentered(0);
            } else {
                scrollPresetCentered(presetScrollTo);
            }
        });
    }

    /**
     * For effect-pack presets the script location is the pack folder, set in createEffectPreset,
     * so this returns the folder path.
     */
    public static String getPresetScriptPath(Effect effect) {
        return effect.getScriptLocation();
    }

    // Removes the missing colour presets of the project's first track; returns the last missing path or null.
    public static String removeMissingPresets(Project project) {
        String missingPath = null;
        if (project == null) {
            return null;
        }
        int count = project.getClipCount(0);
        for (int i = 0; i < count; i++) {
            Clip clip = project.getClip(0, i).getClip();
            if (clip instanceof MediaClip) {
                String path = removeMissingPreset((MediaClip) clip);
                if (path != null) {
                    missingPath = path;
                }
            }
        }
        return missingPath;
    }

    // Clears the effects of a clip whose effect-pack preset folder is gone; returns that folder or null.
    public static String removeMissingPreset(MediaClip clip) {
        EffectHolder[] effectHolders = clip.getEffectsArray();
        if (effectHolders.length == 0) {
            return null;
        }
        Effect effect = effectHolders[0].effect;
        if ("VI_ColorPreset1".equals(effect.getID())) {
            String scriptLocation = getPresetScriptPath(effect);
            if (!new File(scriptLocation).exists()) {
                clip.removeFxEffects();
                return scriptLocation;
            }
        }
        return null;
    }


    /**
     * Despite the name, the work is posted to the main thread through ThreadUtils. categoryNames
     * must be reset before the preset builders run, because they append to it: the recent label
     * first, then pack categories, then built-in ones.
     */
    public final void loadPresetsAsync() {
        ThreadUtils.runOnMainThread(() -> {
            List<ColorPreset> temp = new ArrayList<>();
            categoryNames = new ArrayList<>();
            categoryNames.add(getResources().getString(R.string.ColorPreset_Recent));
            temp.addAll(getOriginPresets());
            temp.addAll(getEffectPackPresets());
            temp.addAll(getBuiltinPresets());
            presets = temp;
            // presets must be assigned before this point, because findRecentIndex and
            // getSavedRecentPresets index into it.
            int presetSelectedIdx = findPresetIndexFor(editItem, temp);
            int presetScrollTo = presetSelectedIdx;
            int categorySelectedIdx = findRecentIndex(editItem, categoryNames, temp, presetSelectedIdx);
            boolean isApplyPreset = false;
            NewFeatureTracker effectFlagStore = new NewFeatureTracker();
            // The first time the COLOR feature is unseen, it is marked seen and the list scrolls
            // to the preset whose order equals the feature version. If none matches, -1 is
            // returned and scrollPresetCentered turns that into position 0.
            if (effectFlagStore.isUnseen(NewFeatureTracker.NewFeatureId.COLOR)) {
                effectFlagStore.markSeen(NewFeatureTracker.NewFeatureId.COLOR);

                presetScrollTo = findColorPackIndex(temp);
                isApplyPreset = presetScrollTo != 0;
            }

            setupRecyclers(presetSelectedIdx, isApplyPreset, presetScrollTo, categorySelectedIdx);
            // Read after setupRecyclers is posted. It matches stored captions against the presets
            // list assigned above.
            recentPresets = getSavedRecentPresets();
        });
    }

    /**
     * Returns the category index of the preset at presetScrollTo, and records that preset as
     * selectedPreset. A clip with no effects gives -1, which leaves no category selected.
     */
    public final int findRecentIndex(MediaClip targetItem, ArrayList<String> categoryNames, List<ColorPreset> presets, int presetScrollTo) {
        EffectHolder effectHolder = null;
        if (targetItem.getEffectsArray().length != 0) {
            effectHolder = targetItem.getEffectsArray()[0];
        }
        if (effectHolder != null && presetScrollTo != -1) {
            selectedPreset = presets.get(presetScrollTo);
            String presetCategory = presets.get(presetScrollTo).getDescription();
            for (int j = 0; j < categoryNames.size(); j++) {
                if (presetCategory.equals(categoryNames.get(j))) {
                    return j;
                }
            }
        }
        return -1;
    }

    public final void setupMoviePlayerControls() {
        seekBar = (SeekBar) findViewById2(R.id.colorFilterPanelMovieSeekBar);
        positionText = (TextView) findViewById2(R.id.colorFilterPanelMoviePosition);
        durationText = (TextView) findViewById2(R.id.colorFilterPanelMovieDuration);
        long position = host.getPosition();
        long duration = host.getDuration();
        // The seek bar works in thousandths of the host's position and duration units.
        seekBar.setMax((int) duration / 1000);
        seekBar.setProgress((int) position / 1000);
        positionText.setText(formatTime(position));
        durationText.setText(formatTime(duration));
        seekBarController = new SeekBarProgress(seekBar);
        progressListener = new ProgressSeekListener(host, duration) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                // The label uses the listener's own progress field, not the callback argument, so
                // it shows the value the listener computed.
                positionText.setText(ColorFilterPanel.this.formatTime(this.progress));
            }
        };
        seekBar.setOnSeekBarChangeListener(progressListener);
    }

    @Override
    public PlaybackCallback getPlaybackListener() {
        // Null until setupMoviePlayerControls has run.
        return seekBarController;
    }

    public final List<ColorPreset> getOriginPresets() {
        // A single-entry list, so the original preset is always at index 0 of the combined list.
        ColorPreset[] originPresets = {ColorPreset.createOriginal(R.drawable.colorpreset_origin)};
        return Arrays.asList(originPresets);
    }

    /**
     * If the clip's first effect is a pack preset whose folder is gone, applies an original preset
     * through onPresetClick and shows a toast with the missing path. onPresetClick does not read
     * its position argument.
     */
    public final void reportMissingMedia() {
        if (editItem.getEffectsArray().length == 0) return;
        Effect effect = editItem.getEffectsArray()[0].effect;
        if ("VI_ColorPreset1".equals(effect.getID())) {
            String scriptLocation = getPresetScriptPath(effect);
            if (!new File(scriptLocation).exists()) {
                presetListener.onPresetClick(1, ColorPreset.createOriginal(0));
                String message = String.format(getString(R.string.media_not_found_at_videolist), scriptLocation);
                host.showToast(message);
                return;
            }
        }
    }

    /**
     * Returns everything before the last '/'; for example "/a/b/c" gives "/a/b". A path without a
     * slash makes substring(0, -1) throw, which loadEffectPack catches.
     */
    public final String getParentPath(String path) {
        int index = path.lastIndexOf('/');
        return path.substring(0, index);
    }

    public final void scrollPresetByOne(int result) {
        // Adds 1 to turn a list index into an adapter position, and scrolls through the adapter's
        // recyclerViewProvider with no centring offset.
        presetAdapter.recyclerViewProvider.scrollToPosition(result + 1);
    }

    public final ColorPreset createPresetItem(String effectCategory, String effectId, int stringRes, int drawableRes, int order, String category) {
        // The order argument is what findColorPackIndex later compares with the COLOR feature
        // version.
        Effect colorPresetEffect = EffectManager.getEffect(effectCategory, effectId);
        return new ColorPreset(colorPresetEffect, App.getStringRes(stringRes), drawableRes, order, category);
    }

    /**
     * Returns the index for the first clip effect that matches any preset. With no match, or no
     * effects, it returns 0, the original preset.
     */
    public final int findPresetIndexFor(MediaClip targetItem, List<ColorPreset> presets) {
        for (EffectHolder effectHolder : targetItem.getEffectsArray()) {
            int presetScrollTo = matchPresetIndex(effectHolder, presets);
            if (presetScrollTo >= 0) {
                return presetScrollTo;
            }
        }
        return 0;
    }

    /**
     * A null holder maps to 0. Otherwise the result is the first preset with the same effect ID,
     * or -1.
     */
    public final int matchPresetIndex(EffectHolder effectHolder, List<ColorPreset> presets) {
        if (effectHolder == null) {
            return 0;
        }

        final String holderEffectId = effectHolder.effect.getID();
        final String holderScriptLocation = getPresetScriptPath(effectHolder.effect);
        int match = -1;
        for (int presetIdx = 0; presetIdx < presets.size() && match < 0; ++presetIdx) {
            ColorPreset colorPreset = presets.get(presetIdx);
            String presetEffectId = colorPreset.getAsset().getID();

            //진짜 VI_ColorPreset1, 즉 효과팩으로 만든 preset일떄만 path를 비교한다.
            if (!holderEffectId.equals(presetEffectId)) continue;

            // Every pack preset shares this ID, so pack presets are also told apart by their
            // script location (folder).
            if ("VI_ColorPreset1".equals(holderEffectId)) {
                String presetScriptLocation = getPresetScriptPath(colorPreset.getAsset());
                if (!holderScriptLocation.equals(presetScriptLocation)) continue;
            }
            match = presetIdx;
        }

        return match;
    }

    public final List<ColorPreset> getEffectPackPresets() {
        //Effect Pack을 DB에서 얻어 온다.
        WebStoreSubItemDao db = DatabaseProvider.getClipDao();
        // A null result from the DAO yields an empty list.
        List<FolderRecord> packRecords = db.getSubItemsByType("EffectsPack");

        List<ColorPreset> packPresets = new ArrayList<>();
        if (packRecords != null) {
            for (FolderRecord record : packRecords) {

                // Records whose folder no longer exists are removed from the DB.
                File file = new File(record.getFolderPath());
                // Besides building presets, this deletes stale database rows, so calling it has a
                // side effect.
                if (!(file.exists() && file.isDirectory())) {
                    DatabaseProvider.getClipDao().deleteSubItem(record.getGlobalId());
                    continue;
                }

                ColorPreset packPreset = loadEffectPack(record);
                packPresets.add(packPreset);
            }
        }
        return packPresets;
    }

    /**
     * Compares getOrder with the COLOR feature version; returns -1 when no preset matches.
     */
    public final int findColorPackIndex(List<ColorPreset> presets) {
        // Returns the first match. Built-in presets use orders 1 and 2.
        for (int i = 0; i < presets.size(); i++) {
            int filterType = presets.get(i).getOrder();
            if (filterType == NewFeatureTracker.NewFeatureId.COLOR.getVersion()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads pack_content.json one directory above the pack folder to get the localized category
     * name, then effects.json inside the folder to get the effect name and a thumbnail path
     * relative to the folder. Any failure, such as a missing file or a language key absent from
     * "name", falls back to the record title, folder/thumbnail.jpg and an empty category.
     */
    public final ColorPreset loadEffectPack(FolderRecord record) {
        //catrgoryName을 얻어 옵니다.
        try {

            String packContentJsonPath = getParentPath(record.getFolderPath()) + File.separator + "pack_content.json";
            JsonObject packContentObj;
            try (FileReader packContentReader = new FileReader(packContentJsonPath)) {
                packContentObj = JsonParser.parseReader(packContentReader).getAsJsonObject();
            }
            // The language key comes from LocaleUtils; if that key is missing, get returns null
            // and the exception leads to the fallback.
            String categoryKr = packContentObj.getAsJsonObject("name").get(LocaleUtils.getLegacyLanguageCode()).getAsString();

            //categoryName을 설정합니다.
            if (!categoryNames.contains(categoryKr)) categoryNames.add(categoryKr);

            String effectsJsonPath = record.getFolderPath() + File.separator + "effects.json";
            JsonObject effectsObj;
            try (FileReader effectsReader = new FileReader(effectsJsonPath)) {
                effectsObj = JsonParser.parseReader(effectsReader).getAsJsonObject();
            }
            String categoryEffect = effectsObj.getAsJsonObject("name").get(LocaleUtils.getLegacyLanguageCode()).getAsString();
            String path = record.getFolderPath() + File.separator + effectsObj.get("thumbnail").getAsString();


            return createEffectPreset(categoryEffect, record.getFolderPath(), path, record.getGlobalId(), record.isNew(), categoryKr);
        } catch (Exception e) {
            e.printStackTrace();
            // The empty category is never added to categoryNames, so such presets match no
            // category while scrolling.
            return createEffectPreset(record.getTitle(), record.getFolderPath(), record.getFolderPath() + File.separator + "thumbnail.jpg", record.getGlobalId(), record.isNew(), "");
        }
    }

    public final ColorPreset createEffectPreset(String categoryKr, String folderPath, String path, String globalId, boolean isNew, String category) {
        // A new Effect is built from the base ColorPreset1 effect, and its script location is set
        // to the folder. That folder is the only thing that distinguishes one pack preset from
        // another.
        Effect colorPresetEffect = EffectManager.getEffect("Fx", "ColorPreset1");
        Effect effect = new Effect(colorPresetEffect);
        effect.setScriptLocation(folderPath);
        return (new ColorPreset(effect, categoryKr, path, globalId, isNew, category));
    }

    //Preset은 EffectPack과 Builtin Preset으로 구성된다.
    public final List<ColorPreset> getBuiltinPresets() {

        String categoryArtistic = getResources().getString(R.string.ColorPreset_Artistic);
        if (!categoryNames.contains(categoryArtistic)) categoryNames.add(categoryArtistic);

        String categoryPortrait = getResources().getString(R.string.ColorPreset_Portrait);
        if (!categoryNames.contains(categoryPortrait)) categoryNames.add(categoryPortrait);

        String categoryScenery = getResources().getString(R.string.ColorPreset_Scenery);
        if (!categoryNames.contains(categoryScenery)) categoryNames.add(categoryScenery);

        String categoryFood = getResources().getString(R.string.ColorPreset_Food);
        if (!categoryNames.contains(categoryFood)) categoryNames.add(categoryFood);

        ColorPreset[] presets = {

                createPresetItem("Fx", "ColorPreset_Artistic_Orchid", R.string.ColorPreset_Artistic_Orchid, R.drawable.colorpreset_artistic_orchid, 1, categoryArtistic),
                createPresetItem("Fx", "ColorPreset_Artistic_Newage", R.string.ColorPreset_Artistic_Newage, R.drawable.colorpreset_artistic_newage, 1, categoryArtistic),
                createPresetItem("Fx", "ColorPreset_Artistic_Crescent", R.string.ColorPreset_Artistic_Crescent, R.drawable.colorpreset_artistic_crescent, 1, categoryArtistic),
                createPresetItem("Fx", "ColorPreset_Artistic_Gloom", R.string.ColorPreset_Artistic_Gloom, R.drawable.colorpreset_artistic_gloom, 1, categoryArtistic),
                createPresetItem("Fx", "ColorPreset_Artistic_Hippie", R.string.ColorPreset_Artistic_Hippie, R.drawable.colorpreset_artistic_hippie, 1, categoryArtistic),
                createPresetItem("Fx", "ColorPreset_Artistic_Coffee", R.string.ColorPreset_Artistic_Coffee, R.drawable.colorpreset_artistic_coffee, 1, categoryArtistic),

                createPresetItem("Fx", "ColorPreset_Artistic_Nostalgia", R.string.ColorPreset_Artistic_Nostalgia, R.drawable.colorpreset_artistic_nostalgia, 2, categoryArtistic),
                createPresetItem("Fx", "ColorPreset_Artistic_Modern", R.string.ColorPreset_Artistic_Modern, R.drawable.colorpreset_artistic_modern, 2, categoryArtistic),
                createPresetItem("Fx", "ColorPreset_Artistic_Matrix", R.string.ColorPreset_Artistic_Matrix, R.drawable.colorpreset_artistic_matrix, 2, categoryArtistic),

                createPresetItem("Fx", "ColorPreset_Portrait_Candy", R.string.ColorPreset_Portrait_Candy, R.drawable.colorpreset_portrait_candy, 1, categoryPortrait),
                createPresetItem("Fx", "ColorPreset_Portrait_Aesthetic", R.string.ColorPreset_Portrait_Aesthetic, R.drawable.colorpreset_portrait_aesthetic, 1, categoryPortrait),
                createPresetItem("Fx", "ColorPreset_Portrait_Gentle", R.string.ColorPreset_Portrait_Gentle, R.drawable.colorpreset_portrait_gentle, 1, categoryPortrait),
                createPresetItem("Fx", "ColorPreset_Portrait_Cool", R.string.ColorPreset_Portrait_Cool, R.drawable.colorpreset_portrait_cool, 1, categoryPortrait),
                createPresetItem("Fx", "ColorPreset_Portrait_Retro", R.string.ColorPreset_Portrait_Retro, R.drawable.colorpreset_portrait_retro, 1, categoryPortrait),
                createPresetItem("Fx", "ColorPreset_Portrait_Forest", R.string.ColorPreset_Portrait_Forest, R.drawable.colorpreset_portrait_forest, 1, categoryPortrait),

                createPresetItem("Fx", "ColorPreset_Portrait_Fresh", R.string.ColorPreset_Portrait_Fresh, R.drawable.colorpreset_portrait_fresh, 2, categoryPortrait),
                createPresetItem("Fx", "ColorPreset_Portrait_Elegant", R.string.ColorPreset_Portrait_Elegant, R.drawable.colorpreset_portrait_elegant, 2, categoryPortrait),
                createPresetItem("Fx", "ColorPreset_Portrait_Softlight", R.string.ColorPreset_Portrait_Softlight, R.drawable.colorpreset_portrait_softlight, 2, categoryPortrait),
                createPresetItem("Fx", "ColorPreset_Portrait_Vintage", R.string.ColorPreset_Portrait_Vintage, R.drawable.colorpreset_portrait_vintage, 2, categoryPortrait),

                createPresetItem("Fx", "ColorPreset_Scenery_Film", R.string.ColorPreset_Scenery_Film, R.drawable.colorpreset_scenery_film, 1, categoryScenery),
                createPresetItem("Fx", "ColorPreset_Scenery_London", R.string.ColorPreset_Scenery_London, R.drawable.colorpreset_scenery_london, 1, categoryScenery),
                createPresetItem("Fx", "ColorPreset_Scenery_Spring", R.string.ColorPreset_Scenery_Spring, R.drawable.colorpreset_scenery_spring, 1, categoryScenery),
                createPresetItem("Fx", "ColorPreset_Scenery_Autumn", R.string.ColorPreset_Scenery_Autumn, R.drawable.colorpreset_scenery_autumn, 1, categoryScenery),
                createPresetItem("Fx", "ColorPreset_Scenery_Zephyr", R.string.ColorPreset_Scenery_Zephyr, R.drawable.colorpreset_scenery_zephyr, 1, categoryScenery),
                createPresetItem("Fx", "ColorPreset_Scenery_Process", R.string.ColorPreset_Scenery_Process, R.drawable.colorpreset_scenery_process, 1, categoryScenery),

                createPresetItem("Fx", "ColorPreset_Scenery_Tinted", R.string.ColorPreset_Scenery_Tinted, R.drawable.colorpreset_scenery_tinted, 2, categoryScenery),
                createPresetItem("Fx", "ColorPreset_Scenery_Crystal", R.string.ColorPreset_Scenery_Crystal, R.drawable.colorpreset_scenery_crystal, 2, categoryScenery),
                createPresetItem("Fx", "ColorPreset_Scenery_Verdant", R.string.ColorPreset_Scenery_Verdant, R.drawable.colorpreset_scenery_verdant, 2, categoryScenery),

                createPresetItem("Fx", "ColorPreset_Food_Cake", R.string.ColorPreset_Food_Cake, R.drawable.colorpreset_food_cake, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Cuisine", R.string.ColorPreset_Food_Cuisine, R.drawable.colorpreset_food_cuisine, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Divine", R.string.ColorPreset_Food_Divine, R.drawable.colorpreset_food_divine, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Feast", R.string.ColorPreset_Food_Feast, R.drawable.colorpreset_food_feast, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Flavorful", R.string.ColorPreset_Food_Flavorful, R.drawable.colorpreset_food_flavorful, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Hazel", R.string.ColorPreset_Food_Hazel, R.drawable.colorpreset_food_hazel, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Past", R.string.ColorPreset_Food_Past, R.drawable.colorpreset_food_past, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Redscale", R.string.ColorPreset_Food_Redscale, R.drawable.colorpreset_food_redscale, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Savory", R.string.ColorPreset_Food_Savory, R.drawable.colorpreset_food_savory, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Smoked", R.string.ColorPreset_Food_Smoked, R.drawable.colorpreset_food_smoked, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Teatime", R.string.ColorPreset_Food_Teatime, R.drawable.colorpreset_food_teatime, 2, categoryFood),
                createPresetItem("Fx", "ColorPreset_Food_Tempting", R.string.ColorPreset_Food_Tempting, R.drawable.colorpreset_food_tempting, 2, categoryFood)
        };

        List<ColorPreset> tempPresets = new ArrayList<>();
        tempPresets.addAll(Arrays.asList(presets));
        return tempPresets;
    }

    /**
     * Highlights the preset whose caption equals selectedPreset's caption, at index plus
     * categoryOffset. The scan stops at the first null or asset-less entry.
     */
    public final void applyPresetSelection(List<ColorPreset> presets, int categoryOffset) {
        if (selectedPreset == null) return;
        String selectedCaption = selectedPreset.getCaption();
        for (int i = 0; i < presets.size(); i++) {
            ColorPreset presetItem = presets.get(i);
            if (presetItem == null || presetItem.getAsset() == null) break;
            if (presetItem.getCaption().equals(selectedCaption)) {
                presetAdapter.updateSelection(i + categoryOffset);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.editorMenuApply) {

            // Moves the selected preset to the front of recentPresets without duplicates. If
            // selectedPreset is null, a null is added; saveRecentPresets skips null entries.
            if (recentPresets.contains(selectedPreset)) {
                recentPresets.remove(selectedPreset);
            }
            recentPresets.add(0, selectedPreset);

            saveRecentPresets();
            // Persisted before the host applies the clip.
            host.applyTrack(editItem);
            return true;
        }
        return false;
    }

    /**
     * Merges the stored caption list with the in-memory recent presets. Example: stored "A,B,C"
     * and recent [D, A] give captionSet {D, A}, then tempSet goes from {A,B,C} to {A,B,C,D} to
     * {B,C,D,A}, and "B,C,D,A" is saved.
     */
    public void saveRecentPresets() {
        RecentFilterStore store = new RecentFilterStore();
        String recentPresetsString = store.prefs.getValue();
        LinkedHashSet<String> tempSet = new LinkedHashSet<>();
        if (recentPresetsString.length() > 0) {
            Collections.addAll(tempSet, recentPresetsString.split(","));
        }
        Set<String> captionSet = new LinkedHashSet<>();
        int maxSize = Math.min(this.recentPresets.size(), recentLimit);
        maxSize = Math.max(maxSize, 0);
        for (int i = 0; i < maxSize; i++) {
            ColorPreset preset = this.recentPresets.get(i);
            if (preset == null || preset.getAsset() == null)
                continue;
            String cap = preset.getCaption();
            // A repeated caption is removed and re-added so that it moves to the end of the
            // insertion order.
            if (!captionSet.add(cap)) {
                captionSet.remove(cap);
                captionSet.add(cap);
            }
        }

        for (String cap : captionSet) {
            // Captions already stored are re-inserted so they move after the older entries.
            if (!tempSet.add(cap)) {
                tempSet.remove(cap);
                tempSet.add(cap);
            }
        }

        List<String> recentList = new ArrayList<>(tempSet);
        // Keeps only the last recentLimit captions; with 8 entries, idx starts at 2 and keeps
        // entries 2 to 7.
        int idx = recentList.size() - recentLimit;
        idx = Math.max(idx, 0);
        recentPresetsString = "";
        for (; idx < recentList.size(); idx++) {
            //마지막 아이템이 아니면 뒤에 , 붙임
            if (idx != recentList.size() - 1)
                recentPresetsString += recentList.get(idx) + ",";
            else recentPresetsString += recentList.get(idx);
        }
        //중복 없으면서 최신순서로 ","로 구분한 형태를 저장
        store.prefs.setValue(recentPresetsString);
    }

    /**
     * Rebuilds the recent list in stored order by taking, for each caption, the first preset with
     * an equal caption. Captions that no longer match any preset are dropped, and an empty stored
     * string yields an empty list.
     */
    public List<ColorPreset> getSavedRecentPresets() {
        RecentFilterStore store = new RecentFilterStore();
        String recentPresetsString = store.prefs.getValue();
        List<ColorPreset> ret = new ArrayList<>();
        if (recentPresetsString.length() > 0) {
            String[] recentSplit = recentPresetsString.split(",");
            List<ColorPreset> presets = this.presets;
            for (int i = 0; i < recentSplit.length; i++) {
                for (ColorPreset preset : presets) {
                    if (preset == null || preset.getAsset() == null)
                        continue;
                    if (preset.getCaption().equals(recentSplit[i])) {
                        ret.add(preset);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes onResume rebuild everything, which picks up packs downloaded from the store while
        // the panel was paused.
        pendingReload = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingReload) {

            loadPresetsAsync();
            pendingReload = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // editItem must be set before setupMoviePlayerControls and loadPresetsAsync, both of which
        // read the clip.
        editItem = host.getCurrentTrack();
        editItem.clearTransitions();
        host.refreshPreview();
        host.seekTrack(editItem, -1);
        setupMoviePlayerControls();
        loadPresetsAsync();
    }

    /**
     * Holds the comma-separated recent caption string under its own preference key.
     */
    public class RecentFilterStore extends AppPreferences {

        public PrefStore.StringPref prefs = new PrefStore.StringPref(
                "KEY_FILTER_RECENT");
    }

    /**
     * Extends the editor controller contract with refreshPreview, which onViewCreated calls after
     * clearing transitions.
     */
    public interface PanelHost extends EditorController {

        void refreshPreview();
    }
}
