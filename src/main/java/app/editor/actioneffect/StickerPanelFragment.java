package app.editor.actioneffect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.sticker.StickerDownloadActivity;

import app.cache.BundledTitleUnit;
import app.movie.controller.EditorFragment;
import app.picker.storyboard.StoryboardUtils;
import app.sticker.StickerTemplate;
import app.sticker.library.StickerLibraryAdapter;
import app.sticker.library.StickerPanel;
import app.timeline.Clip;
import app.timeline.Project;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;

/**
 * The sticker library under the preview (StickerPanel and its StickerLibraryAdapter). A sticker's
 * add button places it on the title track (track 1) at the playhead, as the title panel places a
 * motion-graphics title; the download item opens the cloud sticker screen, and the list is read
 * again from its result, showing the last sticker downloaded.
 */
public class StickerPanelFragment extends EditorFragment implements EditorPanelMarker {

    /** How long a new sticker stays on screen, in microseconds. */
    private static final long STICKER_DURATION_US = 5000000L;
    /** The request code of the cloud sticker screen. */
    private static final int REQUEST_DOWNLOAD = 30001;

    private EditorController host;
    private StickerPanel stickerPanel;
    private StickerLibraryAdapter.StickerActionListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_library_panel;
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_sticker_toolbar_title;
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
        ((TextView) findViewById2(R.id.libraryPanelHint)).setText(R.string.panel_sticker_hint);
        RecyclerView list = findViewById2(R.id.libraryPanelList);
        stickerPanel = new StickerPanel(list, host.getVideoSize().getSize());
        listener = new StickerLibraryAdapter.StickerActionListener() {
            @Override
            public void onDownloadTapped() {
                Intent intent = new Intent(getActivity(), StickerDownloadActivity.class);
                intent.putExtra("StickerDownloadActivity.Is_Portrait", host.getVideoSize().isPortrait());
                startActivityForResult(intent, REQUEST_DOWNLOAD);
            }

            @Override
            public void onPlayTapped(BundledTitleUnit unit) {
                // The preview shows stickers once they are on the timeline; nothing to play here.
            }

            @Override
            public void onAddTapped(BundledTitleUnit item) {
                addSticker(item);
            }

            @Override
            public void onItemSelected() {
            }
        };
        stickerPanel.adapter.setListener(listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The download page has recorded what it downloaded: a new adapter reads the list again.
        if (requestCode == REQUEST_DOWNLOAD && data != null && stickerPanel != null) {
            stickerPanel.setupRecycler();
            stickerPanel.adapter.setListener(listener);
            stickerPanel.adapter.selectByName(data.getStringExtra("StickerDownloadActivity.Last_Download_GUID"));
        }
    }

    private void addSticker(BundledTitleUnit item) {
        StickerTemplate template = item.getProject();
        if (host == null || template == null) {
            return;
        }
        // The template's pip type picks the clip: a particle script or the sticker's image.
        Clip sticker = StoryboardUtils.toTimelineClip(template);
        long startUs = host.getPosition();
        sticker.setInTimeUs(0);
        sticker.setOutTimeUs(STICKER_DURATION_US);
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(sticker);
        unit.setBeginUs(startUs);
        unit.setEndUs(startUs + STICKER_DURATION_US);

        Project project = host.getVideoSize();
        project.addClip(1, TimelineEditor.countClipsBefore(project, 1, startUs), unit);
        ready = true;
        host.refresh();
        host.showToast(getString(R.string.panel_sticker_added));
    }
}
