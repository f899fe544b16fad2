package com.en.creative.video.editing.page.editor.panel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.core.FontCache;
import app.core.PremiumFeatures;
import app.core.PurchaseManager;
import app.dialog.ZoomController;
import app.movie.controller.EditorFragment;
import app.movie.controller.EditorState;
import app.movie.controller.HelpScreen;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekListener;
import app.movie.controller.TextOverlayPresenter;
import app.editor.actioneffect.EditorPanelMarker;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.ResizerProvider;
import app.editor.actioneffect.TrackSource;
import app.editing.data.DataForOptions;
import app.sticker.library.TitleLibraryAdapter;
import app.timeline.Background;
import app.timeline.Clip;
import app.timeline.EditorProject;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;
import app.undo.CommandKeeper;
import app.undo.TitleCommand;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ResizerView;
import com.en.creative.video.editing.widget.TextStyleDialogFragment;
import com.en.creative.video.editing.widget.TimelineClipView;
import com.en.creative.video.editing.widget.TimelineTrackContainerView;
import com.en.creative.video.editing.widget.TrimView;
import common.list.OptionsListener;
import app.image.PopupHost;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TitlePanel extends EditorFragment implements EditorPanelMarker, TrackSource, EditorFragment.Marker, PopupHost, PanelCallbacks {

	public static final String TAG = TitlePanel.class.getSimpleName();

	public interface EditorHost extends EditorFragment.EditorController, ResizerProvider {
		void notifyChanged();
		void moveClip(TimelineUnit unit, int position);
		int getClipCount();
		DataForOptions getSelectedTrack();
		int getSelectedIndex2();
	}

	public boolean initialized = false;
	public View cancelButton;
	public View firstActionButton, applyButton;
	public View overlayView, bottomShield;
	public ResizerView resizerView;
	public TrimView trimView;
	public DataForOptions selectedPanel;
	public TextView titleLabel, durationText;
	public View bottomBar;
	public View cursorView, anchorView, editorPanelView, previewView;
	public ZoomController clipEditor;
	public FrameLayout overlayLayout;
	public View emptyView;
	public TimelineClipView selectedClipView;
	public TitleLibraryAdapter currentSegment;
	public EditorHost host;
	public OptionsListener<TitleLibraryAdapter> clipStore;
	public boolean isDragging, isResizing;
	public long dragStartTime;
	public ViewGroup clipContainer, clipContainer2;
	public TimelineTrackContainerView trackContainer;
	public TimelineClipView activeTitleClip;
	public TimelineClipView targetClipView;
	public TimelineUnit draggedClip;
	// Undo/redo for this panel
	public CommandKeeper undoManager;
	public boolean fromTitleLayer;
	public View rootView;

	public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);
	public View editorContainer;
	public ViewSwitcher viewSwitcher;

	/** Updates width and position of every title clip view from its timeline unit. */
	public final void syncTitleClips() {
		// Each child of the title track must carry its TimelineUnit under the timeline_unit tag.
		for (int i = 0; i < clipContainer2.getChildCount(); i++) {
			TimelineClipView clipView = (TimelineClipView) clipContainer2.getChildAt(i);
			TimelineUnit unit = (TimelineUnit) clipView.getTag(R.id.timeline_unit);
			long duration = unit.getDurationUs();
			updateClipWidth(clipView, duration);
			long beginUs = unit.getBeginUs();
			moveClip(clipView, beginUs);
		}
	}

	public TimelineUnit outroTitle;
	public TimelineUnit creditsTitle;

	public final void closeFragmentByTag(String tag) {
		if (k() == null) return;
		c.p.d.d_2 fragment = (c.p.d.d_2) k().S2().j0(tag);
		if (fragment != null) {
			fragment.c3();
		}
	}

	/**
	 * The trim view is shown only for a main title. Other titles and a missing selection hide it.
	 */
	public final void updateTrimView() {
		TrimView.TrimRangeInfo range = getTrimInfo(selectedClipView);
		if (range != null) {
			trimView.setReferrer(range);
			trimView.setVisibility(View.VISIBLE);
			TextStyle t = getTextUnit(selectedClipView);
			// Any other kind of title hides the trim view again after it was shown.
			if (null != t && !t.isMainTitle()) {
				trimView.setVisibility(View.GONE);
			}
		} else {
			trimView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// host is assigned in onAttach, which runs before this.
		selectedPanel = host.getSelectedTrack();
		rootView = view;
		editorContainer = findView(R.id.editorPanel);
		viewSwitcher = (ViewSwitcher) findView(R.id.playView);

		overlayView = findView(R.id.topShield);
		bottomShield = findView(R.id.bottomShield);
		trimView = (TrimView) findView(R.id.trimView);
		previewView = findView(R.id.touchPane);
		firstActionButton = findView(R.id.titleDelete);
		applyButton = findView(R.id.titleDesigner);
		cancelButton = findView(R.id.titleTextChange);
		anchorView = findView(R.id.folderBack);
		bottomBar = findView(R.id.titleLibraryContainer);
		titleLabel = (TextView) findView(R.id.premiumContentUsedView);
		editorPanelView = findView(R.id.playhead);
		emptyView = findView(R.id.playheadTime);
		durationText = (TextView) findView(R.id.playheadTimeText);
		overlayLayout = (FrameLayout) findView(R.id.trackBoxView);

		clipContainer = (ViewGroup) findView(R.id.mainTrackView);
		clipContainer2 = (ViewGroup) findView(R.id.titleTrackView);

		trackContainer = (TimelineTrackContainerView) findView(R.id.trackScrollView);

		// All views must be found before this setup runs, since the setup methods read these
		// fields.
		setupActionButtons();
		updateTouchSeekPane();
		setupResizer();
		setupViewSwitchGesture();
		setupTrimView();
		showPurchaseDialog();
		bindTimelineListeners();
		setupTimeline();
		updateTrackEmptySpaces();
		setupTitleLibrary();
		refreshSelectionUi();
		finishDrag();
		// Posted so the offset is applied after the track container has been measured.
		trackContainer.post(this::applyTimelineOffset);

		if (null == activeTitleClip) {
			if (!selectedPanel.hasTitle &&
					!selectedPanel.enableReverse &&
					!selectedPanel.enableReverseRepeat) {
				host.setOverlay(HelpScreen.TITLE);
			}
		} else {
			restoreClipSelection();
			// Delayed by 300 ms so the restored selection is in place before the apply action
			// runs.
			cursorView.postDelayed(this::onApplyClick, 300);
		}

		// Created last. Undo and redo check for null because they can arrive before this point.
		undoManager = new CommandKeeper(TAG, this);
	}

	/** Index of the track clip with the given bounds, or -1. */
	public final int findClipIndex(long beginUs, long endUs) {
		// Matches only when both the begin and end times are exactly equal.
		for (int i = 0; i < getSelectedIndex(); i++) {
			TimelineUnit clip = getTrackClipZ(i);
			if (beginUs == clip.getBeginUs() && endUs == clip.getEndUs())
				return i;
		}
		return -1;
	}

	/** Keeps the main track in line with an intro, outro or credits title whose end moved from endUs. */
	public final void resizeClipInTrack(TimelineUnit clip, long endUs) {
		TextStyle title = getTextUnitOf(clip);
		if (null == title) return;

		Project project = host.getVideoSize();

		boolean affected = false;
		int index = 0;

		if (title.isIntro()) {
			TimelineUnit affectedClip = getTrackClipZ(1);
			if (null != affectedClip) {
				// keep the gap between the title end and the next clip
				long clipBeginUs = affectedClip.getBeginUs();
				long movedBeginUs = clip.getEndUs();
				// Shifts the following clips so the gap after the title stays the same. For
				// example, if the next clip began at 5,000,000, the old end was 4,000,000 and the
				// new end is 3,000,000, the clips move to start at 4,000,000.
				long beginUs = clipBeginUs - endUs + movedBeginUs;
				TimelineEditor.shiftClips(project, beginUs, 1, 1, getSelectedIndex());
			}
			index = 0;
			affected = true;
		} else if (title.isOutro()) {
			// When credits follow the outro, the shift stops one clip short of the end so the
			// credits clip is left out of it.
			int during = creditsTitle == null ?
					getSelectedIndex() :
					getSelectedIndex() - 1;
			int end = getSelectedIndex();
			if (null != creditsTitle) {
				TimelineEditor.shiftClips(project, clip.getEndUs(), 1, during, end);
				// With credits present, the outro sits second to last on the main track. Without
				// them it is the last clip.
				index = getMainTrackSize() - 2;
			} else {
				index = getMainTrackSize();
				index--;
			}
			affected = true;
		} else if (title.isCredits()) {
			index = getMainTrackSize();
			index--;
			affected = true;
		}

		if (affected) {
			// The main track clip that matches the title takes the title's end, and its out point
			// is set to in point plus title duration so both spans stay equal.
			TimelineUnit clip2 = project.getClip(0, index);
			// The index may point past the track, in which case nothing is resized.
			if (null == clip2) return;
			clip2.setEndUs(clip.getEndUs());
			Clip subClip = clip2.getClip();
			subClip.setOutTimeUs(subClip.getInTimeUs() + clip.getDurationUs());
			TimelineEditor.fixColorClips(project);
		}

	}

	/** Free time from timeUs up to the next title clip, or 0 when timeUs lies inside a title clip. */
	public final long freeSpaceAfter(long timeUs) {
		long timeUntilNext = getTimelineEnd();
		boolean occupied = false;
		for (int i = 0; i < clipContainer2.getChildCount(); i++) {
			TimelineClipView clipView = (TimelineClipView) clipContainer2.getChildAt(i);
			TimelineUnit unit = getUnitFromViewStatic(clipView);
			long clipBeginUs = unit.getBeginUs();
			long clipEndUs = unit.getEndUs();
			// The comparisons are strict. A clip that starts or ends exactly at timeUs neither
			// counts as occupied nor as the next clip.
			if (clipBeginUs < timeUs && timeUs < clipEndUs) {
				occupied = true;
				break;
			}
			if (clipBeginUs > timeUs) {
				timeUntilNext = Math.min(clipBeginUs, timeUntilNext);
			}
		}
		// For example, with a timeline end of 10 s and one title at 4–6 s, a time of 2 s gives 2
		// s, and a time of 5 s gives 0. If host is null, the end is -1 and the result is negative.
		return occupied ? 0 : timeUntilNext - timeUs;
	}

	public final boolean hasOverlap() {
		return !PurchaseManager.isSubscribed() && PremiumFeatures.isAnyFlagSet();
	}

	public final long getMaxDuration() {
		TimelineUnit unit = getUnitFromViewStatic(selectedClipView);
		TextStyle title = getTextUnit(selectedClipView);
		// 10,000,000 µs, that is 10 s, is the cap when nothing is selected or the title is not a
		// main title. Main titles are limited by the free space up to the next title instead.
		if (unit == null) return 10000000;
		return title == null || !title.isMainTitle() ? 10000000 : freeSpaceAfter(unit.getBeginUs());
	}

	public final void logTitleApply() {
		Map params = new HashMap<>();
		params.put(ParamName.COUNT, "" + getSelectedIndex());
		// "o" marks an absent title and "x" a present one, in every field.
		params.put(ParamName.INTRO, draggedClip == null ? "o" : "x");
		params.put(ParamName.OUTRO, outroTitle == null ? "o" : "x");
		params.put(ParamName.CREDITS, creditsTitle != null ? "x" : "o");
		FlurryAgentUtils.logEvent2(EventName.APPLY_TITLE_PANEL, params);
	}

	public final boolean isFeatureJAvailable() {
		return !PurchaseManager.isSubscribed() && PremiumFeatures.isFlag1Set();
	}

	/** Creates a title clip on a black background sized like the project. */
	public final TimelineUnit createDefaultClip(long startUs, long durationUs) {
		TimelineUnit clip = new TimelineUnit();
		MediaClip subClip = new MediaClip(null);
		subClip.setSpecialTitleUnit(true);
		Background background = new Background();
		// Opaque black.
		background.setColor(0xFF000000);
		background.setAspectRatioWidth(host.getVideoSize().getWidth());
		background.setAspectRatioHeight(host.getVideoSize().getHeight());
		// The in point at 0 and out point at durationUs make the source span equal to the timeline
		// span set below.
		subClip.setInTimeUs(0);
		subClip.setOutTimeUs(durationUs);
		subClip.setColorPattern(background);
		clip.setClip(subClip);
		clip.setBeginUs(startUs);
		clip.setEndUs(startUs + durationUs);
		return clip;
	}

	public void markPending() {
		ready = true;
	}

	public final boolean isFeatureMAvailable() {
		return !PurchaseManager.isSubscribed() && PremiumFeatures.isFlag16Set();
	}

	public final int findFirstEffectIndex() {
		for (int i = 0; i < getSelectedIndex(); i++) {
			TimelineUnit timeLink = getTrackClipZ(i);
			Clip clip = timeLink.getClip();
			if (clip != null && clip instanceof TextStyle) {
				if (PremiumFeatures.isTitleClipPremium((TextStyle) clip)) {
					return i;
				}
			}
		}
		// Returns 0 both when the first clip matches and when no clip does.
		return 0;
	}

	public final void setLoading(boolean loading) {
		if (loading) {
			// Marks the panel pending and hides the resizer before the shields go up.
			markPending();
			resizerView.setVisibility(View.GONE);
		}
		// The shields block every touch while loading and let touches through again once it ends.
		setShielded(overlayView, loading);
		setShielded(bottomShield, loading);
		overlayView.setOnTouchListener(loading ? blockTouchListener : null);
		bottomShield.setOnTouchListener(loading ? blockTouchListener : null);
	}

	// Consumes every touch while the shields are up
	public View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	public ArrayList<SubLayerSelectionView> subLayerViews = new ArrayList<>();

	public final int findFirstAnimationIndex() {
		for (int i = 0; i < getSelectedIndex(); i++) {
			TimelineUnit timeLink = getTrackClipZ(i);
			Clip clip = timeLink.getClip();
			if (clip != null && clip instanceof EditorProject) {
				if (PremiumFeatures.isPremiumMotionGraphicsClip((EditorProject) clip)) {
					return i;
				}
			}
		}
		// Returns 0 both when the first clip matches and when no clip does.
		return 0;
	}

	public final void notifyTitleSelected() {
		EditorState state = host;
		if (null == state) return;
		state.onPause2();
	}

	@Override
	public SeekListener getPanelConfig() {
		return new SeekListener() {

			@Override
			public void onProgressChanged(float progress, boolean fromUser, boolean menuClick) {
				// Runs once, when the panel has fully opened
				if (progress == 1.0f && getHost(TitlePanel.this) != null && getClipContainer(TitlePanel.this) != null
						&& !getTimelineState(TitlePanel.this).hasTimeShifts) {
					getTimelineState(TitlePanel.this).hasTimeShifts = true;

					if (getTimelineState(TitlePanel.this) != null && getTimelineState(TitlePanel.this).hasTitle) {
						// Posted so the click happens after the clip container has laid out its
						// children.
						getClipContainer(TitlePanel.this).post(() -> clickFirstChild());
					}
					if (getTimelineState(TitlePanel.this) != null && (getTimelineState(TitlePanel.this).enableReverse || getTimelineState(TitlePanel.this).enableReverseRepeat)) {
						getClipContainer(TitlePanel.this).post(() -> clickTargetChild());
					}
				}
			}

			private void clickFirstChild() {
				View view = getClipContainer(TitlePanel.this).getChildAt(getTimelineState(TitlePanel.this).repeatCount);
				if (view != null) {
					view.performClick();
				}
			}

			private void clickTargetChild() {
				int index = getTimelineState(TitlePanel.this).enableReverse ? getTrackWidthStatic(TitlePanel.this) : getScrollOffsetStatic(TitlePanel.this);
				View view = getClipContainer(TitlePanel.this).getChildAt(index);
				if (view != null) {
					view.performClick();
				}
			}
		};
	}

	/** Font with the given name, or the default font. */
	public final FontCache.FontItem findFontByName(String name) {
		for (FontCache.FontItem font : FontCache.getFontList()) {
			if (font.name.equals(name)) {
				return font;
			}
		}

		// Falls back to the default font when no font name matches.
		return FontCache.createDefaultFont();
	}

	/** Removes the in or out transition of the unit's media clip. */
	public final void clearClipLink(TimelineUnit unit, boolean isNext) {
		MediaClip clip = getUnitInfo(unit);
		if (clip != null) {
			if (isNext) {
				// isNext true clears the in transition and false clears the out transition.
				clip.setInTransition(null);
			} else {
				clip.setOutTransition(null);
			}
		}
	}

	/** Removes the main track clip at index when it is a fixed-style title, unlinking its neighbour first. */
	public final void removeMainTrackClip(int index) {
		Project project = host.getVideoSize();
		TimelineUnit unit = project.getClip(0, index);
		int count = project.getClipCount(0);
		if (isStyleFixed(unit)) {
			// An empty track has nothing to remove.
			if (count == 0) {
				return;
			}
			if (count > 1) {
				// Removing the first clip clears the in transition of the clip after it. Any other
				// index clears the out transition of the clip before it.
				if (index == 0) {
					clearClipLink(project.getClip(0, index + 1), true);
				} else {
					clearClipLink(project.getClip(0, index - 1), false);
				}
			}
			project.removeClip(0, index);
			// Only a removal at the start leaves a leading gap, so the whole track moves left by
			// the removed duration.
			if (index == 0) {
				TimelineEditor.shiftTrack(project, -unit.getDurationUs(), 0);
			}
		}
	}

	@Override
	public void onRedo() {
		if (host != null && undoManager != null)
			undoManager.redo();
	}

	@Override
	public void onUndo() {
		if (host != null && undoManager != null)
			undoManager.undo();
	}

	@Override
	public Class<? extends EditorFragment.EditorController> getControllerClass() {
		return TitlePanel.EditorHost.class;
	}

	@Override
	public Project getTimeline() {
		return host.getVideoSize();
	}

	public final void finishDrag() {
		EditorFragment.EditorController state = host;
		if (state == null) return;
		state.refresh();
	}

	@Override
	public PlaybackCallback getPlaybackListener() {
		return timelineCallback;
	}

	public final Point getParentSize() {
		View parent = (View) resizerView.getParent();
		return new Point(parent.getWidth(), parent.getHeight());
	}

	public final long getTimelineEnd() {
		// -1 signals that no host is attached.
		if (host == null) return -1L;
		return host.getVideoSize().getContentDuration();
	}

	public final void updateClipBounds(TimelineClipView clipView, long beginUs, long endUs, boolean commit) {
		TimelineUnit unit = getUnitFromViewStatic(clipView);
		if (unit == null || host == null) return;
		unit.setBeginUs(beginUs);
		unit.setEndUs(endUs);
		long duration = unit.getDurationUs();
		moveClip(clipView, unit.getBeginUs());
		bindClipView(clipView, duration);
		// Without commit, only the unit and the view change, and the host is not refreshed.
		if (commit) {
			finishDrag();
		}
	}

	public final long getCurrentTimeValue() {
		EditorState state = host;
		// -1 signals that no host is attached.
		return state == null ? -1L : state.getPosition();
	}

	/** Converts a time to a horizontal pixel offset on the timeline. */
	public final double timeToProgress(long timeUs) {
		// Rounds up to a whole pixel, so a clip never starts left of its exact time.
		return Math.ceil(clipEditor.getInverseZoom() * timeUs);
	}

	public final void seekTo(long timeUs) {
		trackContainer.scrollToTime(timeUs);
		host.seekToSilently(timeUs, false);
	}

	public final TextStyleDialogFragment.PagerType createStyleArgs(TextStyle textArgs) {
		// A null style opens the drag font pager. A style without a renderer font path opens the
		// regular font pager, and any other style opens the color setting pager.
		return null == textArgs ? TextStyleDialogFragment.PagerType.DRAG_FONT_PAGER :
				(textArgs.getRendererFontPath() == null || textArgs.getRendererFontPath().isEmpty() ? TextStyleDialogFragment.PagerType.REGULAR_FONT_PAGER : TextStyleDialogFragment.PagerType.MULTIPLE_COLOR_SETTING_PAGER);
	}

	public final void scrollToIndex(int index) {
		// Clears the current selection first. If the index has no view, nothing ends up selected.
		selectAndFocus(null, false);
		RelativeLayout clipView = getClipViewAt(index);
		if (clipView == null) return;
		clipView.callOnClick();
	}

	public final EditorProject getClipAttr(View clipView) {
		return getClipAttrOfUnit(getUnitFromViewStatic(clipView));
	}

	public final TextStyle getTextUnit(View clipView) {
		return getTextUnitOf(getUnitFromViewStatic(clipView));
	}

	public final void selectAndFocus(TimelineClipView viewToSelect, boolean seekToPanel) {

		// The old view is deselected before the field is replaced. Before initialization, its
		// renderer and loop flags are reset too.
		if (selectedClipView != null) {
			selectedClipView.setSelected(false);
			if (!initialized)
				setClipSelected(selectedClipView, true);
		}

		selectedClipView = viewToSelect;

		if (!initialized) {
			// The new view gets the opposite flags to those the old view received.
			setClipSelected(viewToSelect, false);
		}

		clearSelectionUi();
		updateAnchorPosition();
		updateTrimView();
		updateResizer();

		if (selectedClipView != null) {
			notifyTitleSelected();
			selectedClipView.setSelected(true);
			trimView.syncRange();
		}
		refreshSelectionUi();
		if (seekToPanel) {
			openTitleEditor();
		}
	}

	/** Stores the resizer frame in the layer, relative to the preview size. */
	public final void applyResizeToLayer(EditorProject clip, ResizerView.ResizeInfo drag) {
		final float w = drag.width;
		final float h = drag.height;
		final float x = drag.left;
		final float y = drag.top;
		int rotation = Math.round(drag.rotation);
		Point size = getParentSize();
		final float parentWidth = size.x;
		final float parentHeight = size.y;
		// Position and size are stored as fractions of the preview size. For example, a left edge
		// at 250 px in a 1000 px preview gives 0.25.
		clip.updateBounds(x / parentWidth, y / parentHeight, w / parentWidth, h / parentHeight, rotation);
	}

	/** Stores the resizer frame in the title, relative to the preview size and corrected for its alignment. */
	public final void applyResizeToTitle(TextStyle clip, final ResizerView.ResizeInfo drag) {
		TextStyle.Coordinates c = clip.getCoordinates();
		final int alignH = c == null ? clip.getHorizontalAlign() : c.horizontalAlign;
		final int alignV = c == null ? clip.getVerticalAlign() : c.verticalAlign;
		final float w = drag.width;
		final float h = drag.height;
		// Removes the alignment offset and half the frame size so the stored position does not
		// depend on alignment.
		final float x = drag.left - TextOverlayPresenter.horizontalOffset(alignH, w) - w * 0.5f;
		final float y = drag.top - TextOverlayPresenter.verticalOffset(alignV, h) - h * 0.5f;
		int rotation = Math.round(drag.rotation);
		Point size = getParentSize();
		final float parentWidth = size.x;
		final float parentHeight = size.y;
		// All values are stored as fractions of the preview size. For example, a 200 px wide frame
		// in a 1000 px preview is stored as 0.2.
		clip.setCoordinates(x / parentWidth, y / parentHeight, w / parentWidth, h / parentHeight, alignH, alignV, rotation);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result leaves the library unchanged.
		if (resultCode == Activity.RESULT_CANCELED) return;

		if (requestCode == 40002) {
			OptionsListener<TitleLibraryAdapter> listener = clipStore;
			if (null != listener) {
				TitleLibraryAdapter adapter = listener.adapter;
				adapter.reload();
				int item = adapter.findNewItemPosition();
				// A negative position means no new item was found, so the list keeps its scroll
				// position.
				if (item >= 0) {
					clipStore.listView.scrollToPosition(item);
				}
			}
		}
	}

	public final TitleCommand.TitleDetailStyle buildStyleInfo(EditorProject uiState, int index) {
		TitleCommand.TitleDetailStyle style = new TitleCommand.TitleDetailStyle();
		EditorProject.TitleDetail params = (EditorProject.TitleDetail) uiState.getTitleDetails().get(index);
		style.typeface = params.typeface;
		style.fontPath = params.fontPath;
		style.faceColor = params.fontColor;
		style.effectIndex = index;
		return style;
	}

	public final void setClipSelected(View selectedView, boolean deselect) {
		TextStyle selected = getTextUnit(selectedView);
		if (null != selected) {
			fromTitleLayer = false;
			selected.getRenderer().setSelected(deselect);
		}
		EditorProject attr = getClipAttr(selectedView);
		if (null != attr) {
			fromTitleLayer = true;
			boolean enable = !deselect;
			attr.setLoopEnabled(enable);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (EditorHost) getController();
	}

	public final TitleCommand.TitleDetailStyle buildTextStyleInfo(TextStyle clip) {
		TitleCommand.TitleDetailStyle action = new TitleCommand.TitleDetailStyle();
		action.typeface = clip.getTypeface();
		action.fontName = clip.getFontName();
		action.fontPath = clip.getFontPath();
		action.alignment = clip.getTextAlignment();
		action.style = clip.getFontStyle();
		action.faceColor = clip.getFontColor();
		action.faceOpacity = clip.getFaceOpacity();
		action.enableFace = clip.isFaceEnabled();
		action.gradientColor = clip.getFontColor2();
		action.gradientOpacity = clip.getFaceOpacity();
		action.borderColor = clip.getBorderColor();
		action.borderOpacity = clip.getBorderOpacity();
		action.borderSize = clip.getBorderWidth();
		action.enableBorder = clip.isBorderEnabled();
		action.shadowColor = clip.getShadowColor();
		action.shadowOpacity = clip.getShadowOpacity();
		action.enableShadow = clip.isShadowEnabled();
		action.shadowDistance = clip.getFaceColor();
		action.shadowFilled = clip.isShadowFilled();
		action.titleEffectFaceColor = clip.getTitleEffectFaceColor();
		action.titleEffectLightColor = clip.getTitleEffectLightColor();
		action.titleEffectLightColor1 = clip.getLightColor1();
		action.titleEffectLightColor2 = clip.getLightColor2();
		return action;
	}

	public final void bindClickListeners(TimelineClipView clipView) {
		clipView.setOnClickListener(clipClickListener);
		clipView.setOnLongClickListener(clipLongClickListener);
	}

	@Override
	public boolean isEditingEnabled() {
		editorContainer.setVisibility(View.VISIBLE);
		resizerView.setVisibility(View.GONE);
		cursorView.setBackground(null);
		host.setTouchOverlay(null);
		host.setSeekTouchListener(null);
		host.setPaneTouchListener(null);
		// Releases the current segment, so it must not be used after this call without being set
		// again.
		currentSegment.release();
		return false;
	}

	/**
	 * Matches by begin and end times rather than by identity, so the first view with equal bounds
	 * wins.
	 */
	public final int getUnitIndex(TimelineUnit unit) {
		// A null unit yields -1.
		if (unit == null) return -1;
		for (int i = 0; i < clipContainer2.getChildCount(); i++) {
			TimelineClipView clipView = (TimelineClipView) clipContainer2.getChildAt(i);
			TimelineUnit referenced = getUnitFromViewStatic(clipView);
			if (referenced.getBeginUs() == unit.getBeginUs() &&
					referenced.getEndUs() == unit.getEndUs()) {
				return i;
			}
		}
		return -1;
	}

	/** Places the clip view's left edge at the given time. */
	public final void moveClip(TimelineClipView clipView, long beginUs) {
		clipView.setX((float) timeToProgress(beginUs));
	}

	/** Title clip view with exactly the given bounds, or null. */
	public final TimelineClipView findClipAt(long beginUs, long endUs) {
		for (int i = 0; i < clipContainer2.getChildCount(); i++) {
			TimelineClipView clip = (TimelineClipView) clipContainer2.getChildAt(i);
			TimelineUnit clipInfo = getUnitFromViewStatic(clip);
			if (clipInfo.getBeginUs() == beginUs &&
					clipInfo.getEndUs() == endUs) {
				return clip;
			}
		}

		return null;
	}

	public final void applyClipName(TimelineClipView clipView, int index, String text, long timeUs) {
		EditorProject layer = getClipAttr(clipView);
		if (null == layer) return;
		markPending();
		EditorProject.TitleDetail info = (EditorProject.TitleDetail) layer.getTitleDetails().get(index);
		// isResizing is set even though only the text changes.
		isResizing = true;
		info.text = text;
		// The title is marked dirty before the flush so that the flush picks up the new text.
		layer.markTitleDirty(index);
		layer.flushTitleChanges();
		finishDrag();
		setClipTitle(clipView, text);
	}

}
