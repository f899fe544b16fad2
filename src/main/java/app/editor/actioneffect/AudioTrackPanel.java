package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.editing.panel.AudioPanelItem;
import app.movie.controller.EditorFragment;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * The units of one audio track, background music (track 2) here, listed by name and time span;
 * the selected one can be deleted. The audio panel hands its working copy of the project over in
 * the panel item (see AudioPanelFragment's enterTrackListener); opened from the main panel
 * without one, the editor's own project is edited. Apply marks the panel item as changed, so the
 * audio panel counts the edit when it is shown again, and hands the track to the editor's project.
 */
public class AudioTrackPanel extends EditorFragment implements EditorPanelMarker {

    private AudioPanelFragment.AudioPanelHost host;
    private Project project;
    private final List<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView emptyText;
    private Button deleteButton;

    /** The track this panel lists. */
    public int getTrackIndex() {
        return 2;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_audio_track_panel;
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_at_toolbar_title;
    }

    @Override
    public Class<? extends EditorController> getControllerClass() {
        return AudioPanelFragment.AudioPanelHost.class;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (AudioPanelFragment.AudioPanelHost) getController();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AudioPanelItem item = host.getPanelState();
        project = item != null && item.getProject() != null ? item.getProject() : host.getCanvasSize();

        emptyText = findViewById2(R.id.audioTrackPanelEmpty);
        listView = findViewById2(R.id.audioTrackPanelList);
        deleteButton = findViewById2(R.id.audioTrackPanelDelete);
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_single_choice, labels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                deleteButton.setEnabled(true);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        refreshList();
    }

    private void deleteSelected() {
        int position = listView.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION || position >= project.getClipCount(getTrackIndex())) {
            return;
        }
        project.removeClip(getTrackIndex(), position);
        ready = true;
        refreshList();
    }

    private void refreshList() {
        labels.clear();
        for (TimelineUnit unit : project.getTrackClips(getTrackIndex())) {
            // A music clip's title is its file path; the list shows the file name.
            String title = unit.getClip() != null ? unit.getClip().getTitle() : null;
            String name = title != null ? new File(title).getName() : "";
            labels.add(getString(R.string.panel_at_item, name,
                    formatMinSec(unit.getBeginUs()), formatMinSec(unit.getEndUs())));
        }
        adapter.notifyDataSetChanged();
        listView.clearChoices();
        deleteButton.setEnabled(false);
        emptyText.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The audio panel counts a deletion made on its copy (its bindPanelItem reads this).
        if (item.getItemId() == R.id.editorMenuApply && ready) {
            AudioPanelItem state = host.getPanelState();
            if (state != null) {
                state.setVisible(true);
                // The deletion was made on that copy: the editor's project takes the track as left.
                List<TimelineUnit> units = project.getTrackClips(getTrackIndex());
                host.getCanvasSize().clearTrack(getTrackIndex());
                for (TimelineUnit unit : units) {
                    host.getCanvasSize().addClip(getTrackIndex(), -1, unit.copy());
                }
            }
        }
        // The editor fragment applies and closes the panel.
        return super.onOptionsItemSelected(item);
    }
}
