package com.en.creative.video.editing.page.editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.panel.TitlePanel;
import com.en.creative.video.editing.page.mediapicker.MediaPickerActivity;
import com.en.creative.video.editing.page.produce.ProduceActivity;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.en.creative.video.editing.widget.MovieView;
import com.en.creative.video.editing.widget.ResizerView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import app.core.ScrollPosition;
import app.core.TimeFormat;
import app.editing.data.DataForAction;
import app.editing.data.DataForOptions;
import app.editing.data.DataForRoi;
import app.editing.data.DataForTrim;
import app.editing.panel.AudioPanelItem;
import app.editor.actioneffect.ActionEffectPanel;
import app.editor.actioneffect.AdjustmentPanel;
import app.editor.actioneffect.AudioMixerPanel;
import app.editor.actioneffect.AudioPanelFragment;
import app.editor.actioneffect.ColorAdjustFragment;
import app.editor.actioneffect.ColorFilterPanel;
import app.editor.actioneffect.ColorPickerPanel;
import app.editor.actioneffect.DurationPanel;
import app.editor.actioneffect.InstaFillPanel;
import app.editor.actioneffect.KenBurnsPanel;
import app.editor.actioneffect.MainPanel;
import app.editor.actioneffect.PanelCallback;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.PlaybackHost;
import app.editor.actioneffect.SharpnessPanel;
import app.editor.actioneffect.SkinSmoothPanel;
import app.editor.actioneffect.StabilizePanel;
import app.editor.actioneffect.TrimPanelFragment;
import app.editor.actioneffect.VideoEffectPanel;
import app.editor.actioneffect.VolumePanel;
import app.image.Size;
import app.movie.controller.AspectRatio;
import app.movie.controller.ClipTransitionManager;
import app.movie.controller.EditorFragment;
import app.movie.controller.HelpScreen;
import app.movie.controller.IndexListener;
import app.movie.controller.MovieController;
import app.movie.controller.PanelController;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekListener;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectResultCallback;
import app.project.ProjectSummary;
import app.timeline.ClipEffect;
import app.timeline.ClipTypes;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.RoiEffect;
import app.timeline.TimelineUnit;
import app.timeline.TimelineEditor;
import app.stabilizer.StabilizeController;
import app.ui.base.PurchaseActivity;
import app.undo.Command;
import app.undo.CommandKeeper;
import app.undo.TimelineCommand;
import app.zoom.ZoomTouchListener;
import ui.editor.playback.AutoHideText;
import ui.editor.playback.FadingLabel;
import ui.editor.playback.PlayerControls;
import ui.editor.playback.SwitcherControl;
import ui.editor.playback.TimelineView;

/**
 * The editor screen. It opens the project named by "intent.project_info", shows its preview in
 * a {@link MovieController} and hosts the editing panels: {@link MainPanel} first, and each tool
 * panel that MainPanel (or a "intent.tbb_to_*" shortcut) attaches on top of it. Every panel talks
 * to this activity through the host interface its getControllerClass names, so this class
 * implements all of them. Edits change the project in memory, each one leaves a command in the
 * open panel's history, and the project is written back when a panel applies and when the screen
 * pauses.
 */
public class EditorActivity extends PurchaseActivity implements
        MainPanel.MainPanelHost,
        TrimPanelFragment.TrimPanelHost,
        ActionEffectPanel.EditorHost,
        AdjustmentPanel.AdjustmentHost,
        AudioMixerPanel.MixerHost,
        AudioPanelFragment.AudioPanelHost,
        ColorAdjustFragment.ColorAdjustHost,
        ColorFilterPanel.PanelHost,
        ColorPickerPanel.ColorPanelHost,
        DurationPanel.DurationPanelHost,
        InstaFillPanel.EditorHost,
        KenBurnsPanel.KenBurnsHost,
        SharpnessPanel.SharpnessPanelHost,
        SkinSmoothPanel.SkinSmoothPanelHost,
        StabilizePanel.PanelController,
        VolumePanel.VolumeHost,
        TitlePanel.EditorHost,
        IndexListener,
        TimeFormat,
        com.en.creative.video.editing.page.mediapicker.AudioPickerFragment.PlaybackHost {

    public static final String EXTRA_PROJECT_INFO = "intent.project_info";
    public static final String EXTRA_DEEPLINK_FOLDER = "intent.deeplink_folder";

    /** The shortcuts the projects list offers, each opening one tool on start. */
    public static final String TBB_VIDEO_EFFECT = "intent.tbb_to_video_effect";
    public static final String TBB_TRANSITION = "intent.tbb_to_transition";
    public static final String TBB_STABILIZER = "intent.tbb_to_stabilizer";
    public static final String TBB_INSTAFILL = "intent.tbb_to_instafill";

    /** The media picker, opened by the stock shortcuts to add to the project. */
    private static final int REQUEST_ADD_MEDIA = 30005;

    /** The main track: the video and photo clips of the movie. */
    private static final int MAIN_TRACK = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Deque<EditorFragment> panels = new ArrayDeque<>();
    private final Map<String, ScrollPosition> models = new HashMap<>();

    private ProjectSummary projectInfo;
    private File deeplinkFolder;
    private Project project;
    private int selectedIndex;

    private MovieController movie;
    private FadingLabel timeLabel;
    private FadingLabel titleLabel;
    private AutoHideText textOverlay;
    private SwitcherControl controls;

    private AudioPanelItem audioPanelItem;
    private AudioPanelFragment.TrackSettings trackSettings;
    private InAppPurchaseDialog.PurchaseCallback purchaseCallback;
    private DataForTrim trimState;
    private DataForAction actionState;
    private long playbackStartUs = -1;
    private long playbackEndUs = -1;
    private boolean dirty;
    /** Where in its source the clip that seekTrack shows alone starts (µs); -1 for the movie. */
    private long soloInUs = -1;
    /** The clip that seekTrack last showed alone. */
    private MediaClip soloClip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        setupToolbar(R.string.panel_main_toolbar_title);

        projectInfo = getIntent().getParcelableExtra(EXTRA_PROJECT_INFO);
        if (projectInfo == null) {
            logError("Missing project in " + EXTRA_PROJECT_INFO);
            finish();
            return;
        }
        String folder = getIntent().getStringExtra(EXTRA_DEEPLINK_FOLDER);
        if (folder != null) {
            deeplinkFolder = new File(folder);
        }

        timeLabel = new FadingLabel((TextView) findViewById(R.id.editorTimeLabel));
        titleLabel = new FadingLabel((TextView) findViewById(R.id.editorTitleLabel));
        textOverlay = new AutoHideText((TextView) findViewById(R.id.editorTextOverlay));
        // The stabilize tool runs through the controller, which binds the converter service to
        // the editor and reports back to it.
        StabilizeController.getInstance().attach(this);

        ProjectManager.loadProject(projectInfo, deeplinkFolder, true,
                new ProjectResultCallback<Project, ProjectError>(handler) {
                    @Override
                    public void onResult(Project result) {
                        onProjectLoaded(result);
                    }

                    @Override
                    public void onFailure(ProjectError error) {
                        showErrorDialogAndFinish(getString(R.string.editor_project_open_failed, projectInfo.getFile()));
                    }
                });
    }

    /** Builds the preview for the loaded project and shows the first panel. */
    private void onProjectLoaded(Project loaded) {
        project = loaded;
        movie = new MovieController(this, project.getSize(), R.id.editorMovieRoot, R.id.editorMovieView);
        movie.setThumbnailView(findViewById(R.id.editorMovieThumbnail));
        controls = new SwitcherControl(movie.getPlaybackCallbacks());
        // The screen's play/pause switcher: play (child 0) runs the preview from the playhead,
        // pause (child 1) stops it. Its touches go through the controller's scrub listener, which
        // shows the time on the current-time label.
        movie.setCurrentTimeLabel((TextView) findViewById(R.id.editorTimeLabel));
        movie.setSecondarySlot(findViewById(R.id.editorPlayPauseSwitcherFill), 0, 1);
        movie.setMovie(project, 0, Project.ExportScope.ALL);
        // A frame drawn before the project was loaded has already made the preview's surface.
        TextureView texture = ((MovieView) findViewById(R.id.editorMovieView)).getTextureView();
        if (texture.isAvailable()) {
            movie.internalSurfaceListener.onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
        }
        if (savedPanelsEmpty()) {
            bindPanel(new MainPanel());
            openShortcut(getIntent());
        }
    }

    private boolean savedPanelsEmpty() {
        return getSupportFragmentManager().findFragmentById(R.id.editorPanelContainer) == null;
    }

    /** The "intent.tbb_to_*" shortcuts open their tool right after the main panel. */
    private void openShortcut(Intent intent) {
        if (intent.getBooleanExtra(TBB_STABILIZER, false)) {
            // As the main panel's stabilize tool: the panel opens on the selected clip once the
            // converter has measured its shake, after the main panel is shown.
            handler.post(() -> findViewById(R.id.mainPanelStabilizeButton).performClick());
        } else if (intent.getBooleanExtra(TBB_INSTAFILL, false)) {
            bindPanel(new InstaFillPanel());
        } else if (intent.getBooleanExtra(TBB_VIDEO_EFFECT, false)) {
            bindPanel(new VideoEffectPanel());
        } else if (intent.getBooleanExtra("intent.tbb_to_mgt", false)
                || intent.getBooleanExtra("intent.tbb_to_cool_title", false)) {
            // The title library holds both the motion-graphics and the cool titles.
            bindPanel(new TitlePanel());
        } else if (intent.getBooleanExtra("intent.tbb_to_shutterstock_audio", false)) {
            // The audio panel's music picker holds the stock music.
            bindPanel(new AudioPanelFragment());
        } else if (intent.getBooleanExtra(TBB_TRANSITION, false)) {
            // Opened once the main panel's menu (its Apply item) is built.
            pendingTransitionSlot = selectedIndex + 1;
        } else if (intent.getBooleanExtra("intent.tbb_to_getty_video", false)
                || intent.getBooleanExtra("intent.tbb_to_getty_image", false)
                || intent.getBooleanExtra("intent.tbb_to_shutterstock_video", false)
                || intent.getBooleanExtra("intent.tbb_to_shutterstock_image", false)) {
            // The stock videos and photos are in the picker's stock tabs: the picker opens on
            // this project, its clips on the storyboard, and answers with the project it wrote.
            startActivityForResult(new Intent(this, MediaPickerActivity.class)
                    .putExtra("mediapicker.From_Editor", true)
                    .putExtra("mediapicker.Show_Storyboard", true)
                    .putExtra(EXTRA_PROJECT_INFO, projectInfo), REQUEST_ADD_MEDIA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_MEDIA && resultCode == RESULT_OK) {
            // The picker wrote the project with the added media: the editor opens it again, its
            // panels on the clips as they are now, and answers its own caller in this one's place.
            startActivity(new Intent(this, EditorActivity.class)
                    .putExtra(EXTRA_PROJECT_INFO, (ProjectSummary) data.getParcelableExtra(EXTRA_PROJECT_INFO))
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();
        }
    }

    // ---- panels ------------------------------------------------------------------------------

    @Override
    public void bindPanel(EditorFragment panel) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.editorPanelContainer, panel);
        // The main panel stands for the editor itself: Back on it leaves the editor.
        if (!panels.isEmpty()) {
            transaction.addToBackStack(panel.getClass().getSimpleName());
        }
        transaction.commitAllowingStateLoss();
        panels.push(panel);
        setTitleRes(panel.getTitleRes());
        // A panel without a toolbar (the audio panel) still applies from the toolbar's menu, so
        // the toolbar stays and only its title goes: setTitleHidden(true) hides the title.
        setTitleHidden(!panel.shouldShowToolbar());
    }

    /** Leaves the top panel and shows the one under it again. */
    private void closeTopPanel() {
        if (panels.size() <= 1) {
            return;
        }
        panels.pop();
        // The movie comes back before the panel under it reads the playhead and picks its clip.
        refresh();
        getSupportFragmentManager().popBackStackImmediate();
        // A closed panel's own play button goes with it: the screen's switcher plays again.
        setControls(null);
        EditorFragment top = panels.peek();
        if (top != null) {
            setTitleRes(top.getTitleRes());
            setTitleHidden(!top.shouldShowToolbar());
            if (top instanceof PanelCallback) {
                ((PanelCallback) top).onAttachPanel();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (panels.size() > 1) {
            // The panel takes the back press first: it lets go of what it set on the screen and
            // answers false, or answers true to stay (the trim panel leaving its crop mode); the
            // trim panel closes itself.
            EditorFragment top = panels.peek();
            if (!top.isEditingEnabled() && panels.peek() == top) {
                closeTopPanel();
            }
        } else {
            saveProject();
            super.onBackPressed();
        }
    }

    @Override
    public void onPanelIndex(int layoutId) {
        // Each panel names the layout that goes under the preview while it is shown.
        ViewGroup sub = findViewById(R.id.editorSubPanel);
        sub.removeAllViews();
        sub.setVisibility(View.VISIBLE);
        if (layoutId != 0) {
            LayoutInflater.from(this).inflate(layoutId, sub, true);
        }
    }

    @Override
    public void attachLayout(EditorFragment panel) {
        // The main panel shows the whole movie again; the controller counts in the player's µs.
        playbackStartUs = -1;
        playbackEndUs = -1;
        movie.setProgressRange(0, project.getContentDuration());
    }

    @Override
    public void applyChanges() {
        // A panel that applies has changed the project, also where it edited it directly. The
        // panel's base class reports Apply before the panel writes its edit, so saving and
        // closing wait until that has run.
        dirty = true;
        EditorFragment applied = panels.peek();
        handler.post(() -> {
            saveProject();
            if (panels.peek() == applied) {
                closeTopPanel();
            }
        });
    }

    @Override
    public void showLoading() {
        // Nothing changed: the panel closes and the preview reloads the unchanged movie.
        closeTopPanel();
    }

    @Override
    public void hideAll() {
        findViewById(R.id.editorSubPanel).setVisibility(View.GONE);
    }

    @Override
    public void hideToolbar() {
        // The trim panel calls this as it enters and leaves crop mode, whose title, reset button
        // and Apply are on the toolbar: the toolbar stays, only its open menus close.
        ((Toolbar) findViewById(R.id.topToolbarId)).dismissPopupMenus();
    }

    @Override
    public void closePanel(String name) {
        EditorFragment top = panels.peek();
        if (top != null && top.getClass().getSimpleName().equals(name)) {
            closeTopPanel();
        }
    }

    @Override
    public boolean isPanelOpen(String name) {
        for (EditorFragment panel : panels) {
            if (panel.getClass().getSimpleName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getPanelView() {
        return findViewById(R.id.editorTitleIcon);
    }

    @Override
    public void onTabSelected(int position) {
        models.remove("tab");
    }

    @Override
    public void setOverlay(HelpScreen overlay) {
        if (overlay != null) {
            overlay.showIfNeeded(this);
        }
    }

    // ---- project -----------------------------------------------------------------------------

    @Override
    public Project getVideoSize() {
        return project;
    }

    @Override
    public Project getCanvasSize() {
        return project;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return project.getSize();
    }

    @Override
    public void setAspectRatio(int width, int height) {
        AspectRatio ratio = new AspectRatio(width, height);
        project.setSize(ratio);
        project.applyAspectRatio();
        movie.setDisplayConfig(ratio);
        markChanged();
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onIndexChanged(int index) {
        selectedIndex = Math.max(0, Math.min(index, project.getClipCount(MAIN_TRACK) - 1));
        // The main panel offers pan and zoom for a photo, the speed tools for a video, and its
        // edit menu (board colour and size) for a colour board.
        EditorFragment top = panels.peek();
        MediaClip clip = getCurrentTrack();
        if (top instanceof PanelCallback && clip != null) {
            if (ClipTypes.isImageLike(clip)) {
                ((PanelCallback) top).showEditMenu();
            } else if (clip.isPhoto()) {
                ((PanelCallback) top).showKenBurnsButton();
            } else {
                ((PanelCallback) top).showActionButtons();
            }
        }
    }

    @Override
    public TimelineUnit getSelectedUnit(boolean before) {
        if (project == null || project.getClipCount(MAIN_TRACK) == 0) {
            return null;
        }
        return project.getClip(MAIN_TRACK, selectedIndex);
    }

    @Override
    public TimelineUnit getClipEditor() {
        return getSelectedUnit(true);
    }

    @Override
    public MediaClip getCurrentTrack() {
        TimelineUnit unit = getSelectedUnit(true);
        return unit != null && unit.getClip() instanceof MediaClip ? (MediaClip) unit.getClip() : null;
    }

    @Override
    public MediaClip getCurrentTrackState() {
        MediaClip clip = getCurrentTrack();
        return clip != null ? clip.copy() : null;
    }

    /** Puts track in the place of the selected clip and saves. */
    @Override
    public void applyTrack(MediaClip track) {
        TimelineUnit unit = getSelectedUnit(true);
        if (unit != null && track != null) {
            unit.setClip(track);
            project.notifyClipUpdated(track);
            // A trimmed clip, or a photo given a new length, takes the length of what it plays.
            resizeSelected(track.getDurationUs());
        }
        markChanged();
        applyChanges();
    }

    /** Gives the selected clip a place of lengthUs from its start; the clips after it follow on. */
    private void resizeSelected(long lengthUs) {
        TimelineUnit unit = getSelectedUnit(true);
        unit.setEndUs(unit.getBeginUs() + lengthUs);
        TimelineEditor.shiftClips(project, unit.getEndUs(), MAIN_TRACK, selectedIndex + 1, project.getClipCount(MAIN_TRACK));
    }

    @Override
    public void applyUnit(MediaClip unit) {
        applyTrack(unit);
    }

    /**
     * Split: track, the part after the playhead, goes in as a clip of its own right after the
     * selected one, which then ends where it begins. The trim panel then applies the part before,
     * and applyTrack gives it the length it plays, the part after following on.
     */
    @Override
    public void saveClip(MediaClip track) {
        TimelineUnit unit = getSelectedUnit(true);
        if (unit == null || track == null) {
            return;
        }
        TimelineUnit after = new TimelineUnit();
        after.setClip(track);
        after.setEndUs(unit.getEndUs());
        after.setBeginUs(unit.getEndUs() - track.getDurationUs());
        unit.setEndUs(after.getBeginUs());
        project.addClip(MAIN_TRACK, selectedIndex + 1, after);
        markChanged();
    }

    @Override
    public void notifyEffectChanged(MediaClip clip) {
        seekTrack(clip, -1);
    }

    @Override
    public void notifySession(MediaClip clip) {
        seekTrack(clip, -1);
    }

    @Override
    public void duplicateClip() {
        TimelineUnit unit = getSelectedUnit(true);
        if (unit == null) {
            return;
        }
        TimelineUnit copy = unit.copy();
        project.addClip(MAIN_TRACK, selectedIndex + 1, copy);
        // The copy starts where the clip ends, and the clips after it move on by its length.
        TimelineEditor.shiftClips(project, unit.getEndUs(), MAIN_TRACK, selectedIndex + 1, project.getClipCount(MAIN_TRACK));
        // The toolbar's undo takes the copy away again, and redo puts it back.
        onSelectEffect(new TimelineCommand(project, MAIN_TRACK, copy));
    }

    @Override
    public long computeDuration(int clipIndex, boolean disableLinear, boolean isOverlay) {
        // A transition may take at most half of the shorter of the two clips it joins.
        int count = project.getClipCount(MAIN_TRACK);
        long before = clipIndex > 0 && clipIndex - 1 < count
                ? project.getClip(MAIN_TRACK, clipIndex - 1).getDurationUs() : Long.MAX_VALUE;
        long after = clipIndex < count
                ? project.getClip(MAIN_TRACK, clipIndex).getDurationUs() : Long.MAX_VALUE;
        long shorter = Math.min(before, after);
        return shorter == Long.MAX_VALUE ? 0 : shorter / 2;
    }

    @Override
    public void applyDuration(long durationMicros) {
        addDuration(durationMicros);
    }

    /** The duration panel reports the board's whole new length on each move of its bar. */
    @Override
    public void addDuration(long durationMicros) {
        TimelineUnit unit = getSelectedUnit(true);
        if (unit != null) {
            resizeSelected(durationMicros);
            markChanged();
        }
    }

    /**
     * The stabilize panel opens on its clip, which stabilizing has just changed: the preview shows
     * it, and the panel's Apply saves it (applying here would close the panel as it opens).
     */
    @Override
    public void attachClip(TimelineUnit clip) {
        if (clip != null && clip.getClip() instanceof MediaClip) {
            markChanged();
        }
    }

    @Override
    public void produce() {
        saveProject();
        Intent intent = new Intent(this, ProduceActivity.class);
        intent.putExtra(EXTRA_PROJECT_INFO, projectInfo);
        startActivity(intent);
    }

    /** Marks the project edited and shows the change in the preview. */
    private void markChanged() {
        dirty = true;
        refresh();
        // The main panel on top reads the movie's length again, as when it comes back on top.
        EditorFragment top = panels.peek();
        if (top instanceof PanelCallback) {
            ((PanelCallback) top).onAttachPanel();
        }
    }

    /** Writes the project back to its file when something changed. */
    private void saveProject() {
        if (project == null || !dirty) {
            return;
        }
        dirty = false;
        projectInfo.setModified(System.currentTimeMillis());
        projectInfo.setDuration(project.getContentDuration());
        ProjectManager.writeProject(projectInfo, project, deeplinkFolder,
                new ProjectResultCallback<Void, ProjectError>(handler) {
                    @Override
                    public void onResult(Void result) {
                    }

                    @Override
                    public void onFailure(ProjectError error) {
                        showToast(getString(R.string.editor_project_save_failed, error.name()));
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (movie != null) {
            movie.pausePlayback();
        }
        saveProject();
    }

    @Override
    public void onDestroy() {
        if (movie != null) {
            movie.releasePlayer();
            // The controller's timer thread ends with the editor; no progress tick starts after.
            movie.timer.cancel();
            movie.timer = null;
        }
        super.onDestroy();
    }

    // ---- undo --------------------------------------------------------------------------------

    @Override
    public void onEffectChanged(Command command, CommandKeeper commandKeeper) {
        CommandKeeper keeper = commandKeeper != null ? commandKeeper : history();
        if (keeper != null) {
            keeper.addCommand(command);
        }
        markChanged();
    }

    @Override
    public void onSelectEffect(Command command) {
        onEffectChanged(command, null);
    }

    /**
     * The open panel's own history: a tool panel's while one is open, else the main panel's. Its
     * steps use the panel's views, so they go with it.
     */
    private CommandKeeper history() {
        EditorFragment top = panels.peek();
        return top instanceof PanelCallbacks ? ((PanelCallbacks) top).getCommandKeeper()
                : top instanceof PanelCallback ? ((PanelCallback) top).getCommandKeeper() : null;
    }

    // ---- panel state handed back and forth -----------------------------------------------------

    @Override
    public DataForTrim loadEditState(MediaClip clip) {
        // Each opening starts from the clip as it stands, whichever clip was trimmed before.
        trimState = new DataForTrim();
        // The trim panel puts these back on the clip while its range is untouched.
        trimState.timeShifts = clip.getTimeShifts();
        // Undo and redo of a trim put both points back from these: in point, out point (a
        // photo's length).
        trimState.lengthUs = clip.getInTimeUs();
        trimState.offsetUs = clip.getOutTimeUs();
        // Apply writes the ROI back to the clip, so a pan and zoom or a crop stays.
        trimState.roiEffect = clip.getRoi() == null ? null : clip.getRoi().copy();
        return trimState;
    }

    @Override
    public void setEditStateFromTrim(DataForTrim editState) {
        trimState = editState;
    }

    @Override
    public void setCropState(DataForTrim editState) {
        trimState = editState;
    }

    @Override
    public void finishEdit() {
        trimState = null;
        closeTopPanel();
    }

    @Override
    public DataForAction getEditState() {
        if (actionState == null) {
            actionState = new DataForAction();
        }
        return actionState;
    }

    @Override
    public void setShowTipNextTime(boolean show) {
        models.remove("tip");
    }

    @Override
    public boolean isTimeShiftActive() {
        MediaClip clip = getCurrentTrack();
        return clip != null && clip.getTimeShifts().length > 0;
    }

    @Override
    public DataForRoi getDataForRoi() {
        // The pan-and-zoom panel opens on the photo's own start and end regions.
        DataForRoi data = new DataForRoi();
        data.roiEffect = getCurrentTrack().getRoi();
        return data;
    }

    @Override
    public RoiEffect toClipRoi(RoiEffect effect) {
        return effect;
    }

    @Override
    public int getRotation() {
        // The panel rotation: how far the screen is turned, in degrees.
        return getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    @Override
    public AudioPanelItem getPanelState() {
        return audioPanelItem;
    }

    @Override
    public void setPanelItem(AudioPanelItem item) {
        audioPanelItem = item;
    }

    @Override
    public int getPanelHeight() {
        // A shortcut opens the audio panel before the window's first layout, when the container
        // has no height yet: the panel then takes its own.
        int height = findViewById(R.id.editorPanelContainer).getHeight();
        return height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void setTrackSettings(AudioPanelFragment.TrackSettings settings) {
        trackSettings = settings;
        settings.applyOriginal(project);
        settings.applyBgm(project);
        settings.applySound(project);
        markChanged();
        applyChanges();
    }

    @Override
    public AudioPanelFragment.TrackSettings getInitialSettings() {
        return trackSettings;
    }

    @Override
    public AudioMixerPanel.MixerState loadState() {
        // The mixer opens on the project's levels: the video track's, and the first music and
        // sound clips' (the mixer gives each clip of a track the same level, twice its slider's).
        boolean music = project.getClipCount(2) > 0;
        boolean sound = project.getClipCount(4) > 0;
        float musicLevel = music ? project.getClip(2, 0).getVolume() : 1.0f;
        float soundLevel = sound ? project.getClip(4, 0).getVolume() : 1.0f;
        return new AudioMixerPanel.MixerState(project.isTrackMuted(0), project.getTrackVolume(0),
                project.isTrackMuted(2), musicLevel / 2, music, project.isTrackMuted(4), soundLevel / 2,
                sound, musicLevel, soundLevel);
    }

    @Override
    public void saveState(AudioMixerPanel.MixerState state) {
        state.applyVideoVolume(project);
        state.applyMusicVolume(project);
        state.applySoundVolume(project);
        markChanged();
        applyChanges();
    }

    @Override
    public VolumePanel.VolumeState loadVolumeState() {
        // The volume panel opens on the selected clip's sound.
        TimelineUnit unit = project.getClip(MAIN_TRACK, selectedIndex);
        return new VolumePanel.VolumeState(null, unit.isMuted(), unit.getVolume(),
                unit.getFadeInDurationUs() > 0, unit.getFadeOutDurationUs() > 0);
    }

    @Override
    public void saveState(VolumePanel.VolumeState state) {
        state.applyTo(project, selectedIndex);
        markChanged();
        applyChanges();
    }

    @Override
    public void updateTimeline(Project updated) {
        project = updated;
        markChanged();
    }

    @Override
    public void prepareEditing() {
        movie.pausePlayback();
    }

    @Override
    public void prepareSession() {
        movie.pausePlayback();
    }

    @Override
    public void prepareEdit() {
        movie.pausePlayback();
    }

    @Override
    public void beginEditing() {
        movie.pausePlayback();
    }

    @Override
    public void resetPreview() {
        refresh();
    }

    @Override
    public void setApplyEnabled(boolean enabled) {
        invalidateOptionsMenu();
    }

    @Override
    public void applyColor(int color) {
        markChanged();
        applyChanges();
    }

    @Override
    public void previewColor(int color) {
        refresh();
    }

    @Override
    public void onPanelAttached(EditorFragment.PickerHost hostedPanel) {
        // The panel that opened a picker receives what the picker reports (see
        // getPlaybackListener); null when the picker closes.
        pickerPanel = hostedPanel;
        if (hostedPanel != null) {
            hostedPanel.setCallback(purchaseCallback);
        }
    }

    /** The panel that opened the audio picker, the picked music's receiver. */
    private EditorFragment.PickerHost pickerPanel;

    @Override
    public EditorFragment.PickerHost getPlaybackListener() {
        return pickerPanel;
    }

    @Override
    public EditorFragment.PickerHost getBackHandler() {
        return pickerPanel;
    }

    // ---- preview and playback ----------------------------------------------------------------

    @Override
    public void refresh() {
        if (movie != null && project != null) {
            long at = movie.getPositionMillis();
            MediaClip clip = getCurrentTrack();
            if (soloInUs >= 0 && panels.size() > 1) {
                // A panel that shows one clip alone is still open: the preview keeps that clip,
                // at the same frame, with what the panel has changed (its in point too).
                seekTrack(soloClip, soloInUs + at - soloClip.getInTimeUs());
                return;
            }
            if (soloInUs >= 0 && clip != null) {
                // The preview held the selected clip alone, at a time in that clip: the movie
                // goes on from the same frame in the clip's place, or from the place's start.
                TimelineUnit unit = getSelectedUnit(true);
                long within = soloInUs + at - clip.getInTimeUs();
                at = unit.getBeginUs() + (within >= 0 && within < unit.getDurationUs() ? within : 0);
            }
            soloInUs = -1;
            movie.setMovie(project, at, Project.ExportScope.ALL);
        }
    }

    @Override
    public void refreshPreview() {
        refresh();
    }

    @Override
    public void resetEditor() {
        selectedIndex = 0;
        refresh();
    }

    @Override
    public void resetPlayer() {
        movie.recreatePlayer();
    }

    @Override
    public void setPlayback(MediaClip track) {
        seekTrack(track, -1);
    }

    /** Shows one clip alone in the preview, at time (µs), or at its start when time is negative. */
    @Override
    public void seekTrack(MediaClip timeline, long time) {
        if (timeline == null) {
            return;
        }
        Project single = project.copy();
        single.clearTrack(MAIN_TRACK);
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(timeline);
        unit.setBeginUs(0);
        unit.setEndUs(timeline.getDurationUs());
        single.addClip(MAIN_TRACK, 0, unit);
        soloInUs = timeline.getInTimeUs();
        soloClip = timeline;
        // The controller counts positions in the player's µs, as time is given.
        movie.setMovie(single, Math.max(0, time), Project.ExportScope.ALL);
    }

    /** Plays a title pack alone on its track over the movie, to preview it before it is added. */
    @Override
    public void moveClip(TimelineUnit unit, int trackIndex) {
        Project preview = project.copy();
        preview.clearTrack(trackIndex);
        preview.addClip(trackIndex, 0, unit);
        movie.setMovie(preview, unit.getBeginUs(), Project.ExportScope.ALL);
    }

    /** The title panel opens with no title or intro/outro chosen in advance. */
    @Override
    public DataForOptions getSelectedTrack() {
        return new DataForOptions();
    }

    @Override
    public ResizerView getResizer(int id) {
        return findViewById(id);
    }

    @Override
    public void setPlaybackRange(long startUs, long endUs) {
        playbackStartUs = startUs;
        playbackEndUs = endUs;
        // The controller's range is in the player's µs, as the trim panel gives it.
        movie.setProgressRange(startUs, endUs);
    }

    @Override
    public void previewAt(int segmentIndex) {
        // Clips and transitions alternate in the segment list, so clip i is segment 2 * i.
        int clipIndex = Math.min(segmentIndex / 2, project.getClipCount(MAIN_TRACK) - 1);
        if (clipIndex < 0) {
            return;
        }
        seekTo(project.getClip(MAIN_TRACK, clipIndex).getBeginUs(), true);
    }

    @Override
    public void setPreviewSize(Size previewSize) {
        // The size is the panel's own, and the panel stands under the preview: the preview takes
        // the room the panel leaves it, the movie root.
        View root = getContainer();
        movie.fitContainerToSize(new Size(root.getWidth(), root.getHeight()));
    }

    @Override
    public void setPlaybackListener(PlaybackCallback playbackListener) {
        movie.setMovieListener(playbackListener);
    }

    @Override
    public void setPanelController(PanelController panelController) {
        movie.setControlListener(panelController);
    }

    @Override
    public void setResizeListener(SeekListener resizeListener) {
        movie.setResizeListener(resizeListener);
    }

    @Override
    public void setPanelListener(PlaybackHost listener, boolean forward) {
        models.remove("transition");
        listener.stopPlayback();
    }

    @Override
    public void onProgress(long elapsedTimeMillis, long totalTimeMillis) {
        timeLabel.show(formatMinSec(elapsedTimeMillis * 1000) + " / " + formatMinSec(totalTimeMillis * 1000));
    }

    @Override
    public void onFinish() {
        timeLabel.hide();
    }

    @Override
    public void release() {
        movie.releasePlayer();
    }

    @Override
    public void pausePlayback() {
        movie.pausePlayback();
    }

    @Override
    public long getPosition() {
        // The playhead, in µs as the player counts (the controller's "millis" hold µs).
        return movie.getPositionMillis();
    }

    @Override
    public long getDuration() {
        // The movie's length; getTotalDuration holds the project's creation time.
        return project.getContentDuration();
    }

    @Override
    public long getBufferedPosition() {
        return getPosition();
    }

    @Override
    public void seekTo(long microseconds, boolean playAfter) {
        movie.getSeekController().seekTo(microseconds, playAfter);
    }

    @Override
    public void previewSeek(long microseconds) {
        movie.getSeekController().previewSeek(microseconds);
    }

    @Override
    public void seekToSilently(long microseconds, boolean playAfter) {
        movie.getSeekController().seekToSilently(microseconds, playAfter);
    }

    @Override
    public void beginScrub() {
        movie.getSeekController().beginScrub();
    }

    @Override
    public void setScrubbing(boolean scrubbing) {
        movie.getSeekController().setScrubbing(scrubbing);
    }

    @Override
    public void commitSeek(long microseconds) {
        movie.getSeekController().commitSeek(microseconds);
    }

    @Override
    public View getContainer() {
        return findViewById(R.id.editorMovieRoot);
    }

    @Override
    public View getViewSource() {
        // The area under the preview that holds the shown panel's sub panel (onPanelIndex).
        return findViewById(R.id.editorSubPanel);
    }

    @Override
    public void setControls(SwitcherControl control) {
        // A panel's own play/pause switcher takes the controller's main slot and hides the
        // screen's; null, as the panel closes, gives the slot back to the screen's switcher.
        movie.setMainSlot(control);
        controls = control != null ? control : new SwitcherControl(movie.getPlaybackCallbacks());
    }

    @Override
    public FadingLabel getTimeLabel() {
        return timeLabel;
    }

    @Override
    public FadingLabel getTitleLabel() {
        return titleLabel;
    }

    @Override
    public TimelineView getTimeline() {
        return movie.overlayManager;
    }

    @Override
    public AutoHideText getTextOverlay() {
        return textOverlay;
    }

    @Override
    public PlayerControls getPlayerControls() {
        return controls.playerControls;
    }

    @Override
    public ZoomTouchListener getZoomTouchListener() {
        return movie.overlayManager;
    }

    @Override
    public void setZoomCallback(ZoomTouchListener.ZoomCallback callback) {
        movie.setOverlayInfo(callback);
    }

    @Override
    public void setSeekTouchListener(View.OnTouchListener listener) {
        movie.setContainerTouchListener(listener);
    }

    @Override
    public void setPaneTouchListener(View.OnTouchListener listener) {
        movie.setMovieTouchListener(listener);
    }

    @Override
    public void setTouchSeekPane(View pane) {
        // The title panel hands null as it closes: its pane goes with it, and nothing is bound.
        if (pane != null) {
            movie.bindTouchListener(pane);
        }
    }

    @Override
    public void setModel(ScrollPosition model, String tag) {
        models.put(tag, model);
    }

    @Override
    public ScrollPosition getModel(String tag) {
        return models.get(tag);
    }

    // ---- purchases and messages --------------------------------------------------------------

    @Override
    public void showPurchaseDialog(InAppPurchaseDialog.PurchaseCallback callback) {
        purchaseCallback = callback;
        showPurchaseDialog(0, callback);
    }

    @Override
    public void setCallback(InAppPurchaseDialog.PurchaseCallback callback) {
        purchaseCallback = callback;
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ---- transitions -------------------------------------------------------------------------

    /** Edits the transitions between the clips of the main track (the manager's lead track). */
    private ClipTransitionManager transitions;
    private MainPanel transitionPanel;
    private int pendingTransitionSlot = -1;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The main panel's items join the menu only when its own menu is made, which can come in
        // a later pass; openTransition needs them.
        if (pendingTransitionSlot >= 0 && panels.size() == 1 && menu.findItem(R.id.editorMenuProduce) != null) {
            int slot = pendingTransitionSlot;
            pendingTransitionSlot = -1;
            handler.post(() -> openTransition(slot));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens the main panel's transition list on the slot before clip slot (0 the start, the clip
     * count the end), showing the transition there now. A pick lands in the project.
     */
    public void openTransition(int slot) {
        EditorFragment bottom = panels.peekLast();
        int count = project != null ? project.getClipCount(MAIN_TRACK) : 0;
        if (!(bottom instanceof MainPanel) || count == 0) {
            return;
        }
        if (transitions == null) {
            transitions = new ClipTransitionManager(new EditorTransitionHost());
        }
        if (transitionPanel != bottom) {
            // The panel builds its transition lists when a seek bar is bound; it may take none.
            transitionPanel = (MainPanel) bottom;
            transitionPanel.bindSeekBar(null, null, null);
        }
        slot = Math.max(0, Math.min(slot, count));
        MediaClip next = slot < count ? (MediaClip) project.getClip(MAIN_TRACK, slot).getClip() : null;
        ClipEffect current = next != null ? next.getInTransition()
                : ((MediaClip) project.getClip(MAIN_TRACK, count - 1).getClip()).getOutTransition();
        transitionPanel.startPlayback(computeDuration(slot, false, false), current,
                transitions.createItem(slot), false);
    }

    /** The project and preview that the transition manager edits. */
    private class EditorTransitionHost implements ClipTransitionManager.TransitionHost {

        @Override
        public Project getTimeline() {
            return project;
        }

        @Override
        public void setSelected(int pos) {
            onIndexChanged(pos);
        }

        @Override
        public void beginEdit() {
            movie.pausePlayback();
        }

        @Override
        public void endEdit() {
            markChanged();
        }

        @Override
        public void refreshPanel() {
            refresh();
        }

        @Override
        public void refreshView() {
            refresh();
        }

        @Override
        public String getTrackName() {
            return projectInfo.getFile();
        }

        @Override
        public void setTrimRange(boolean valid, long beginUs) {
            seekTo(beginUs, false);
        }

        @Override
        public void setFlags(boolean hasVolume, boolean valid, long beginUs, long durationUs, long endUs) {
            // The preview goes to the start of the edited transition.
            seekTo(beginUs, false);
        }
    }

    /** The toolbar's undo and redo step the open panel's history (see history()). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        findViewById(R.id.topToolBarUndo).setOnClickListener(v -> {
            EditorFragment top = panels.peek();
            if (history() == null || !history().canUndo()) {
                return;
            } else if (top instanceof PanelCallbacks) {
                ((PanelCallbacks) top).cancel();
            } else {
                ((PanelCallback) top).onUndo();
            }
            markChanged();
        });
        findViewById(R.id.topToolBarRedo).setOnClickListener(v -> {
            EditorFragment top = panels.peek();
            if (history() == null || !history().canRedo()) {
                return;
            } else if (top instanceof PanelCallbacks) {
                ((PanelCallbacks) top).apply();
            } else {
                ((PanelCallback) top).onRedo();
            }
            markChanged();
        });
    }
}
