package com.en.creative.video.editing.page.editor.panel;

import android.graphics.Path;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ClipThumbView;
import com.en.creative.video.editing.widget.ResizerView;
import com.en.creative.video.editing.widget.TextStyleDialogFragment;
import com.en.creative.video.editing.widget.TimelineClipView;
import com.en.creative.video.editing.widget.TimelineTrackContainerView;
import com.en.creative.video.editing.widget.TrimView;

import app.dialog.AlertDialogs;
import app.dialog.ZoomController;
import app.movie.controller.EditorFragment;
import ui.editor.playback.SwitcherControl;
import app.editor.actioneffect.EditorPanelMarker;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.ResizerProvider;
import app.editor.actioneffect.TitleTextEditor;
import app.editor.actioneffect.TrackSource;
import app.editing.data.DataForOptions;
import app.movie.controller.TextOverlayPresenter;
import app.sticker.library.TitleLibraryAdapter;
import app.timeline.ClipCastHolder;
import app.timeline.EditorProject;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;
import app.undo.CommandKeeper;
import app.image.PopupHost;
import app.recycler.RecyclerBinder;

/**
 * Editor panel for title overlays; selection, drag and trim state live in these public fields, and
 * host is null once the panel is torn down.
 */
public class TitlePanel extends EditorFragment implements EditorPanelMarker, TrackSource, EditorFragment.Marker, PopupHost, PanelCallbacks {
    public static final String TAG = TitlePanel.class.getSimpleName();
    public static volatile long lastClickTime = 0L;
    public View cancelButton;
    public View applyButton;
    public View firstActionButton;
    public ViewGroup clipContainer;
    public ViewGroup clipContainer2;
    public ZoomController clipEditor;
    public TrimView trimView;
    public TextView titleLabel;
    public TimelineClipView selectedClipView;
    public TextOverlayPresenter editorHost;
    public ResizerView resizerView;
    public TextView durationText;
    public SwitcherControl clipProvider;
    public TimelineUnit draggedClip;
    public TimelineUnit outroTitle;
    public TimelineUnit creditsTitle;
    public TimelineClipView activeTitleClip;
    public TimelineTrackContainerView trackContainer;
    public FrameLayout overlayLayout;
    public View editorPanelView;
    public View emptyView;
    public TextView endTimeText;
    public View anchorView;
    public long dragStartTime;
    public RecyclerBinder<TitleLibraryAdapter> clipStore;
    public TitleLibraryAdapter currentSegment;
    public boolean isAnimating;
    public boolean isSnapping;
    public boolean isResizing;
    public DataForOptions selectedPanel;
    public CommandKeeper undoManager;
    public float dragOffset;
    public long dragOriginTime;
    public long dragEndTime;
    public int dragIndex;
    public boolean isTrimming;
    public TimelineClipView cachedClipView;
    public EditorHost host;
    public View rootView;
    public Path clipPath;
    public boolean initialized = false;
    public int panelId = EditorFragment.nextPanelId();
    public int selectedIndex = -1;
    public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);
    public final EdgeTrimListener rightTrimListener = new EdgeTrimListener(false);
    public boolean isLocked = false;
    public float scrollOffset = 0.0F;
    public TextStyleModifier textStyleModifier = new TextStyleModifier();
    public boolean isDragging = false;

    public interface EditorHost extends EditorFragment.EditorController, ResizerProvider {
        int getClipCount();

        void moveClip(TimelineUnit clip, int position);

        DataForOptions getSelectedTrack();

        void notifyChanged();

        int getSelectedIndex();
    }

    public static boolean isUnitActive(TimelineUnit unit) {
        MediaClip mediaClip = getUnitInfo(unit);
        if (mediaClip != null) {
            return mediaClip.isActive();
        }
        return false;
    }

    // Treats a click within 700 ms of the previous one as a repeated click.
    public static boolean isClickTooSoon() {
        long currentTimeMillis = System.currentTimeMillis();
        // Clicks are timed from the last accepted click, since rejected ones don't update the
        // stamp; abs also rejects a wall-clock jump backwards of under 700 ms. The stamp is
        // static, so it is shared by every panel.
        if (Math.abs(currentTimeMillis - lastClickTime) < 700L) {
            return true;
        }
        lastClickTime = currentTimeMillis;
        return false;
    }

    private void seekToSelectedTitle() {
        if (host == null) {
            return;
        }
        DataForOptions options = this.selectedPanel;
        // Both flags are false when no options are selected.
        boolean hasTitle = options != null && options.hasTitle;
        boolean hasIntroOrOutro = options != null && (options.hasIntro || options.hasOutro);
        TimelineClipView view = activeTitleClip;
        if (view != null) {
            // Seek slightly past the start of the active title.
            seekTo(getUnitFromViewStatic(view).getBeginUs() + 160000L);
        } else if (!hasTitle && !hasIntroOrOutro) {
            seekTo(getCurrentTimeValue());
        }
    }

    private void selectActiveAndApply() {
        if (host == null) {
            return;
        }
        // The selection is made before the apply click, so apply sees the active title.
        selectAndFocus(activeTitleClip, true);
        applyButton.callOnClick();
    }

    private void onDeleteClick(View v) {
        if (getActivity() == null)
            return;
        // Ignore repeated delete clicks within one second.
        if (SystemClock.elapsedRealtime() - dragStartTime < 1000L)
            return;
        // The stamp is set before the selection checks, so even a click with nothing selected
        // starts a new one-second window.
        dragStartTime = SystemClock.elapsedRealtime();
        if (selectedClipView == null)
            return;
        if (isBusy())
            return;
        // An active title needs confirmation; the reset and apply run only after OK is pressed.
        if (activeTitleClip != null) {
            String pickedText = String.format("%s\n%s", getActivity().getString(R.string.project_file_confirm_delete_title), getActivity().getString(R.string.project_file_confirm_delete));
            new AlertDialogs.Builder(getActivity(), pickedText)
                    .setNegativeText(getActivity().getString(R.string.cancel))
                    .setPositiveText(getActivity().getString(R.string.ok))
                    .setPositiveAction(new Runnable() {
                        @Override
                        public void run() {
                            resetSelection();
                            findViewById2(R.id.editorMenuApply).callOnClick();
                        }
                    }).showOnUiThread();
        } else {
            resetSelection();
            // The flags report, in order, whether draggedClip, outroTitle and creditsTitle are
            // present.
            clipStore.adapter.setVisibilityFlags(draggedClip != null, outroTitle != null, creditsTitle != null);
        }
    }

    private void onStyleClick(View v) {
        if (selectedClipView == null)
            return;
        if (isBusy())
            return;
        openStyleDialog();
    }

    private void onEditClick(View v) {
        if (selectedClipView == null)
            return;
        if (isBusy())
            return;
        openEditor();
    }

    private void onScrollToClick(View v) {
        if (isBusy())
            return;
        anchorView.setVisibility(View.GONE);
        TitleLibraryAdapter adapter = clipStore.adapter;
        // Position and offset are read before clearCategory runs, so the scroll restores the
        // pre-clear place.
        final int position = adapter.lastScrollPosition;
        final int offset = adapter.scrollOffset;
        adapter.clearCategory();
        // Posting defers the scroll to a later turn of the UI thread, after the adapter change
        // from clearCategory.
        clipStore.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayoutManager) clipStore.recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
                clipStore.adapter.setShowAll(true);
            }
        });
    }

    public static EditorProject getClipAttrOfUnit(TimelineUnit unit) {
        return ClipCastHolder.INSTANCE.toEditorProject(unit);
    }

    public static TimelineUnit getUnitFromViewStatic(View view) {
        // Returns null for a null view or an untagged one; a tag of another type throws
        // ClassCastException.
        return view != null ? (TimelineUnit) view.getTag(R.id.timeline_unit) : null;
    }

    public static TextStyle getTextUnitOf(TimelineUnit unit) {
        return ClipCastHolder.INSTANCE.toTextStyle(unit);
    }

    public static MediaClip getUnitInfo(TimelineUnit unit) {
        return ClipCastHolder.INSTANCE.toMediaClip(unit);
    }

    public final void populateThumbnails() {
        // Rebuilds from scratch, one thumbnail per main-track clip, in track order.
        clipContainer.removeAllViews();

        for (int i = 0; i < getMainTrackSize(); ++i) {
            TimelineUnit unit = getTrackClipN(i);
            ClipThumbView videoThumbnailView = new ClipThumbView(getActivity());
            videoThumbnailView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Each main-track unit must convert to a MediaClip here; a null result would throw on
            // the next line.
            MediaClip mediaClip = getUnitInfo(unit);
            // Image clips show their solid pattern colour; other clips load media from a copy of
            // the clip.
            if (mediaClip.isImage())
                videoThumbnailView.setBackgroundColor(mediaClip.getColorPattern().getColor());
            else
                videoThumbnailView.setMediaPath(mediaClip.copy(), false);
            RelativeLayout clipLayout = createClipLayout(unit);
            clipLayout.addView(videoThumbnailView);
            clipContainer.addView(clipLayout);
        }
    }

    public final void openStyleDialog() {
        if (getActivity() == null)
            return;
        TimelineUnit unit = getUnitFromViewStatic(selectedClipView);
        TextStyle titleStyle = getTextUnit(selectedClipView);
        TextStyleDialogFragment.StyleSource data = getClipAttr(selectedClipView);
        // A text style, when present, replaces the clip attributes as the style source.
        if (titleStyle != null)
            data = titleStyle;
        TextStyleDialogFragment.PagerType pagerType = createStyleArgs(titleStyle);
        // Nothing opens unless the view has a unit and some style source.
        if (unit != null && data != null) {
            saveState();
            // Without an active title a style dialog opens; otherwise the inline text editor is
            // used.
            if (activeTitleClip == null) {
                new TextStyleDialogFragment(pagerType)
                        .setStyleInfo(data)
                        .setEditing(activeTitleClip != null)
                        .setStyleCallback(styleCallback)
                        .show(getActivity().getSupportFragmentManager(), "EditStyle");
            } else {
                new TitleTextEditor(rootView, getActivity(), this)
                        .setStyle(data)
                        .setStyleListener(styleCallback);
            }
        }
    }

    @Override
    public void B1() {
        super.B1();
        // With host null, seekToSelectedTitle and selectActiveAndApply return early from now on.
        host = null;
    }

    /**
     * Requires host and selectedPanel to be set.
     */
    public final void setupTitleLibrary() {
        clipStore = new RecyclerBinder<>((RecyclerView) findViewById2(R.id.titleLibrary));
        Project session = host.getVideoSize();
        TitleLibraryAdapter adapter = currentSegment = new TitleLibraryAdapter(libraryCallback, effectLibraryListener, session.getSize().getTitleTrack());
        clipStore.setAdapter(adapter);
        DataForOptions options = this.selectedPanel;
        if (options.hasTitle) {
            if (TextUtils.isEmpty(options.label)) {
                // repeatCount picks the child of clipContainer2; a missing or untagged child stops
                // setup with no pending pack.
                TimelineUnit atom = getUnitFromViewStatic((TimelineClipView) clipContainer2.getChildAt(this.selectedPanel.repeatCount));
                if (atom == null)
                    return;
                currentSegment.setPendingPack(atom.getClip());
            } else {
                currentSegment.setPendingPackId(this.selectedPanel.label);
            }
        }
    }
}
