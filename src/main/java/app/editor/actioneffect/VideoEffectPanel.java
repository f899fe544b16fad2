/*
 * Fills a single-choice list with the clip's possible video effects and puts the tapped one on the
 * clip. onAttach keeps the host controller. onViewCreated reads the host's current clip and the
 * loaded effects of the category, sorts them, and checks the row of the clip's present effect. A
 * row tap goes to applyEffect, which changes the clip and hands it back to the host. The list rows
 * are the effects list shifted down by one for the "None" row.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.effect.loader.EffectManager;
import app.effect2.Effect;
import app.movie.controller.EditorFragment;
import app.timeline.EffectHolder;
import app.timeline.MediaClip;

/**
 * The video effects ("VideoFx" category of the loaded effects) for the selected clip: "None"
 * first, then each effect by name. A tap replaces the clip's video effect at once (a clip holds at
 * most one, see MediaClip.removeVideoFx) and the preview shows it; Apply keeps it.
 */
public class VideoEffectPanel extends EditorFragment implements EditorPanelMarker {

    private static final String CATEGORY = "VideoFx";

    private EditorController host;
    private MediaClip clip;
    /**
     * Kept in row order: row n shows effects.get(n - 1).
     */
    private final List<Effect> effects = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_video_effect_panel;
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_vfx_toolbar_title;
    }

    @Override
    public Class<? extends EditorController> getControllerClass() {
        return EditorController.class;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = getController();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clip = host.getCurrentTrack();
        ListView list = findViewById2(R.id.videoEffectPanelList);
        // With no current clip, only the hint is set and no adapter or listener is added, so
        // applyEffect is never reached with a null clip.
        if (clip == null) {
            ((TextView) findViewById2(R.id.videoEffectPanelHint)).setText(R.string.panel_vfx_no_clip);
            return;
        }

        Map<String, Effect> loaded = (Map<String, Effect>) EffectManager.getEffects().get(CATEGORY);
        effects.clear();
        // The category may have no map when nothing of that kind was loaded; the list then holds
        // only "None".
        if (loaded != null) {
            effects.addAll(loaded.values());
        }
        // String.valueOf turns a null localized name into "null", so the sort still runs.
        Collections.sort(effects, (a, b) -> String.valueOf(a.getLocalizedName()).compareTo(String.valueOf(b.getLocalizedName())));

        List<String> names = new ArrayList<>();
        names.add(getString(R.string.panel_vfx_none));
        // Row 0 stays checked when the clip has no video effect or its effect is not among those
        // loaded.
        int checked = 0;
        List<EffectHolder> current = clip.getEffectsByCategory(CATEGORY);
        // Only the clip's first holder of the category is matched, and the match is by name.
        String currentName = current.isEmpty() ? null : current.get(0).effect.getName();
        for (Effect effect : effects) {
            names.add(effect.getLocalizedName());
            if (effect.getName() != null && effect.getName().equals(currentName)) {
                // For example, a match on the third sorted effect leaves names at size 4, so row 3
                // is checked.
                checked = names.size() - 1;
            }
        }
        list.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_single_choice, names));
        list.setItemChecked(checked, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // For example, row 2 picks effects.get(1).
                applyEffect(position == 0 ? null : effects.get(position - 1));
            }
        });
    }

    private void applyEffect(Effect effect) {
        // The old effect is always removed first, so choosing "None" leaves the clip with no video
        // effect.
        clip.removeVideoFx();
        if (effect != null) {
            clip.addEffect(new EffectHolder(effect.copy()));
        }
        ready = true;
        // The host puts the clip back on the timeline and refreshes the preview.
        host.applyTrack(clip);
    }
}
