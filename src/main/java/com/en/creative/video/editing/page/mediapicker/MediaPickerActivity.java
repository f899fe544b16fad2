/*
 * Runs the media picker screen. There are three source tabs: the device library, and two
 * downloadable stock lists backed by shutterAdapters and gettyAdapters. A video or image tag
 * splits each tab, and picked items go into storyboardItems, the ordered strip at the bottom. Each
 * change to that list goes through the storyboard adapter, whose registered observer refreshes the
 * tip and duration, rebuilds the selected-id sets, clears transitions next to the change and
 * redraws the libraries; UndoRedoButtons records the same edits for undo and redo. onCreate wires
 * the views in a fixed order and loads any project named by the intent before the storyboard and
 * history exist. Confirming writes the storyboard into a Project through buildTimeline and either
 * returns it to the caller or opens EditorActivity, while camera captures come back through
 * onActivityResult and join the storyboard on the next resume.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.preview.PlayerFragment;
import com.en.creative.video.editing.page.preview.PreviewFragment;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import app.recycler.RecyclerBinder;
import app.api.model.VideoClip;
import app.media.api.Media;
import app.audio.query.LocalMediaItem;
import app.audio.query.ShutterAdapter;
import app.cache2.MediaFiles;
import app.audio.recorder.permission.PermissionCallback;
import app.audio.recorder.permission.PermissionHelper;
import app.audio.recorder.permission.PermissionType;
import app.content.files.ContentFiles;
import app.content.files.ShutterVideoAdapter;
import app.audio.recorder.TargetHolder;
import app.dialog.AlertDialogs;
import app.media.picker.MediaPickerAdapter;
import app.media.picker.OnTabIndexListener;
import app.media.picker.MediaType;
import app.media.picker.UndoRedoButtons;
import app.music.MusicItem;
import app.picker.storyboard.PickerStoryboardAdapter;
import app.picker.storyboard.PickerStoryboardItem;
import app.picker.storyboard.StoryboardUtils;
import app.project.ProjectSummary;
import app.recycler.SelectableListAdapter;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;
import d.e.a.logging.Logger2;
import mediapicker.sort.SortOptionPopupWindow;
import d.e.a.logging.Logs;
import app.image.MathUtils;
import app.image.PopupHost;
import core.video.app.FileUris;
import app.dialog.WaitingDialog;
import app.music.MediaItemInfo;
import app.capability.MediaInfo;
import app.capability.MediaProbe;
import app.project.ProjectError;
import app.project.ProjectListenerRegistry;
import app.project.ProjectManager;
import app.promotion.rule.MediaPickerPromotionRule;
import app.timeline.Clip;
import app.timeline.ClipQuery;
import app.timeline.ClipTypes;
import app.timeline.MediaClip;
import app.timeline.TimelineEditor;
import app.ui.base.PurchaseActivity;
import app.movie.controller.AspectRatio;
import app.movie.controller.ChangeQueue;
import app.movie.controller.TransitionResolver;
import core.video.app.ui.edit.ClipOperations;
import core.video.app.ui.edit.tip.UndoRedoTip;
import core.video.app.state.ScrollState;
import app.media.picker.FolderAdapter;
import app.media.picker.IntSelectListener;
import app.media.picker.FolderUtils;
import app.media.picker.MediaFileUtils;
import app.core.PurchaseManager;
import app.capability.CapabilityDetector;
import app.capability.MediaInfoDatabase;
import app.music.ItemInfo;
import analytics.FlurryAgentUtils;
import core.video.app.ui.picker.MediaSelection;
import core.video.app.ui.picker.PreviewRequestListener;
import mediapicker.sort.SortPreferences;
import app.audio.recorder.Callback;
import app.res.drawable.StorageDirs;
import app.audio.recorder.StringUtils;
import app.audio.recorder.Toaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaPickerActivity extends PurchaseActivity implements PopupHost, PlayerFragment.PreviewClickListener,
        PreviewFragment.MediaHost, PreviewFragment.ScreenStateListener, ProjectListenerRegistry.Listener,
        UndoRedoButtons.UndoRedoHost {
    /**
     * Also the tag handed to UndoRedoButtons and used by App.log when a project fails to load.
     */
    public static final String TAG = MediaPickerActivity.class.getSimpleName();
    /**
     * Shared by every debounced listener through isFastClick, so an accepted tap in any list
     * blocks taps in all lists for 700 ms; being static, it is not reset when a new activity
     * instance starts.
     */
    public static volatile long lastClickTime = 0L;
    /**
     * Each method forwards to the matching Logs helper with this logger as the first argument;
     * createCaptureFile uses its formatTime to stamp capture file names.
     */
    public static Logger2 logger = new Logger2() {
        @Override
        public String formatTime(String format, long time) {
            return Logs.formatTime(this, format, time);
        }

        @Override
        public void logInfo(String message) {
            Logs.logInfo(this, message);
        }

        @Override
        public void logErrorFormatted(String format, Object... args) {
            Logs.logErrorFormatted(this, format, args);
        }

        @Override
        public void logError(String message) {
            Logs.logError(this, message);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public void logVerbose(String message) {
            Logs.logVerbose(this, message);
        }

        @Override
        public void logWarnThrowable(String message, Throwable exception) {
            Logs.logWarnThrowable(this, message, exception);
        }

        @Override
        public void logInfoFormatted(String format, Object... args) {
            Logs.logInfoFormatted(this, format, args);
        }

        @Override
        public String format2(String format, Object... args) {
            return Logs.format2(this, format, args);
        }

        @Override
        public void logVerboseFormatted(String format, Object... args) {
            Logs.logVerboseFormatted(this, format, args);
        }

        @Override
        public void logWarn(String message) {
            Logs.logWarn(this, message);
        }

        @Override
        public void logWarnFormatted(String format, Object... args) {
            Logs.logWarnFormatted(this, format, args);
        }

        @Override
        public void logErrorThrowable(String message, Throwable exception) {
            Logs.logErrorThrowable(this, message, exception);
        }

        @Override
        public String formatDate(String format, Date date) {
            return Logs.formatDate(this, format, date);
        }
    };
    /**
     * Which source tab is showing: 0 the device library, 1 the shutterAdapters list, 2 the
     * gettyAdapters list. Only selectTab writes it; search, refresh, tag and tab handlers read it.
     */
    public int selectedClipIndexTab;
    public View devicePickerView;
    public View shutterTabView;
    public View gettyTabView;
    /**
     * Binds the device grid's RecyclerView to whichever of the four deviceAdapters is current;
     * showFolder and showAllMedia swap the adapter here rather than reloading one shared list.
     */
    public RecyclerBinder<MediaPickerAdapter> deviceAdapterHolder;
    public View deviceLibraryView;
    public View deviceArrowView;
    public TextView deviceTabText;
    public SortOptionPopupWindow sortPopup;
    public RecyclerBinder<ShutterAdapter> shutterAdapterHolder;
    public View shutterLibraryGroup;
    public View shutterLoadingView;
    public View previewFrame;
    public View shutterHintView;
    public View previewBackground;
    public TextView shutterHintText;
    /**
     * Last item sent to showPreview; hasMedia reports whether one was ever set, and closing the
     * preview does not clear it.
     */
    public MediaItemInfo selectedItem;
    public RecyclerView shutterRecycler;
    public RecyclerBinder<ShutterVideoAdapter> gettyAdapterHolder;
    /**
     * Picker_Title_ID from the intent; a missing or non-positive value is stored as 0.
     */
    public int pickerTitleId;
    public ImageView undoView;
    public View gettyLibraryGroup;
    public ImageView redoView;
    public View gettyLoadingView;
    /**
     * Undo and redo history for storyboard edits. It stays null until the project load finishes in
     * onCreate, so every caller checks for null and edits made before then are not recorded.
     */
    public UndoRedoButtons storyboardListener;
    public View gettyHintView;
    public UndoRedoTip undoRedoTipHelper;
    public TextView gettyHintText;
    public RecyclerView gettyRecycler;
    public View storyboardArea;
    public PopupWindow folderPopup;
    public RecyclerBinder<PickerStoryboardAdapter> storyboardAdapterHolder;
    public RecyclerBinder<FolderAdapter> folderAdapterHolder;
    public RecyclerView storyboardRecycler;
    /**
     * Folder list position captured when the folder popup closes, and applied again once a new
     * FolderAdapter reports that its folders have loaded.
     */
    public ScrollState folderScrollState;
    public RelativeLayout storyboardToolbar;
    public View searchArea;
    public RelativeLayout storyboardOkButton;
    public EditText searchText;
    public TextView storyboardTipText;
    public View searchHintView;
    public TextView storyboardDurationText;
    public View searchClearView;
    public RelativeLayout mediaTagContainer;
    public MenuItem cameraMenuItem;
    /**
     * Folder picked in the popup; null stands for the All list, which showFolder and showAllMedia
     * both fall back to.
     */
    public MusicItem selectedFolder;
    /**
     * Set when the user confirms the storyboard, or on back when started from the editor. It makes
     * onBackPressed set result 30005 and stops onDestroy and onSaveInstanceState from calling
     * saveFlag(false).
     */
    public boolean finishRequested;
    /**
     * Keeps previews from stacking: showPreview and showWebPreview return early while it is true,
     * and only the hide path of togglePreview clears it.
     */
    public boolean launchingPreview;
    /**
     * Created again in onResume and nulled in onPause and onDestroy; while it is null, a user
     * without access cannot confirm the storyboard.
     */
    public MediaPickerPromotionRule adManager;
    public ProjectSummary projectInfo;
    public Project timeline;
    /**
     * Folder from the intent's deeplink extra, passed to ProjectManager.loadProject and read by
     * other classes through getDeeplinkFolder.
     */
    public File deeplinkFolder;
    /**
     * Item from the Navigate_to_media_item extra; onStoryboardReady appends it to the storyboard
     * (unless fromEditor is set) and scrolls the device grid to it.
     */
    public PickerStoryboardItem navigateItem;
    /**
     * Camera capture accepted in onActivityResult, waiting for refreshAfterResume to append it and
     * record it in the history; cleared once that is done.
     */
    public PickerStoryboardItem pendingItem;
    public WaitingDialog loadingDialog;
    /**
     * Plain file URI of the last camera target. It is saved across recreation under its own bundle
     * key, so onActivityResult can still find the captured file.
     */
    public Uri cameraOutputUri;
    /**
     * Tag chosen in mediaTagContainer: 1 shows images and any other value videos, on all three
     * source tabs. It also serves as the key into shutterAdapters and gettyAdapters.
     */
    public int tabIndex;
    @Deprecated
    public boolean fromEditor = false;
    /**
     * Set in onPause; the next refreshAfterResume reloads the device folder or redraws tab 1, then
     * clears it.
     */
    public boolean pendingRefresh = false;
    public final SortPreferences sorter = new SortPreferences();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final List<PickerStoryboardItem> storyboardItems = new ArrayList<>();
    /**
     * Lookup sets rebuilt from storyboardItems by updateSelectedIds after every insert or removal:
     * media ids, ids of the stock entries held as extras, and crop-info ids. The library bind
     * callbacks check them before walking the storyboard.
     */
    public Set<Long> selectedIds = new HashSet<>();
    public Set<String> selectedNames = new HashSet<>();
    public Set<String> selectedGettyIds = new HashSet<>();
    /**
     * Value from editor.pip_track_usage, passed to TransitionResolver.finishType when the timeline
     * is built and replaced by resolveType after a reload in onRestart.
     */
    public int pendingTrackUsage = 0;
    public AspectRatio aspectRatio = AspectRatio.SIXTEEN_NINE;
    public String projectName = ProjectManager.currentDateString();
    /**
     * Set from the From_Editor extra; on back it forces finishRequested, so the caller receives
     * result 30005.
     */
    public boolean fromEditorFlag = false;
    public final int DEVICE_MODE = 0;
    public final int SHUTTER_MODE = 1;
    public final int DEVICE_TAB = 0;
    public final int SHUTTER_TAB = 1;
    public final int GETTY_TAB = 2;
    /**
     * Device adapters are keyed by MediaType value, with four entries from initDeviceLibrary. The
     * two stock maps are keyed 0 and 1 by media type, which tabIndex indexes directly.
     */
    public final Map<Integer, MediaPickerAdapter> deviceAdapters = new HashMap<>();
    public final Map<Integer, ShutterAdapter> shutterAdapters = new HashMap<>();
    public final Map<Integer, ShutterVideoAdapter> gettyAdapters = new HashMap<>();
    /**
     * Storyboard position returned to the caller as intent.project_clip_index; every insert, move
     * or removal sets it to the edited position.
     */
    public int selectedClipIndex = 0;
    /**
     * Returned as intent.has_edit_project; set by any insert, move or removal that scrollListener
     * sees.
     */
    public boolean hasEditedProject = false;
    /**
     * Observer registered on the storyboard adapter, so each notifyItem call keeps the derived
     * state in step: tip, duration and layout, the selected-id sets, the clip index, the library
     * selection marks and the edit flag.
     */
    public final RecyclerView.AdapterDataObserver scrollListener = new RecyclerView.AdapterDataObserver() {
        private void scrollToInserted(int position) {
            storyboardRecycler.scrollToPosition(position);
        }

        private void scrollToRemoved(int position) {
            storyboardRecycler.scrollToPosition(position);
        }

        @Override
        public void onItemRangeInserted(int position, int count) {
            // The scroll is posted, so it runs after the current insert notification has been
            // handled rather than inside it.
            storyboardRecycler.post(() -> scrollToInserted(position));
            updateStoryboardInfo();
            updateSelectedIds();
            // Drops the out transition of the clip before the new one and the in transition of the
            // clip after it. Example: inserting N at 2 in [A,B,C] gives [A,B,N,C]; B loses its out
            // transition and C its in transition. Out-of-range indexes are skipped.
            clearTransitions(position - 1, position + 1);
            updateSelectedClipIndex(position);
            // The library grids redraw so that their selected marks follow the storyboard.
            deviceAdapterHolder.adapter.notifyDataSetChanged();
            shutterAdapterHolder.adapter.notifyDataSetChanged();
            gettyAdapterHolder.adapter.notifyDataSetChanged();
            hasEditedProject = true;
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count) {
            // Clears transitions around both the old and the new position. Example: a move from 1
            // to 3 clears out of 0 and in of 3, then out of 3 and in of 1, then out of 1 and in of
            // 4, each only if that index exists.
            clearTransitions(from - 1, to);
            clearTransitions(to, from);
            clearTransitions(from, to + 1);
            updateSelectedClipIndex(to);
            hasEditedProject = true;
        }

        @Override
        public void onItemRangeRemoved(int position, int count) {
            storyboardRecycler.post(() -> scrollToRemoved(position));
            updateStoryboardInfo();
            updateSelectedIds();
            // After a removal at p, the clip now before the gap loses its out transition, and the
            // clip that moved into p loses its in transition.
            clearTransitions(position - 1, position);
            updateSelectedClipIndex(position);
            deviceAdapterHolder.adapter.notifyDataSetChanged();
            shutterAdapterHolder.adapter.notifyDataSetChanged();
            gettyAdapterHolder.adapter.notifyDataSetChanged();
            hasEditedProject = true;
        }

        public final void updateSelectedClipIndex(int centerIndex) {
            // Keeps the index inside the list. Example: removing the last of three items at 2
            // leaves two, so clamp(2, 0, 1) gives 1.
            selectedClipIndex = MathUtils.clamp(centerIndex, 0, storyboardItems.size() - 1);
        }
    };
    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // 3 is EditorInfo.IME_ACTION_SEARCH, and any non-null key event (such as a hardware
            // Enter) also starts a search. On the device tab only the keyboard is hidden.
            if (actionId == 3 || keyEvent != null) {
                if (selectedClipIndexTab == 1) {
                    shutterAdapterHolder.recyclerView.scrollToPosition(0);
                    // The list scrolls to the top before the new query runs, so results start in
                    // view; empty text searches with an empty string.
                    shutterAdapterHolder.adapter.search("" + textView.getText());
                } else if (selectedClipIndexTab == 2) {
                    gettyAdapterHolder.recyclerView.scrollToPosition(0);
                    gettyAdapterHolder.adapter.startSearch("" + textView.getText());
                }
                MediaPickerActivity.this.hideKeyboard();
            }
            // The action is always consumed, so the keyboard's default handling never runs.
            return true;
        }
    };
    /**
     * Spinner and hint for tab 1. The three callbacks switch between spinner only, nothing shown,
     * and the hint when a search returns no rows.
     */
    public ShutterAdapter.LoadListener shutterLoadListener = new ShutterAdapter.LoadListener() {
        @Override
        public void onLoadCompleted() {
            shutterLoadingView.setVisibility(View.GONE);
            shutterHintText.setVisibility(View.GONE);
        }

        @Override
        public void onLoadStarted() {
            shutterLoadingView.setVisibility(View.VISIBLE);
            shutterHintText.setVisibility(View.GONE);
        }

        @Override
        public void onLoadResult(int count) {
            View loadingView = shutterLoadingView;
            int visibility = 8;
            loadingView.setVisibility(View.GONE);
            // A count of 0 or less shows the hint (0 is VISIBLE, 8 is GONE). Example: -1 shows the
            // server error text, 0 shows no match, 5 hides the hint.
            if (count <= 0) {
                visibility = 0;
            }
            shutterHintText.setVisibility(visibility);
            shutterHintView.setVisibility(visibility);
            // The text is set even when the hint stays hidden.
            int messageId = count == -1 ? R.string.server_error : R.string.search_no_match;
            shutterHintText.setText(messageId);
        }
    };
    public ShutterVideoAdapter.ShutterListener gettyLoadListener = new ShutterVideoAdapter.ShutterListener() {
        @Override
        public void onLoadAborted() {
            gettyLoadingView.setVisibility(View.GONE);
            gettyHintText.setVisibility(View.GONE);
        }

        @Override
        public void onLoadBegin() {
            gettyLoadingView.setVisibility(View.VISIBLE);
            gettyHintText.setVisibility(View.GONE);
        }

        @Override
        public void onCountChanged(int count) {
            View loadingView = gettyLoadingView;
            int visibility = 8;
            loadingView.setVisibility(View.GONE);
            // Same rule as the tab 1 listener: a count of -1 gives the server error text, and any
            // other count of 0 or less gives no match.
            if (count <= 0) {
                visibility = 0;
            }
            gettyHintText.setVisibility(visibility);
            gettyHintView.setVisibility(visibility);
            int messageId = count == -1 ? R.string.server_error : R.string.search_no_match;
            gettyHintText.setText(messageId);
        }
    };
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // 4 is INVISIBLE, so the clear button and the hint keep their space while they swap.
            // Text present shows the clear button; empty text shows the hint.
            searchClearView.setVisibility(editable.length() > 0 ? 0 : 4);
            searchHintView.setVisibility(editable.length() > 0 ? 4 : 0);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    };
    public PreviewRequestListener previewRequestListener = new PreviewRequestListener() {
        @Override
        public void onPreviewRequested(MediaItemInfo mediaItem) {
            showPreview(mediaItem);
        }
    };
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Touches on the preview frame go to the activity's own onTouchEvent, and its result
            // decides whether the frame consumes them.
            return MediaPickerActivity.super.onTouchEvent(motionEvent);
        }
    };
    public MediaSelection.AddListener addClipListener = new MediaSelection.AddListener() {
        @Override
        public void onAdd(MediaItemInfo mediaItem) {
            // Debounced against every other tap through the shared lastClickTime.
            if (isFastClick()) {
                return;
            }
            PickerStoryboardItem item = PickerStoryboardItem.ofMedia(mediaItem);
            // The favorite flag is what the library grids show as selected.
            mediaItem.setFavorite(Boolean.TRUE);
            storyboardItems.add(item);
            RecyclerView.Adapter adapter = storyboardAdapterHolder.adapter;
            if (adapter != null) {
                // Notifying the insert fires scrollListener, which updates the tip, duration,
                // selected sets and library marks; the history entry is added after that.
                adapter.notifyItemInserted(storyboardItems.size() - 1);
                storyboardRecycler.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
            // Null until the project load completes, so adds made before then cannot be undone.
            if (storyboardListener != null) {
                storyboardListener.addClip(item);
            }
        }
    };
    public boolean pendingProjectReload = false;
    public ClipOperations clipOperations = new ClipOperations(new ClipOperations.Host() {
    });
    public ChangeQueue changeQueue = new ChangeQueue(new ChangeQueue.ChangeListener() {
    });

    public MediaPickerActivity() {
        new Object() {
            public void onValueChanged(int value) {
            }

            public void onReset() {
            }
        };
    }

    /**
     * Builds a file in a capture subfolder of the public pictures folder, creating the folder if
     * missing. The name is AcD_ plus the time as yyyyMMdd_HHmmss plus the extension, so two
     * captures in the same second share a name.
     */
    public static File createCaptureFile(String extension) {
        File picDir = StorageDirs.getPicturesDir();
        File saveDir = new File(picDir, "100AcD_Capture");
        StorageDirs.ensureDir(saveDir);
        String filename = "AcD_" + logger.formatTime("yyyyMMdd_HHmmss", System.currentTimeMillis()) + extension;
        return new File(saveDir, filename);
    }

    /**
     * Text style attached to a timeline unit, or null when getEffectClip finds none; buildTimeline
     * checks it for intro, outro and credits.
     */
    public static TextStyle findEffect(TimelineUnit unit) {
        return TimelineEditor.getEffectClip(unit);
    }

    // Debounce: true when called again within 700 ms.
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Math.abs also blocks taps when the clock has moved back by less than 700 ms. Only
        // accepted taps update lastClickTime: taps at 0, 500 and 800 ms give accept, drop, accept,
        // because 800 - 0 is at least 700.
        if (Math.abs(now - lastClickTime) < 700L) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    private void refreshOnMainThread() {
        refreshAfterResume();
    }

    private void onPermissionChecked() {
        // The refresh goes through App.runOnUiThread, so it touches views on the UI thread
        // whichever thread runs the permission callback.
        App.runOnUiThread(() -> refreshOnMainThread());
    }

    private void onDeviceRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        // Pull-to-refresh on the device grid clears MediaInfoDatabase, reloads the current folder
        // (null meaning All), then stops the spinner.
        MediaInfoDatabase.INSTANCE.clear();
        showFolder(selectedFolder);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void onFolderPopupDismissed(View view) {
        // The scroll position is saved before the popup's list goes away, so the next opening can
        // return to it.
        saveFolderScroll();
        deviceArrowView.clearAnimation();
        deviceArrowView.animate().rotation(0.0F).setDuration(200L).start();
        view.setBackgroundResource(R.drawable.btn_media_picker_tab);
    }

    private void onFoldersLoadedOnUi() {
        restoreFolderScroll();
    }

    private void onFoldersLoaded(int count) {
        // The folder count is not used. Restoring the scroll waits until the folders have loaded,
        // so there are rows to scroll to.
        App.runOnUiThread(() -> onFoldersLoadedOnUi());
    }

    private void onDeviceTabClick(View popupView, View v) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        hideKeyboard();
        // Computed before selectTab changes selectedClipIndexTab: a first tap on the device tab
        // only switches to it, and a tap while already there opens the folder popup.
        int showPopup = selectedClipIndexTab == 0 ? 1 : 0;
        selectTab(0);
        updateStockInfo();
        // Switching back reloads the chosen folder; with no folder chosen, the grid keeps its
        // current adapter.
        if (showPopup == 0) {
            MusicItem folder = this.selectedFolder;
            if (folder != null) {
                showFolder(folder);
            }
            return;
        }
        // The popup opens 4dp below the tab, and the arrow turns 180 degrees over 200 ms;
        // onFolderPopupDismissed turns it back.
        this.folderPopup.showAsDropDown(popupView, 0, (int) getResources().getDimension(R.dimen.t4dp));
        popupView.setBackgroundResource(R.drawable.btn_media_picker_open_tab);
        deviceArrowView.clearAnimation();
        deviceArrowView.animate().rotation(180.0F).setDuration(200L).start();
        boolean isImage;
        // Tag 1 lists image folders; every other tag lists video folders.
        if (tabIndex == 1) {
            isImage = true;
        } else {
            isImage = false;
        }
        int allListType = getListType(isImage, false);
        int folderListType = getListType(isImage, true);
        // A new FolderAdapter is built on each opening and given the All entry as a pending item,
        // alongside the folders it loads.
        MusicItem allFolder = createAllFolder(allListType);
        FolderAdapter adapter = new FolderAdapter(getActivity());
        adapter.setFolderType(folderListType);
        adapter.setPendingItems(Arrays.asList(new MusicItem[]{allFolder}));
        // Two listeners are set: the count callback restores the scroll once folders arrive, and
        // the select callback opens a folder.
        adapter.setListener((IntSelectListener) count -> onFoldersLoaded(count));
        adapter.setListener(new SelectableListAdapter.SelectListener<MusicItem, FolderAdapter.FolderViewHolder>() {
            @Override
            public void onItemClick(MusicItem item, FolderAdapter.FolderViewHolder holder, int position) {
                onFolderClick(item, holder, position);
            }

            public void onFolderClick(MusicItem folder, FolderAdapter.FolderViewHolder holder, int position) {
                // Selecting stores the folder, marks its path in the list, loads it into the grid
                // and closes the popup, which saves the scroll and resets the arrow.
                selectedFolder = folder;
                adapter.setSelectedPath(folder.getPathField());
                showFolder(folder);
                folderPopup.dismiss();
            }
        });
        adapter.loadFolders();
        folderAdapterHolder.setAdapter(adapter);
        FolderAdapter currentAdapter = folderAdapterHolder.adapter;
        MusicItem folder = this.selectedFolder;
        // A null folder passes a null path, so no row is marked.
        currentAdapter.setSelectedPath(folder == null ? null : folder.getPathField());
    }

    private void onShutterTabClick(View v) {
        // A tap on the tab already showing is ignored.
        if (selectedClipIndexTab == 1) {
            return;
        }
        openShutterTab();
    }

    private void onGettyTabClick(View v) {
        if (selectedClipIndexTab == 2) {
            return;
        }
        openGettyTab();
    }

    private void onStockInfoClick(View v) {
        // Shows the stock content disclaimer in a message dialog.
        new AlertDialogs.MessageDialogBuilder(getActivity(),
                getString(R.string.disclaimer_of_shutterstock_video_and_photo_content))
                .setTitle(getString(R.string.disclaimer_of_shutterstock_title)).showOnUiThread();
    }

    private void onSearchClear(View v) {
        searchText.setText("");
        editorActionListener.onEditorAction(searchText, 3, null);
    }

    private void hideUndoRedoTip() {
        undoRedoTipHelper.hide();
    }

    public final void loadProject(ProjectSummary info, Runnable onLoaded) {
        // Built with a 300 ms delay and dismissed on both outcomes.
        WaitingDialog progressDialog = new WaitingDialog.Builder(this).setDelay(300L).build();
        ProjectManager.loadProject(info, deeplinkFolder, false,
                new Callback<Project, ProjectError>(getHandler()) {
            @Override
            public void handleSuccess(Project loaded) {
                // The loaded Project replaces timeline, and its main track is copied into
                // storyboardItems before onLoaded runs. The storyboard adapter that onLoaded
                // creates therefore starts with those clips.
                timeline = loaded;
                loadStoryboard(timeline);
                progressDialog.dismiss();
                onLoaded.run();
            }

            @Override
            public void onFailure(ProjectError error) {
                // On failure the activity finishes and onLoaded never runs, so the storyboard and
                // the history are never set up.
                progressDialog.dismiss();
                App.log(TAG, "Load fail, " + error.toString());
                MediaPickerActivity.this.finish();
            }
        });
    }

    public final boolean dismissPreviewIfShown() {
        // Checks for a PreviewFragment first, then a PlayerFragment; either counts only while
        // previewFrame is visible. The fragment found is removed by the animated hide, and
        // returning true tells onBackPressed the press was used.
        Fragment fragment = findPreviewFragment();
        int shown;
        if (fragment != null && previewFrame.getVisibility() == View.VISIBLE) {
            shown = 1;
        } else {
            shown = 0;
        }
        if (shown == 0) {
            fragment = findPlayerFragment();
            if (fragment != null && previewFrame.getVisibility() == View.VISIBLE) {
                shown = 1;
            } else {
                shown = 0;
            }
        }
        if (shown == 0) {
            return false;
        }
        togglePreview(false, true, fragment);
        return true;
    }

    @Override
    public void showMessage(String tip) {
        // Shows the tip and hides it 2 seconds later through mainHandler.
        undoRedoTipHelper.show(tip);
        mainHandler.postDelayed(() -> hideUndoRedoTip(), 2000L);
    }

    public final void showAllMedia(int mediaTab) {
        // Clears the chosen folder and shows the All list for images (tag 1) or videos (any other
        // tag); the grid stays as it was if no adapter exists for that type.
        selectedFolder = null;
        int listType = getListType(mediaTab == 1, false);
        MediaPickerAdapter adapter = deviceAdapters.get(listType);
        if (adapter != null) {
            adapter.startLoadTask();
            deviceAdapterHolder.setAdapter(adapter);
            deviceTabText.setText(R.string.picker_all);
        }
    }

    public final void openGettyTab() {
        setNoMediaHintVisible(false);
        FolderUtils.readTabLog.tag.setValue(true);
        selectTab(2);
        updateStockInfo();
        // The adapter is chosen by tabIndex (0 video, 1 image, as set by setMediaType in
        // initGettyLibrary). The search reruns with the box's current text, so switching tags
        // keeps the query.
        ShutterVideoAdapter adapter = gettyAdapters.get(tabIndex);
        gettyAdapterHolder.setAdapter(adapter);
        gettyAdapterHolder.recyclerView.scrollToPosition(0);
        adapter.startSearch("" + searchText.getText());
    }

    public final void openShutterTab() {
        setNoMediaHintVisible(false);
        MediaFileUtils.sharedState.readTabKey.setValue(true);
        selectTab(1);
        updateStockInfo();
        // Same steps for tab 1: adapter keyed by tabIndex, list scrolled to the top, and the
        // current text searched again.
        ShutterAdapter adapter = shutterAdapters.get(tabIndex);
        shutterAdapterHolder.setAdapter(adapter);
        shutterAdapterHolder.recyclerView.scrollToPosition(0);
        adapter.search("" + searchText.getText());
    }

    public final void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        int titleId = intent.getIntExtra("mediapicker.Picker_Title_ID", -1);
        // A missing extra reads as -1; anything that is not positive becomes 0.
        pickerTitleId = titleId <= 0 ? 0 : titleId;
        // A media item passed in becomes navigateItem, which is used after the storyboard is
        // built.
        MediaItemInfo navigateMedia = (MediaItemInfo) intent.getParcelableExtra("mediapicker.Navigate_to_media_item");
        if (navigateMedia != null) {
            navigateItem = PickerStoryboardItem.ofMedia(navigateMedia);
        }
        aspectRatio = AspectRatio.parse(intent.getStringExtra("mediapicker.Project_aspect_ratio"));
        String nameExtra = intent.getStringExtra("mediapicker.Project_name");
        if (nameExtra != null) {
            // Without the extra, the name stays the current date string.
            projectName = nameExtra;
        }
        fromEditorFlag = intent.getBooleanExtra("mediapicker.From_Editor", fromEditorFlag);
        // Show_Storyboard is read with false as its default and then negated, so an intent without
        // that extra sets fromEditor to true.
        fromEditor = !intent.getBooleanExtra("mediapicker.Show_Storyboard", fromEditor);
    }

    /**
     * Loads a folder into the device grid, using the adapter for the current tag. Null, or a path
     * equal to the All folder's path, reloads the All list. A path that
     * MediaFileUtils.isInMediaFolder accepts is listed from disk together with the app's stock
     * download folder. Any other path is loaded by the folder adapter, filtered on that folder.
     */
    public final void showFolder(MusicItem folder) {
        int currentTab = tabIndex;
        int mediaType = 0;
        boolean isImage;
        if (currentTab == 1) {
            isImage = true;
        } else {
            isImage = false;
        }
        int allListType = getListType(isImage, false);
        int folderListType = getListType(isImage, true);
        MusicItem allFolder = createAllFolder(allListType);
        String folderPath;
        if (folder == null) {
            folderPath = null;
        } else {
            folderPath = folder.getPathField();
        }
        if (folderPath != null && !folderPath.equals(allFolder.getPathField())) {
            if (isCustomFolder(folderPath)) {
                MediaPickerAdapter targetAdapter = deviceAdapters.get(folderListType);
                if (targetAdapter == null) {
                    return;
                }
                MediaProbe.MediaType probeType = MediaProbe.MediaType.VIDEO;
                if (isImage) {
                    probeType = MediaProbe.MediaType.IMAGE;
                    mediaType = 1;
                }
                // Files are listed on the calling thread. If either listing returns null the
                // method returns and the grid keeps its previous contents.
                File[] files = MediaFileUtils.listMediaFiles(folderPath, probeType);
                if (files == null) {
                    return;
                }
                // mediaType is 1 for images and 0 for videos here, matching the probe type.
                List<MediaItemInfo> mediaItems = StoryboardUtils.listItems(files, mediaType);
                File[] appFiles = MediaFileUtils.listMediaFiles(StorageDirs.getShutterstockPath(mediaType), probeType);
                if (appFiles == null) {
                    return;
                }
                mediaItems.addAll(StoryboardUtils.listItems(appFiles, mediaType));
                // Items are replaced directly and the adapter notified, without running its load
                // task.
                targetAdapter.items.clear();
                targetAdapter.items.addAll(mediaItems);
                targetAdapter.notifyDataSetChanged();
                deviceAdapterHolder.setAdapter(targetAdapter);
                deviceTabText.setText(folder.getNameField());
            } else {
                MediaPickerAdapter targetAdapter = deviceAdapters.get(folderListType);
                if (targetAdapter == null) {
                    return;
                }
                targetAdapter.items.clear();
                targetAdapter.setFolderName(folderPath);
                targetAdapter.startLoadTask();
                deviceAdapterHolder.setAdapter(targetAdapter);
                // The tab label is the last path segment. Example: /storage/emulated/0/DCIM/Camera
                // shows Camera.
                deviceTabText.setText(folderPath.substring(folderPath.lastIndexOf("/") + 1));
            }
        } else {
            MediaPickerAdapter targetAdapter = deviceAdapters.get(allListType);
            if (targetAdapter == null) {
                return;
            }
            targetAdapter.items.clear();
            targetAdapter.startLoadTask();
            deviceAdapterHolder.setAdapter(targetAdapter);
            deviceTabText.setText(R.string.picker_all);
        }
    }

    /**
     * Writes the storyboard into the main track (track 0) of timeline, creating a Project with the
     * aspect ratio and name if none exists. Some clips are kept: a default image at either end,
     * the first clip when the first effect is an intro, and the clips matched to outro and credits
     * effects on track 1. Every other main clip is removed, and storyboardItems are inserted in
     * order.
     */
    public final Project buildTimeline() {
        if (this.timeline == null) {
            (this.timeline = new Project()).setSize(aspectRatio);
            this.timeline.setName(projectName);
        }
        ClipQuery reader = new ClipQuery(this.timeline);
        int clipCount = this.timeline.getClipCount(0);
        // A clip that is not a media clip leaves its variable null; a locked flag counts only when
        // the clip at that end is a media clip.
        MediaClip firstClip = reader.getClipAt(0, 0) instanceof MediaClip ? (MediaClip) reader.getClipAt(0, 0) : null;
        // 1 keeps clip 0 out of the removal loop.
        int firstIndex = ClipTypes.isImageLike(reader.getClipAt(0, 0)) && firstClip != null && firstClip.isDefaultImage() ? 1 : 0;
        MediaClip lastClip = reader.getClipAt(0, -1) instanceof MediaClip ? (MediaClip) reader.getClipAt(0, -1) : null;
        int lastLocked;
        // When the last clip is a default image it stays, and new clips are inserted in front of
        // it.
        if (ClipTypes.isImageLike(reader.getClipAt(0, -1)) && lastClip != null && lastClip.isDefaultImage()) {
            lastLocked = 1;
        } else {
            lastLocked = 0;
        }
        TransitionResolver.finishType(pendingTrackUsage, this.timeline);
        int effectCount = this.timeline.getClipCount(1);
        TimelineUnit savedClip = null;
        TimelineUnit creditsClip;
        TimelineUnit closingClip;
        // Effects are on track 1; only the first effect, the last one and the one before the last
        // are examined.
        if (effectCount > 0) {
            TextStyle firstEffect = findEffect(this.timeline.getClip(1, 0));
            // An intro on the first effect saves main clip 0, to be put back at the front.
            TimelineUnit openingClip = firstEffect != null && firstEffect.isIntro() ? this.timeline.getClip(0, 0) : null;
            TextStyle lastEffect = findEffect(this.timeline.getClip(1, effectCount - 1));
            if (lastEffect != null) {
                // An outro on the last effect saves the last main clip to append again; a credits
                // effect saves it as creditsClip instead.
                if (lastEffect.isOutro()) {
                    savedClip = this.timeline.getClip(0, clipCount - 1);
                    creditsClip = null;
                } else if (lastEffect.isCredits()) {
                    creditsClip = this.timeline.getClip(0, clipCount - 1);
                } else {
                    creditsClip = null;
                }
            } else {
                creditsClip = null;
            }
            // If the last effect is not an outro, the effect before it is checked. Example:
            // effects [..., outro, credits] with main clips [..., Y, Z] give closingClip Y and
            // creditsClip Z, which are appended in that order.
            if (savedClip == null && effectCount > 1 && clipCount > 1) {
                Project current = this.timeline;
                effectCount -= 2;
                TextStyle previousEffect = findEffect(current.getClip(1, effectCount));
                if (previousEffect != null && previousEffect.isOutro()) {
                    savedClip = this.timeline.getClip(0, clipCount - 2);
                }
            }
            // From here on, savedClip holds the opening clip and closingClip the outro clip.
            closingClip = savedClip;
            savedClip = openingClip;
        } else {
            closingClip = null;
            creditsClip = null;
        }
        // Start of the removal: the last index, or one before it when the last clip is kept.
        // Example: main [A,B,C,D] with D a default image gives clipCount 2, so C, B and A are
        // removed (A only when firstIndex is 0).
        if (lastLocked != 0) {
            clipCount -= 2;
        } else {
            clipCount--;
        }
        // Removing from the back keeps the lower indexes valid during the loop.
        for (; clipCount >= firstIndex; clipCount--) {
            this.timeline.removeClip(0, clipCount);
        }
        if (savedClip != null) {
            this.timeline.addClip(0, 0, savedClip);
        }
        for (PickerStoryboardItem item : storyboardItems) {
            // Each item goes in front of the kept last clip, if there is one. Example: with only L
            // left and items X and Y, X goes to 1 - 1 = 0 and Y to 2 - 1 = 1, giving [X, Y, L].
            int insertIndex = this.timeline.getClipCount(0) - lastLocked;
            this.timeline.addClip(0, insertIndex, item.timelineUnit);
        }
        // The outro clip and then the credits clip are appended after everything else.
        if (closingClip != null) {
            Project current = this.timeline;
            current.addClip(0, current.getClipCount(0), closingClip);
        }
        if (creditsClip != null) {
            Project current = this.timeline;
            current.addClip(0, current.getClipCount(0), creditsClip);
        }
        // The two fix-up passes run after all inserts, and finishType then runs again on the final
        // track.
        TimelineEditor.fixColorClips(this.timeline);
        TimelineEditor.fixClipTimings(this.timeline);
        TransitionResolver.finishType(pendingTrackUsage, this.timeline);
        return this.timeline;
    }

    /**
     * Called from the storage-permission path in onResume and after a camera scan. A pending
     * refresh reloads the device folder on tab 0 or redraws tab 1, leaving tab 2 as it is. Then
     * any pending camera item is appended, recorded in the history and cleared.
     */
    public final void refreshAfterResume() {
        if (pendingRefresh) {
            pendingRefresh = false;
            int tab = selectedClipIndexTab;
            if (tab == 0) {
                showFolder(selectedFolder);
            } else if (tab == 1) {
                shutterAdapterHolder.adapter.notifyDataSetChanged();
            }
        }
        PickerStoryboardItem item = pendingItem;
        if (item != null) {
            storyboardItems.add(item);
            RecyclerView.Adapter adapter = storyboardAdapterHolder.adapter;
            if (adapter != null) {
                adapter.notifyItemInserted(storyboardItems.size() - 1);
                storyboardRecycler.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
            UndoRedoButtons manager = storyboardListener;
            if (manager != null) {
                manager.addClip(pendingItem);
            }
            pendingItem = null;
        }
    }

    /**
     * Shows or hides the preview frame and its background. When animated, show fades in over 1000
     * ms and hide fades out over 500 ms, with the work done in the listener. Otherwise the start
     * and end callbacks run back to back with a null animation.
     */
    public final void togglePreview(boolean show, boolean animate, Fragment previewFragment) {
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The app bar is hidden while the preview shows and comes back when it goes; it is
                // set at both start and end.
                setAppBarVisible(!show);
                if (!show) {
                    // Only the fragment passed in is removed; a null leaves the frame's current
                    // fragment in place.
                    if (previewFragment != null) {
                        FragmentTransaction transaction = MediaPickerActivity.this.getSupportFragmentManager().beginTransaction();
                        transaction.remove(previewFragment);
                        transaction.commit();
                    }
                    previewFrame.setVisibility(View.GONE);
                    previewBackground.setVisibility(View.GONE);
                    // Clearing the guard here is what lets the next preview open.
                    launchingPreview = false;
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                setAppBarVisible(!show);
                if (show) {
                    MediaPickerActivity.this.hideKeyboard();
                    previewFrame.setVisibility(View.VISIBLE);
                    previewBackground.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        if (animate) {
            if (show) {
                AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
                animation.setDuration(1000L);
                animation.setAnimationListener(animationListener);
                previewFrame.startAnimation(animation);
            } else {
                AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setDuration(500L);
                animation.setAnimationListener(animationListener);
                previewFrame.startAnimation(animation);
            }
        } else {
            animationListener.onAnimationStart(null);
            animationListener.onAnimationEnd(null);
        }
    }

    /**
     * Detaches the view from its parent, which must be a ViewGroup for the cast; a view with no
     * parent is left alone.
     */
    public final void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent == null) {
            return;
        }
        ((ViewGroup) parent).removeView(view);
    }

    @Override
    public RecyclerView getTimelineView() {
        return storyboardRecycler;
    }

    public final void clearTagSelection() {
        // Deselects every tag view; the click handler then selects the tapped one.
        for (int i = 0; i < mediaTagContainer.getChildCount(); i++) {
            mediaTagContainer.getChildAt(i).setSelected(false);
        }
    }

    /**
     * isNext true clears the in transition (this clip follows the changed position), and false
     * clears the out transition. The item's clip must be a MediaClip, or the cast throws
     * ClassCastException.
     */
    public final void clearTransition(PickerStoryboardItem item, boolean isNext) {
        MediaClip clip = (MediaClip) item.timelineUnit.getClip();
        if (isNext) {
            clip.setInTransition(null);
        } else {
            clip.setOutTransition(null);
        }
    }

    /**
     * Runs the callback at once if projectInfo exists; otherwise it creates a new project, stores
     * its summary, then runs the callback. On failure projectInfo stays null and the error is
     * passed on.
     */
    public final void ensureProjectInfo(Callback<Void, ProjectError> callback) {
        if (projectInfo != null) {
            callback.finish();
        } else {
            ProjectManager.createNewProject(new Callback<ProjectSummary, ProjectError>(getHandler()) {
                @Override
                public void handleSuccess(ProjectSummary info) {
                    projectInfo = info;
                    callback.finish();
                }

                @Override
                public void onFailure(ProjectError error) {
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Either index may be out of range, such as -1 before the first clip, and is then skipped.
     * Example: removing index 0 calls (-1, 0), so only the new first clip loses its in transition.
     */
    public final void clearTransitions(int from, int to) {
        if (from >= 0 && from < storyboardItems.size()) {
            clearTransition(storyboardItems.get(from), false);
        }
        if (to >= 0 && to < storyboardItems.size()) {
            clearTransition(storyboardItems.get(to), true);
        }
    }

    /**
     * finishRequested is set first, so onDestroy leaves saveFlag alone. Once the project is
     * written, a caller that started this picker for a result (other than LauncherActivity) gets
     * RESULT_OK with the project info, clip index and edit flag, and the picker closes; otherwise
     * EditorActivity opens with the project info.
     */
    public void onStoryboardConfirm() {
        finishRequested = true;
        hidePreview();
        prepareProject(new Runnable() {
            @Override
            public void run() {
                // getCallingActivity is null when the picker was started with plain startActivity,
                // which leads to the editor branch.
                if (MediaPickerActivity.this.getCallingActivity() != null
                        && !MediaPickerActivity.this.getCallingActivity().getClassName()
                        .equals(LauncherActivity.class.getName())) {
                    Intent intent = new Intent();
                    intent.putExtra("intent.project_info", projectInfo);
                    intent.putExtra("intent.project_clip_index", selectedClipIndex);
                    intent.putExtra("intent.has_edit_project", hasEditedProject);
                    MediaPickerActivity.this.setResult(RESULT_OK, intent);
                    MediaPickerActivity.this.finish();
                } else {
                    Intent intent = new Intent(MediaPickerActivity.this.getApplicationContext(), EditorActivity.class);
                    intent.putExtra("intent.project_info", projectInfo);
                    MediaPickerActivity.this.startActivity(intent);
                    if (storyboardListener != null) {
                        storyboardListener.undo();
                    }
                }
            }
        });
    }

    /**
     * Captures the folder list's position into folderScrollState.
     */
    public final void saveFolderScroll() {
        RecyclerView recyclerView = folderAdapterHolder.recyclerView;
        folderScrollState = ScrollState.Companion.capture(recyclerView);
    }

    /**
     * Stores the sort under the preference that matches the list type. VIMAG_FOLDER uses the video
     * option and VIDEO_FOLDER the pure-video option; other types are only logged.
     */
    public final void saveSort(int type, String sort) {
        if (type == MediaType.VIDEO_ALL.value) {
            sorter.setAllVideoSortOption(sort);
        } else if (type == MediaType.IMAGE_ALL.value) {
            sorter.setAllPhotoSortOption(sort);
        } else if (type == MediaType.VIMAG_FOLDER.value) {
            sorter.setVideoSortOption(sort);
        } else if (type == MediaType.VIDEO_FOLDER.value) {
            sorter.setVideoPureSortOption(sort);
        } else if (type == MediaType.IMAGE_FOLDER.value) {
            sorter.setPhotoSortOption(sort);
        } else if (type == MediaType.AUDIO_FOLDER.value) {
            sorter.setAudioSortOption(sort);
        } else {
            Log.e(TAG, "Undefined sort option type = " + type);
        }
    }

    /**
     * Always keeps the plain file URI in cameraOutputUri, which onActivityResult later turns back
     * into a path. Above API 23 (M), the camera receives FileUris.fromFile's URI instead.
     */
    public final Uri getCaptureUri(File saveFile) {
        Uri saveUri = cameraOutputUri = Uri.fromFile(saveFile);
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? FileUris.fromFile(saveFile) : saveUri;
    }

    public final void loadBanner() {
        if (!PurchaseManager.hasAccess()) {
            App.getStringRes(R.string.KEY_AD_MOB_UNIT_ID_MEDIA_PICKER_BANNER);
        }
    }

    @Override
    public void onProjectStateChanged(ProjectSummary info, Boolean isReady) {
        // Acts only while the activity is not interactive and not finishing, and only for the
        // project this picker holds (same file). The flag makes onRestart reload it; isReady is
        // not read.
        if (!isInteractive() && !isFinishingOrDestroyed()) {
            ProjectSummary current = projectInfo;
            if (current == null) {
                return;
            }
            if (!TextUtils.equals(current.file, info.file)) {
                return;
            }
            pendingProjectReload = true;
        }
    }

    /**
     * Builds the All entry for the folder popup from the adapter for listType: its first item as
     * cover, the localized All name, and the adapter's item count. With no adapter it returns an
     * empty MusicItem.
     */
    public final MusicItem createAllFolder(int listType) {
        MediaPickerAdapter adapter = deviceAdapters.get(listType);
        MusicItem folder = new MusicItem();
        if (adapter == null) {
            return folder;
        }
        MediaItemInfo cover = adapter.getItem(0);
        // The first item is the cover; the All folder keeps no path of its own.
        folder.setInfo(cover);
        folder.setName(App.getStringRes(R.string.picker_all));
        folder.setCount(adapter.getItemCount());
        return folder;
    }

    /**
     * Four device adapters keyed by MediaType value, each starting with its saved sort; VIDEO_ALL
     * is shown first.
     */
    public final void initDeviceLibrary() {
        int[] deviceAdapterTypes = new int[4];
        int videoAllType = MediaType.VIDEO_ALL.value;
        int i = 0;
        deviceAdapterTypes[0] = videoAllType;
        deviceAdapterTypes[1] = MediaType.IMAGE_ALL.value;
        deviceAdapterTypes[2] = MediaType.VIDEO_FOLDER.value;
        deviceAdapterTypes[3] = MediaType.IMAGE_FOLDER.value;
        for (; i < 4; i++) {
            int type = deviceAdapterTypes[i];
            // Each adapter starts with its saved sort, passed through setSearchKeyword;
            // showSortPopup later changes it with updateKeyword.
            String sort = getSort(type);
            MediaPickerAdapter adapter = new MediaPickerAdapter(this);
            adapter.setMediaType(type);
            adapter.setSearchKeyword(sort);
            adapter.setListener(new MediaPickerAdapter.Listener() {
                @Override
                public void onItemsLoaded(List<MediaItemInfo> mediaItems) {
                    // A load with no items shows the device hint; any other load hides it.
                    if (mediaItems.isEmpty()) {
                        setNoMediaHintVisible(true);
                    } else {
                        setNoMediaHintVisible(false);
                    }
                    if (storyboardItems == null) {
                        return;
                    }
                    // Storyboard entries matching a loaded item by id take that new object, which
                    // is flagged selected, so the library's objects carry the selection. The first
                    // element that isn't a MediaItemInfo ends the pass.
                    for (Object object : mediaItems) {
                        if (!(object instanceof MediaItemInfo)) {
                            return;
                        }
                        MediaItemInfo newItem = (MediaItemInfo) object;
                        for (int j = 0; j < storyboardItems.size(); j++) {
                            if (storyboardItems.get(j).mediaItem != null
                                    && storyboardItems.get(j).mediaItem.getMediaId() == newItem.getMediaId()) {
                                storyboardItems.get(j).mediaItem = newItem;
                                newItem.setFavorite(Boolean.TRUE);
                            }
                        }
                    }
                }

                @Override
                public void onThumbnailClick(MediaItemInfo item, MediaPickerAdapter.ItemHolder holder) {
                    previewRequestListener.onPreviewRequested(item);
                }

                @Override
                public void onItemSelected(MediaItemInfo item, MediaPickerAdapter.ItemHolder holder) {
                    addClipListener.onAdd(item);
                }

                @Override
                public void onItemDeselected(MediaItemInfo item, MediaPickerAdapter.ItemHolder holder) {
                    // Debounced like adds, through the shared lastClickTime.
                    if (isFastClick()) {
                        return;
                    }
                    // Walks backwards from the end to the last entry with the same file path and
                    // removes only that one. Example: with paths [a, b, a], deselecting a removes
                    // index 2; index 0 still has a, so the item keeps its selected flag.
                    int size = storyboardItems.size();
                    int targetPos;
                    while (true) {
                        targetPos = size - 1;
                        if (size <= 0) {
                            break;
                        }
                        PickerStoryboardItem storyboardItem = storyboardItems.get(targetPos);
                        if (storyboardItem.mediaItem == null || item.getFilePath() == null
                                || !item.getFilePath().equals(storyboardItem.mediaItem.getFilePath())) {
                            size = targetPos;
                            continue;
                        }
                        // The history entry is recorded before the adapter is notified.
                        storyboardItems.remove(targetPos);
                        if (storyboardListener != null) {
                            storyboardListener.removeClip(targetPos, storyboardItem);
                        }
                        if (isNotInStoryboard(item.getFilePath())) {
                            item.setFavorite(Boolean.FALSE);
                        }
                        break;
                    }
                    // targetPos ends at -1 when nothing matched, which skips the notification; a
                    // match fires scrollListener through notifyItemRemoved.
                    RecyclerView.Adapter storyboardAdapter = storyboardAdapterHolder.adapter;
                    if (storyboardAdapter != null && targetPos >= 0) {
                        storyboardAdapter.notifyItemRemoved(targetPos);
                        storyboardRecycler.smoothScrollToPosition(targetPos);
                    }
                }

                @Override
                public void onItemUpdated(MediaItemInfo newItem) {
                    // selectedIds is a quick check before the storyboard walk; matching entries
                    // take the updated object, flagged as selected.
                    if (selectedIds.contains(newItem.getMediaId())) {
                        for (PickerStoryboardItem storyboardItem : storyboardItems) {
                            MediaItemInfo current = storyboardItem.mediaItem;
                            if (current == null || current.getMediaId() != newItem.getMediaId()) {
                                continue;
                            }
                            storyboardItem.mediaItem = newItem;
                            newItem.setFavorite(Boolean.TRUE);
                        }
                    }
                }
            });
            deviceAdapters.put(type, adapter);
        }
        // The grid starts on the VIDEO_ALL adapter, which matches tag 0.
        RecyclerView libraryView = (RecyclerView) findViewById(R.id.pickerDeviceLibrary);
        deviceAdapterHolder = new RecyclerBinder<>(libraryView, 3);
        MediaPickerAdapter adapter = deviceAdapters.get(MediaType.VIDEO_ALL.value);
        deviceAdapterHolder.setAdapter(adapter);
        deviceAdapterHolder.recyclerView.setItemAnimator(null);
        deviceLibraryView = libraryView;
        SwipeRefreshLayout deviceRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pickerDeviceRefresh);
        // Pull-to-refresh reloads through onDeviceRefresh.
        deviceRefreshLayout.setOnRefreshListener(() -> onDeviceRefresh(deviceRefreshLayout));
    }

    /**
     * Bounds-checked, so an index outside the list is ignored; the adapter is not notified here.
     */
    @Override
    public void removeClipAt(int index) {
        if (index >= 0 && index < storyboardItems.size()) {
            storyboardItems.remove(index);
        }
    }

    @Override
    public void insertClip(PickerStoryboardItem item, int insertPos) {
        // insertPos may equal the size, which appends; a null item or any other position is
        // ignored.
        if (item != null && insertPos >= 0 && insertPos <= storyboardItems.size()) {
            storyboardItems.add(insertPos, item);
        }
    }

    public final PlayerFragment findPlayerFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mediaPickerPreviewFrame);
        if (fragment instanceof PlayerFragment) {
            return (PlayerFragment) fragment;
        }
        return null;
    }

    public final void initFolderPopup() {
        View deviceView = findViewById(R.id.pickerDevice);
        // inflatePopup returns the content view and a focusable PopupWindow that wraps it.
        Pair result = inflatePopup(R.layout.popup_media_folder, (ViewGroup) findViewById(android.R.id.content));
        View content = (View) result.first;
        PopupWindow popup = folderPopup = (PopupWindow) result.second;
        // The width is set in a posted runnable: the screen width minus 20dp.
        deviceView.post(new Runnable() {
            @Override
            public void run() {
                popup.setWidth(getScreenWidth() - (int) App.getAppResources().getDimension(R.dimen.t20dp));
            }
        });
        (folderAdapterHolder = new RecyclerBinder<>((RecyclerView) content.findViewById(R.id.popupLibrary),
                true)).recyclerView.setItemAnimator(null);
        // Closing the popup saves the scroll and restores the tab's look through
        // onFolderPopupDismissed.
        folderPopup.setOnDismissListener(() -> onFolderPopupDismissed(deviceView));
    }

    /**
     * Reads the saved sort for a list type, the reverse of saveSort; types without a stored
     * preference give an empty string.
     */
    public final String getSort(int type) {
        MediaType listType = MediaType.fromValue(type);
        switch (listType) {
            case IMAGE_ALL:
                return sorter.getAllPhotoSortOption();
            case VIDEO_ALL:
                return sorter.getAllVideoSortOption();
            case VIDEO_FOLDER:
                return sorter.getVideoPureSortOption();
            case VIMAG_FOLDER:
                return sorter.getVideoSortOption();
            case IMAGE_FOLDER:
                return sorter.getPhotoSortOption();
            case AUDIO_FOLDER:
                return sorter.getAudioSortOption();
            default:
                return "";
        }
    }

    /**
     * Sets up tab 2: its hint, spinner and grid, then two ShutterVideoAdapter instances, 0 for
     * videos and 1 for images, locked when the user lacks access.
     */
    public final void initGettyLibrary() {
        boolean hasStockAccess = PurchaseManager.hasAccess();
        ViewGroup group = (ViewGroup) findViewById(R.id.pickerGettyLibrary);
        gettyLibraryGroup = group;
        gettyHintText = (TextView) group.findViewById(R.id.view_hint_msg);
        gettyHintView = group.findViewById(R.id.mediaPickerHintMsgView);
        gettyHintText.setText(R.string.search_no_match);
        // Found on the whole activity, so tabs 1 and 2 both use the view with this id.
        gettyLoadingView = findViewById(R.id.pickerLibraryLoading);
        RecyclerView recyclerView = gettyRecycler = (RecyclerView) group.findViewById(R.id.mediaPickerRecycler);
        gettyAdapterHolder = new RecyclerBinder<>(recyclerView, 3);
        for (int i = 0; i < 2; i++) {
            ShutterVideoAdapter adapter = new ShutterVideoAdapter(this);
            adapter.setLocked(!hasStockAccess);
            adapter.setMediaType(i);
            adapter.setLoadListener(gettyLoadListener);
            // The item callbacks tie this list to storyboardItems through each item's crop info,
            // compared by id.
            adapter.setListener(new ShutterVideoAdapter.ShutterItemListener() {
                @Override
                public void onItemsLoaded(List<TargetHolder> list) {
                    if (storyboardItems == null) {
                        return;
                    }
                    // Storyboard entries whose crop-info id matches a loaded asset take the new
                    // asset, flagged as enabled, so the grid shows them as picked.
                    for (TargetHolder gettyItem : list) {
                        for (int j = 0; j < storyboardItems.size(); j++) {
                            if (storyboardItems.get(j).mediaItem != null) {
                                VideoClip currentAsset = storyboardItems.get(j).mediaItem.getCropInfo();
                                VideoClip newAsset = gettyItem.getTarget();
                                if (currentAsset != null) {
                                    String currentId = currentAsset.getId();
                                    if (newAsset.getId().equals(currentId)) {
                                        storyboardItems.get(j).mediaItem.setCropInfo(newAsset);
                                        newAsset.setEnabled(Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onItemSelected(TargetHolder item, ShutterVideoAdapter.ShutterViewHolder holder) {
                    // Tapping an item removes its last storyboard entry that has the same content
                    // file path, searching from the end as onItemDeselected does. The asset is
                    // disabled only when no entry with that path remains.
                    if (isFastClick()) {
                        return;
                    }
                    VideoClip asset = item.getTarget();
                    // Path of the asset's local content file, compared with the storyboard items'
                    // file paths.
                    String path = ContentFiles.INSTANCE.getContentFile(asset).getAbsolutePath();
                    int size = storyboardItems.size();
                    int targetPos;
                    while (true) {
                        targetPos = size - 1;
                        if (size <= 0) {
                            break;
                        }
                        PickerStoryboardItem storyboardItem = storyboardItems.get(targetPos);
                        if (path == null || storyboardItem.mediaItem == null
                                || !path.equals(storyboardItem.mediaItem.getFilePath())) {
                            size = targetPos;
                            continue;
                        }
                        storyboardItems.remove(targetPos);
                        if (storyboardListener != null) {
                            storyboardListener.removeClip(targetPos, storyboardItem);
                        }
                        if (isNotInStoryboard(path)) {
                            asset.setEnabled(Boolean.FALSE);
                        }
                        break;
                    }
                    RecyclerView.Adapter storyboardAdapter = storyboardAdapterHolder.adapter;
                    if (storyboardAdapter != null && targetPos >= 0) {
                        storyboardAdapter.notifyItemRemoved(targetPos);
                        storyboardRecycler.smoothScrollToPosition(targetPos);
                    }
                }

                @Override
                public void onItemOpened(TargetHolder item, ShutterVideoAdapter.ShutterViewHolder holder, int position) {
                    // Only a file already on disk is added: the asset is marked enabled, an item
                    // is built for the path, and the asset is attached as crop info before the
                    // item joins the storyboard. If createMediaItem returns null, nothing is
                    // added.
                    File imageFile = ContentFiles.INSTANCE.getContentFile(item.getTarget());
                    if (imageFile.exists()) {
                        item.getTarget().setEnabled(Boolean.TRUE);
                        MediaItemInfo mediaItem = createMediaItem(imageFile.getAbsolutePath());
                        if (mediaItem == null) {
                            return;
                        }
                        mediaItem.setCropInfo(item.getTarget());
                        addClipListener.onAdd(mediaItem);
                    }
                }

                @Override
                public void onItemBound(TargetHolder item) {
                    // selectedGettyIds screens the bound item before the storyboard is walked.
                    if (selectedGettyIds.contains(item.getTarget().getId())) {
                        for (PickerStoryboardItem storyboardItem : storyboardItems) {
                            MediaItemInfo current = storyboardItem.mediaItem;
                            if (current != null && current.getCropInfo() != null) {
                                VideoClip newAsset = item.getTarget();
                                if (newAsset.getId().equals(storyboardItem.mediaItem.getCropInfo().getId())) {
                                    storyboardItem.mediaItem.setCropInfo(newAsset);
                                    newAsset.setEnabled(Boolean.TRUE);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onItemLongPressed(TargetHolder item, ShutterVideoAdapter.ShutterViewHolder holder, int position) {
                    // A downloaded file is previewed locally. Otherwise, after a network check and
                    // padding set from the download size, the remote file name is played in a
                    // PlayerFragment.
                    VideoClip asset = item.getTarget();
                    String previewUrl = asset.getFileName();
                    File videoFile = ContentFiles.INSTANCE.getContentFile(asset);
                    int type = tabIndex == 0 ? 0 : 1;
                    if (videoFile.exists()) {
                        MediaItemInfo mediaItem = createMediaItem(videoFile.getAbsolutePath());
                        showPreview(mediaItem);
                    } else {
                        if (!App.isNetworkAvailable()) {
                            Toaster.show(MediaPickerActivity.this, R.string.network_not_available);
                            return;
                        }
                        updatePreviewPadding(asset.getDownloadWidth(), asset.getDownloadHeight());
                        // Box size for the web preview. Example: ratio 1.5 gives width 1000 and
                        // height 667, 0.75 gives 667 by 1000, and exactly 1 gives 1000 by 1000.
                        float ratio = asset.getAspectRatio();
                        int height = 667;
                        int width = 1000;
                        if (!(ratio > 1.0F)) {
                            if (asset.getAspectRatio() < 1.0F) {
                                width = 667;
                                height = 1000;
                            } else {
                                height = 1000;
                            }
                        }
                        showWebPreview(previewUrl, type, height, width);
                    }
                }

                @Override
                public void onLockedItemClick() {
                    // Getty items need the stock access that Shutterstock's need: the same
                    // purchase, which unlocks this tab's lists once bought.
                    MediaPickerActivity.this.showPurchaseDialog(3, new InAppPurchaseDialog.PurchaseCallback() {
                        @Override
                        public void onComplete() {
                            // The keys are 0 and 1, so indexing by j reaches both adapters.
                            for (int j = 0; j < gettyAdapters.size(); j++) {
                                gettyAdapters.get(j).setLocked(false);
                            }
                            gettyAdapterHolder.adapter.notifyDataSetChanged();
                        }
                    });
                }

                // Type 1 while tag 1 is chosen, 0 otherwise.
                public final MediaItemInfo createMediaItem(String path) {
                    return StoryboardUtils.createItem(path, tabIndex != 1 ? 0 : 1);
                }
            });
            gettyAdapters.put(i, adapter);
        }
        ShutterVideoAdapter adapter = gettyAdapters.get(0);
        gettyAdapterHolder.setAdapter(adapter);
        gettyAdapterHolder.recyclerView.setItemAnimator(null);
    }

    @Override
    public void setModified(boolean canUndoRedo) {
        // The undo/redo group shows only while canUndoRedo is true (0 is VISIBLE, 8 is GONE).
        setUndoRedoEnabled(canUndoRedo);
        findViewById(R.id.topToolBarUndoRedo).setVisibility(canUndoRedo ? 0 : 8);
    }

    public final PreviewFragment findPreviewFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mediaPickerPreviewFrame);
        if (fragment instanceof PreviewFragment) {
            return (PreviewFragment) fragment;
        }
        return null;
    }

    /**
     * Reads shutterLibraryGroup and gettyLibraryGroup, so initShutterLibrary and initGettyLibrary
     * must run first, as they do in initViews.
     */
    public final void initTabs() {
        View deviceView = findViewById(R.id.pickerDevice);
        devicePickerView = deviceView;
        deviceTabText = (TextView) deviceView.findViewById(R.id.pickerDeviceText);
        deviceArrowView = deviceView.findViewById(R.id.pickerDeviceArrow);
        deviceView.setOnClickListener(v -> onDeviceTabClick(deviceView, v));
        View shutterTab = findViewById(R.id.pickerShutter);
        shutterTabView = shutterTab;
        SwipeRefreshLayout shutterRefreshLayout =
                (SwipeRefreshLayout) shutterLibraryGroup.findViewById(R.id.mediaPickerRefresh);
        // Pull-to-refresh taps the tab and stops the spinner at once.
        shutterRefreshLayout.setOnRefreshListener(() -> {
            shutterTab.callOnClick();
            shutterRefreshLayout.setRefreshing(false);
        });
        shutterTab.setOnClickListener(v -> onShutterTabClick(v));
        View gettyTab = findViewById(R.id.pickerGetty);
        gettyTabView = gettyTab;
        SwipeRefreshLayout gettyRefreshLayout =
                (SwipeRefreshLayout) gettyLibraryGroup.findViewById(R.id.mediaPickerRefresh);
        gettyRefreshLayout.setOnRefreshListener(() -> {
            gettyTab.callOnClick();
            gettyRefreshLayout.setRefreshing(false);
        });
        gettyTab.setOnClickListener(v -> onGettyTabClick(v));
        findViewById(R.id.stock_info).setOnClickListener(v -> onStockInfoClick(v));
    }

    /**
     * Maps the tag and the folder choice to a MediaType value. Example: (true, false) gives
     * IMAGE_ALL, (false, true) gives VIDEO_FOLDER, and (false, false) gives VIDEO_ALL.
     */
    public final int getListType(boolean isImage, boolean isFolder) {
        int listType = MediaType.VIDEO_ALL.value;
        if (isImage) {
            listType = isFolder ? MediaType.IMAGE_FOLDER.value : MediaType.IMAGE_ALL.value;
        } else if (isFolder) {
            listType = MediaType.VIDEO_FOLDER.value;
        }
        return listType;
    }

    public final void initPreview() {
        previewFrame = findViewById(R.id.mediaPickerPreviewFrame);
        (previewBackground = findViewById(R.id.mediaPickerPreviewBackground))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dim background closes whatever preview is shown.
                dismissPreviewIfShown();
            }
        });
        previewFrame.setOnTouchListener(touchListener);
    }

    @Override
    public void onPartlyShown() {
        setAppBarVisible(true);
    }

    public final void updatePreviewPadding(float width, float height) {
        if (previewFrame == null) {
            return;
        }
        // Exactly 16:9 gets 50dp of padding and any other ratio 10dp. Example: 1920 by 1080 gives
        // 1.7777778 and 50dp, while 1080 by 1920 gives 10dp. The comparison is exact, so a ratio
        // off by rounding gets 10dp.
        int padding = (int) (width / height != 1.7777778F ? getResources().getDimension(R.dimen.t10dp)
                : getResources().getDimension(R.dimen.t50dp));
        previewFrame.setPadding(padding, padding, padding, padding);
    }

    public final void hidePreview() {
        // Hides at once, with no fade, and removes a PreviewFragment if one is in the frame.
        togglePreview(false, false, findPreviewFragment());
    }

    /**
     * The long-press hint stays for 2 seconds, fades over 1 second, then is removed from the
     * layout.
     */
    public final void fadeLongPressHint() {
        View hintView = findViewById(R.id.hint_long_press_to_preview);
        if (hintView != null) {
            AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(1000L);
            animation.setStartOffset(2000L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    hintView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            hintView.startAnimation(animation);
        }
    }

    public void hideLoading() {
        Dialog dialog = this.loadingDialog;
        if (dialog != null) {
            // hide keeps the dialog object; showLoading builds a new one on each call.
            dialog.hide();
        }
    }

    public final void loadIntentProject(Bundle savedInstanceState, Runnable initDataRunnable) {
        Intent intent = getIntent();
        // With no intent the method returns before initDataRunnable, so the storyboard is not set
        // up.
        if (intent == null) {
            return;
        }
        // Registers for project events; onDestroy removes the registration.
        ProjectListenerRegistry.addListener(this);
        // The intent's project takes precedence over the one in the saved state.
        if (intent.hasExtra("intent.project_info")) {
            projectInfo = (ProjectSummary) intent.getParcelableExtra("intent.project_info");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("intent.project_info")) {
            projectInfo = (ProjectSummary) savedInstanceState.getParcelable("intent.project_info");
        }
        String folderPath = intent.getStringExtra("intent.deeplink_folder");
        if (folderPath != null) {
            deeplinkFolder = new File(folderPath);
        }
        if (intent.hasExtra("editor.pip_track_usage")) {
            pendingTrackUsage = intent.getIntExtra("editor.pip_track_usage", 0);
        }
        ProjectSummary info = projectInfo;
        if (info != null) {
            // initDataRunnable runs after the project loads, or at once when there is no project.
            loadProject(info, () -> initDataRunnable.run());
        } else {
            initDataRunnable.run();
        }
    }

    public final void initPromotion() {
        // onPause and onDestroy null the rule, so each resume makes a new one.
        if (adManager == null) {
            adManager = new MediaPickerPromotionRule(this);
        }
    }

    /**
     * True when no storyboard entry has this file path; containsClip returns the same value.
     */
    public final boolean isNotInStoryboard(String filePath) {
        for (PickerStoryboardItem item : storyboardItems) {
            MediaItemInfo media = item.mediaItem;
            if (media == null || !filePath.equals(media.getFilePath())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Wires the search box: the watcher swaps the hint and the clear button, the editor listener
     * runs searches, and the clear button empties the box and reruns the search with an empty
     * query.
     */
    public final void initSearch() {
        View view = findViewById(R.id.searchArea);
        searchArea = view;
        (searchText = (EditText) view.findViewById(R.id.searchText)).addTextChangedListener(searchWatcher);
        searchText.setOnEditorActionListener(editorActionListener);
        searchHintView = view.findViewById(R.id.searchHint);
        (searchClearView = view.findViewById(R.id.searchClear)).setOnClickListener(v -> onSearchClear(v));
    }

    public final boolean isCustomFolder(String path) {
        return MediaFileUtils.isInMediaFolder(path);
    }

    /**
     * Sets up tab 1 the same way as initGettyLibrary: two ShutterAdapter instances for videos (0)
     * and images (1), locked without access, sharing one load listener.
     */
    public final void initShutterLibrary() {
        updateStockInfo();
        boolean hasStockAccess = PurchaseManager.hasAccess();
        ViewGroup group = (ViewGroup) findViewById(R.id.pickerShutterLibrary);
        shutterLibraryGroup = group;
        shutterHintText = (TextView) group.findViewById(R.id.view_hint_msg);
        shutterHintView = group.findViewById(R.id.mediaPickerHintMsgView);
        shutterHintText.setText(R.string.search_no_match);
        shutterLoadingView = findViewById(R.id.pickerLibraryLoading);
        RecyclerView recyclerView = shutterRecycler = (RecyclerView) group.findViewById(R.id.mediaPickerRecycler);
        shutterAdapterHolder = new RecyclerBinder<>(recyclerView, 3);
        for (int i = 0; i < 2; i++) {
            ShutterAdapter adapter = new ShutterAdapter(this);
            adapter.setLocked(!hasStockAccess);
            adapter.setMediaType(i);
            adapter.setLoadListener(shutterLoadListener);
            // The item callbacks tie this list to storyboardItems through the stock entry each
            // item holds as its extra, compared by media id.
            adapter.setItemListener(new ShutterAdapter.ItemListener() {
                @Override
                public void onItemsLoaded(List<LocalMediaItem> mediaItems) {
                    if (storyboardItems == null) {
                        return;
                    }
                    // Storyboard entries whose asset id matches take the newly loaded object,
                    // which is flagged selected. The first element that isn't a LocalMediaItem ends
                    // the pass.
                    for (Object object : mediaItems) {
                        if (!(object instanceof LocalMediaItem)) {
                            return;
                        }
                        LocalMediaItem newItem = (LocalMediaItem) object;
                        for (int j = 0; j < storyboardItems.size(); j++) {
                            if (storyboardItems.get(j).mediaItem != null) {
                                LocalMediaItem currentItem = storyboardItems.get(j).mediaItem.getExtra();
                                if (currentItem != null) {
                                    String currentId = currentItem.media.getId();
                                    if (newItem.media.getId().equals(currentId)) {
                                        storyboardItems.get(j).mediaItem.setExtra(newItem);
                                        newItem.setFavorite(Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLockedItemClick() {
                    // Opens the purchase dialog for a locked item; onPurchaseResult treats a
                    // result of 2 as completion.
                    FlurryAgentUtils.logIapDialogTrigger(tabIndex == 0 ? 15 : 16);
                    MediaPickerActivity.this.showPurchaseDialog(3, new InAppPurchaseDialog.PurchaseCallback() {
                        public void onPurchaseResult(int result) {
                            if (result == 2) {
                                onComplete();
                            }
                        }

                        @Override
                        public void onComplete() {
                            FlurryAgentUtils.logIapPurchasePage(tabIndex == 0 ? 15 : 16);
                            // The keys are 0 and 1, so j reaches both adapters; the ad container
                            // is hidden after unlocking.
                            for (int j = 0; j < shutterAdapters.size(); j++) {
                                shutterAdapters.get(j).setLocked(false);
                            }
                            shutterAdapterHolder.adapter.notifyDataSetChanged();
                            setAdContainerVisible(false);
                        }
                    });
                }

                @Override
                public void onItemPreview(LocalMediaItem mediaForShow, ShutterAdapter.ShutterHolder holder, int position) {
                    // A downloaded file plays locally. Otherwise, after a network check, the
                    // preview URL is played in a PlayerFragment sized by the asset's width and
                    // height.
                    Media asset = mediaForShow.media;
                    String previewUrl = asset.getPreviewUrl();
                    File videoFile = MediaFiles.fileForMedia(asset);
                    int type = tabIndex == 0 ? 0 : 1;
                    if (videoFile.exists()) {
                        MediaItemInfo videoItem = createMediaItem(videoFile.getAbsolutePath(), mediaForShow.media,
                                mediaForShow);
                        showPreview(videoItem);
                    } else {
                        if (!App.isNetworkAvailable()) {
                            Toaster.show(MediaPickerActivity.this, R.string.network_not_available);
                            return;
                        }
                        updatePreviewPadding(asset.getWidth(), asset.getHeight());
                        showWebPreview(previewUrl, type, asset.getHeight(), asset.getWidth());
                    }
                }

                @Override
                public void onItemBound(LocalMediaItem mediaItem) {
                    if (selectedNames.contains(mediaItem.media.getId())) {
                        for (PickerStoryboardItem storyboardItem : storyboardItems) {
                            MediaItemInfo current = storyboardItem.mediaItem;
                            if (current != null && current.getExtra() != null
                                    && mediaItem.media.getId().equals(storyboardItem.mediaItem.getExtra().media.getId())) {
                                storyboardItem.mediaItem.setExtra(mediaItem);
                                mediaItem.setFavorite(Boolean.TRUE);
                            }
                        }
                    }
                }

                @Override
                public void onItemAdd(LocalMediaItem mediaForShow, ShutterAdapter.ShutterHolder holder, int position) {
                    // Adds only a file that is already downloaded: the entry is marked selected
                    // and turned into an item that carries it as extra, then added through
                    // addClipListener.
                    File imageFile = MediaFiles.fileForMedia(mediaForShow.media);
                    if (imageFile.exists()) {
                        mediaForShow.setFavorite(Boolean.TRUE);
                        MediaItemInfo imageItem = createMediaItem(imageFile.getAbsolutePath(), mediaForShow.media,
                                mediaForShow);
                        imageItem.setExtra(mediaForShow);
                        addClipListener.onAdd(imageItem);
                    }
                }

                @Override
                public void onItemRemove(LocalMediaItem newItem, ShutterAdapter.ShutterHolder holder) {
                    // Removes the last storyboard entry whose file path equals the item's URI,
                    // searching from the end. The item loses its selected flag only when no entry
                    // with that path remains.
                    if (isFastClick()) {
                        return;
                    }
                    int size = storyboardItems.size();
                    int targetPos;
                    while (true) {
                        targetPos = size - 1;
                        if (size <= 0) {
                            break;
                        }
                        PickerStoryboardItem storyboardItem = storyboardItems.get(targetPos);
                        if (newItem.getUri() == null || storyboardItem.mediaItem == null
                                || !newItem.getUri().equals(storyboardItem.mediaItem.getFilePath())) {
                            size = targetPos;
                            continue;
                        }
                        storyboardItems.remove(targetPos);
                        if (storyboardListener != null) {
                            storyboardListener.removeClip(targetPos, storyboardItem);
                        }
                        if (isNotInStoryboard(newItem.getUri())) {
                            newItem.setFavorite(Boolean.FALSE);
                        }
                        break;
                    }
                    RecyclerView.Adapter storyboardAdapter = storyboardAdapterHolder.adapter;
                    if (storyboardAdapter != null && targetPos >= 0) {
                        storyboardAdapter.notifyItemRemoved(targetPos);
                        storyboardRecycler.smoothScrollToPosition(targetPos);
                    }
                }

                // The asset and entry arguments are not used; only the path and the tag decide the
                // item.
                public final MediaItemInfo createMediaItem(String path, Media asset, LocalMediaItem mediaForShow) {
                    return StoryboardUtils.createItem(path, tabIndex != 1 ? 0 : 1);
                }
            });
            shutterAdapters.put(i, adapter);
        }
        ShutterAdapter adapter = shutterAdapters.get(0);
        shutterAdapterHolder.setAdapter(adapter);
        shutterAdapterHolder.recyclerView.setItemAnimator(null);
    }

    @Override
    public void onClose() {
        dismissPreviewIfShown();
    }

    public final void initSortButton() {
        findViewById(R.id.btnMediaPickerSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorts whichever device list is showing, using its adapter's type.
                int listType = deviceAdapterHolder.adapter.getMediaTypeValue();
                showSortPopup(listType);
            }
        });
    }

    public final void initStoryboard() {
        storyboardArea.setVisibility(View.VISIBLE);
        storyboardOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without access, confirming runs only when the promotion rule exists and
                // shouldShow returns false; otherwise the tap does nothing here.
                if (!PurchaseManager.hasAccess()) {
                    if (adManager != null && !adManager.shouldShow()) {
                        MediaPickerActivity.this.onStoryboardConfirm();
                    }
                    return;
                }
                MediaPickerActivity.this.onStoryboardConfirm();
            }
        });
        // The storyboard adapter works directly on storyboardItems, so every list edit must be
        // paired with its notification.
        storyboardAdapterHolder = new RecyclerBinder<>(storyboardRecycler, false);
        PickerStoryboardAdapter adapter = new PickerStoryboardAdapter(storyboardItems) {
            // Start position of the current drag; onItemDelete stores it and onItemAdd reads it.
            public int dragFrom = 0;

            @Override
            public void onItemClick(int position, PickerStoryboardItem item) {
                // A tap on a row removes it after the debounce and range checks; notifyItemRemoved
                // fires scrollListener.
                if (!isFastClick() && position >= 0 && position < MediaPickerActivity.this.storyboardItems.size()) {
                    MediaPickerActivity.this.storyboardItems.remove(position);
                    RecyclerView.Adapter storyboardAdapter = MediaPickerActivity.this.storyboardAdapterHolder.adapter;
                    if (storyboardAdapter != null) {
                        storyboardAdapter.notifyItemRemoved(position);
                    }
                    if (MediaPickerActivity.this.storyboardListener != null) {
                        MediaPickerActivity.this.storyboardListener.removeClip(position, item);
                    }
                }
            }

            @Override
            public void onItemAdd(int targetPos) {
                if (MediaPickerActivity.this.storyboardListener != null && targetPos >= 0) {
                    // Both ends are clamped to the list. Example: with four items, a drag from 1
                    // to 7 passes moveClip(1, 3).
                    int maxPos = MediaPickerActivity.this.storyboardItems.size() - 1;
                    MediaPickerActivity.this.storyboardListener.moveClip(MathUtils.clamp(dragFrom, 0, maxPos),
                            MathUtils.clamp(targetPos, 0, maxPos), MediaPickerActivity.this.storyboardItems);
                }
            }

            @Override
            public void onItemDelete(int sourcePos) {
                dragFrom = sourcePos;
            }

            @Override
            public void onItemThumbnailClick(int position, PickerStoryboardItem item) {
                MediaItemInfo media = item.mediaItem;
                // Selection flags on the item, its crop info and its extra are cleared only when
                // no entry with that path is left; the removal is then recorded.
                if (media != null && MediaPickerActivity.this.isNotInStoryboard(media.getFilePath())) {
                    MediaItemInfo selectedMedia = item.mediaItem;
                    Boolean unselected = Boolean.FALSE;
                    selectedMedia.setFavorite(unselected);
                    if (item.mediaItem.getCropInfo() != null) {
                        item.mediaItem.getCropInfo().setEnabled(unselected);
                    }
                    if (item.mediaItem.getExtra() != null) {
                        item.mediaItem.getExtra().setFavorite(unselected);
                    }
                }
                if (MediaPickerActivity.this.storyboardListener != null) {
                    MediaPickerActivity.this.storyboardListener.removeClip(position, item);
                }
            }
        };
        // The touch helper provides drag to reorder, and the observer keeps derived state in step
        // with the adapter's notifications.
        adapter.getTouchHelper().attachToRecyclerView(storyboardRecycler);
        adapter.registerAdapterDataObserver(scrollListener);
        storyboardAdapterHolder.setAdapter(adapter);
        updateStoryboardInfo();
    }

    /**
     * Each tag child sets tabIndex to its position (0 videos, 1 images). A new tag reloads the
     * device list for the chosen folder or All. The same tag on the device tab reloads All, and on
     * a stock tab the tab's search reruns either way.
     */
    public final void initTagTabs() {
        for (int i = 0; i < mediaTagContainer.getChildCount(); i++) {
            int tagIndex = i;
            mediaTagContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearTagSelection();
                    MediaPickerActivity.this.hideKeyboard();
                    int currentTab = tabIndex;
                    int clickedTab = tagIndex;
                    int sameTab;
                    if (currentTab == clickedTab) {
                        sameTab = 1;
                    } else {
                        sameTab = 0;
                    }
                    tabIndex = clickedTab;
                    if (sameTab == 0) {
                        if (selectedFolder != null) {
                            showFolder(selectedFolder);
                        } else {
                            showAllMedia(tagIndex);
                        }
                    }
                    if (selectedClipIndexTab == 0) {
                        if (sameTab != 0) {
                            showAllMedia(tagIndex);
                        }
                    } else if (selectedClipIndexTab == 1) {
                        openShutterTab();
                    } else if (selectedClipIndexTab == 2) {
                        openGettyTab();
                    }
                    v.setSelected(true);
                }
            });
        }
        // Clicks tag 0 at start; tabIndex is already 0, so on the device tab showAllMedia(0) loads
        // the All video list.
        mediaTagContainer.getChildAt(0).callOnClick();
    }

    @Override
    public int getClipCount() {
        return storyboardItems.size();
    }

    /**
     * Finds the storyboard and toolbar views, then runs the init steps; the libraries must exist
     * before initTabs and selectTab(0) touch their views.
     */
    public final void initViews() {
        View view = findViewById(R.id.mediaPickerStoryboardArea);
        storyboardArea = view;
        storyboardRecycler = (RecyclerView) view.findViewById(R.id.mediaPickerStoryboard);
        storyboardToolbar = (RelativeLayout) view.findViewById(R.id.mediaPickerStoryboardToolbar);
        storyboardTipText = (TextView) view.findViewById(R.id.mediaPickerStoryboardTip);
        storyboardDurationText = (TextView) view.findViewById(R.id.mediaPickerStoryboardDuration);
        storyboardOkButton = (RelativeLayout) findViewById(R.id.mediaPickerStoryboardOK);
        mediaTagContainer = (RelativeLayout) findViewById(R.id.media_tag_container);
        undoView = (ImageView) findViewById(R.id.topToolBarUndo);
        redoView = (ImageView) findViewById(R.id.topToolBarRedo);
        undoRedoTipHelper = new UndoRedoTip((TextView) findViewById(R.id.undoRedoTipBottomView));
        initSearch();
        initFolderPopup();
        initDeviceLibrary();
        initShutterLibrary();
        initGettyLibrary();
        initTabs();
        initPreview();
        selectTab(0);
    }

    /**
     * The undo and redo buttons take taps only while the history is on; their enabled look
     * follows the history itself.
     */
    public final void setUndoRedoEnabled(boolean enabled) {
        undoView.setClickable(enabled);
        redoView.setClickable(enabled);
    }

    public final void setAppBarVisible(boolean visible) {
        findViewById(R.id.appbar).setVisibility(visible ? 0 : 4);
    }

    public final void showWebPreview(String filePath, int mediaType, int videoHeight, int videoWidth) {
        // Ignored while a preview is already up or opening.
        if (launchingPreview) {
            return;
        }
        launchingPreview = true;
        // The PlayerFragment is told the source is remote and given the path, the media type and
        // the frame size to lay out.
        Bundle arguments = new Bundle();
        arguments.putInt("mediaType", mediaType);
        arguments.putBoolean("sourceFromWeb", true);
        arguments.putString("sourcePath", filePath);
        arguments.putInt("videoHeight", videoHeight);
        arguments.putInt("videoWidth", videoWidth);
        Fragment fragment = new PlayerFragment();
        fragment.setArguments(arguments);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mediaPickerPreviewFrame, fragment);
        transaction.commit();
        togglePreview(true, false, null);
    }

    /**
     * Does nothing until a scroll position has been saved once.
     */
    public final void restoreFolderScroll() {
        RecyclerView recyclerView = folderAdapterHolder.recyclerView;
        ScrollState state = folderScrollState;
        if (state != null) {
            state.restore(recyclerView);
        }
    }

    public final void showPreview(MediaItemInfo mediaItem) {
        if (launchingPreview) {
            return;
        }
        launchingPreview = true;
        // An item with media type 1 and a negative duration is first probed as video, and the
        // result is applied to the item.
        if (mediaItem.getMediaType() == 1L && mediaItem.getDuration() < 0) {
            MediaProbe.MediaType probeType = MediaProbe.MediaType.VIDEO;
            ItemInfo.applyEditParams(mediaItem, MediaProbe.probe(mediaItem.getFilePath(), probeType));
        }
        updatePreviewPadding(mediaItem.getWidth(), mediaItem.getHeight());
        selectedItem = mediaItem;
        Bundle arguments = new Bundle();
        arguments.putParcelable("Preview_MediaItem", mediaItem);
        // When the storyboard is shown, the fragment gets the strip's measured height as an
        // anchor.
        if (!fromEditor) {
            arguments.putInt("Anchor_Height", storyboardArea.getMeasuredHeight());
        }
        Fragment newFragment = new PreviewFragment();
        newFragment.setArguments(arguments);
        PreviewFragment previousFragment = findPreviewFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adds when no PreviewFragment is in the frame, replaces otherwise.
        if (previousFragment == null) {
            transaction.add(R.id.mediaPickerPreviewFrame, newFragment);
        } else {
            transaction.replace(R.id.mediaPickerPreviewFrame, newFragment);
        }
        transaction.commit();
        togglePreview(true, true, null);
    }

    public final void showSortPopup(int listType) {
        String sort = getSort(listType);
        // The popup opens on the saved sort for listType. A different choice is saved and pushed
        // to the showing device adapter; the same choice does nothing.
        sortPopup = new SortOptionPopupWindow(getLayoutInflater(), sort, listType, new SortOptionPopupWindow.SortChangeListener() {
            @Override
            public void onSortChanged(String newSort) {
                if (!getSort(listType).equals(newSort)) {
                    saveSort(listType, newSort);
                    deviceAdapterHolder.adapter.updateKeyword(newSort);
                }
            }
        });
        if (isFinishingOrDestroyed()) {
            return;
        }
        sortPopup.show(findViewById(R.id.btnMediaPickerSort));
    }

    /**
     * Shows one source: the device grid and sort button for tab 0, or the search box and the
     * matching stock list for 1 or 2. Visibility 0 is VISIBLE and 8 is GONE.
     */
    public final void selectTab(int tab) {
        selectedClipIndexTab = tab;
        int hiddenOrShown = 0;
        boolean onDeviceMode;
        if (tab == 0) {
            onDeviceMode = true;
        } else {
            onDeviceMode = false;
        }
        View sortButton = findViewById(R.id.btnMediaPickerSort);
        if (sortButton != null) {
            sortButton.setVisibility(onDeviceMode ? 0 : 8);
        }
        devicePickerView.setSelected(onDeviceMode);
        shutterTabView.setSelected(tab == 1);
        gettyTabView.setSelected(tab == 2);
        deviceLibraryView.setVisibility(onDeviceMode ? 0 : 8);
        searchArea.setVisibility(onDeviceMode ? 8 : 0);
        shutterLibraryGroup.setVisibility(tab == 1 ? 0 : 8);
        gettyLibraryGroup.setVisibility(tab != 2 ? 8 : hiddenOrShown);
    }

    /**
     * Builds and shows a new dialog on each call; hideLoading hides the last one built.
     */
    public void showLoading() {
        (loadingDialog = new WaitingDialog.Builder(this).build()).show();
    }

    public final void setNoMediaHintVisible(boolean visible) {
        TextView message = (TextView) findViewById(R.id.view_hint_msg_device);
        if (visible) {
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMatchScreen() {
        setAppBarVisible(false);
    }

    /**
     * Requests storage permission first. On grant, a capture intent targets a new file and starts
     * for result with 30001 for video or 30003 for an image; with no camera app the failure is
     * only logged.
     */
    public final void openCamera(boolean isVideo) {
        PermissionHelper.request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = isVideo ? createVideoCaptureIntent() : createImageCaptureIntent();
                int requestCode = isVideo ? 30001 : 30003;
                try {
                    MediaPickerActivity.this.startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException e) {
                    App.debugLog("R&D: No Camera activity found.");
                }
            }

            @Override
            public void onDenied(boolean permanently) {
                MediaPickerActivity.this.handlePermissionDenied(permanently);
            }

            public final Intent createImageCaptureIntent() {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                File file = createCaptureFile(".jpg");
                intent.putExtra("output", getCaptureUri(file));
                return intent;
            }

            public final Intent createVideoCaptureIntent() {
                Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                File file = createCaptureFile(".mp4");
                intent.putExtra("output", getCaptureUri(file));
                // A videoQuality of 1 asks the camera for high quality, per
                // MediaStore.EXTRA_VIDEO_QUALITY.
                intent.putExtra("android.intent.extra.videoQuality", 1);
                return intent;
            }
        }, PermissionType.STORAGE);
    }

    /**
     * Runs the action once storage access is granted; a refusal goes to handlePermissionDenied.
     * Without askUser, a missing permission only skips the action.
     */
    public final void runWithStoragePermission(boolean askUser, Runnable onGranted) {
        if (PermissionHelper.isGranted(this, PermissionType.STORAGE)) {
            onGranted.run();
            return;
        }
        if (!askUser) {
            return;
        }
        PermissionHelper.request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                onGranted.run();
            }

            @Override
            public void onDenied(boolean permanently) {
                handlePermissionDenied(permanently);
            }
        }, PermissionType.STORAGE);
    }

    /**
     * A permanent refusal leads to the storage permission dialog (system settings); any other
     * refusal shows the storage message.
     */
    public final void handlePermissionDenied(boolean permanently) {
        onStoragePermissionResult(permanently);
    }

    /**
     * The stock info icon shows only on tab 1.
     */
    public final void updateStockInfo() {
        ((ImageView) findViewById(R.id.stock_info)).setVisibility(selectedClipIndexTab == 1 ? 0 : 8);
    }

    /**
     * The item is appended before the grid is told to scroll to it.
     */
    public final void onStoryboardReady() {
        addNavigateItem();
        scrollToNavigateItem();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns before the file path is read.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == 30001 || requestCode == 30003) {
            boolean isVideoMode;
            if (requestCode == 30001) {
                isVideoMode = true;
            } else {
                isVideoMode = false;
            }
            String filePath;
            // cameraOutputUri has to survive recreation, hence its bundle entry; without it the
            // result is dropped.
            if (cameraOutputUri != null) {
                filePath = FileUris.getPathFromUri(getApplicationContext(), cameraOutputUri);
            } else {
                filePath = null;
            }
            if (filePath == null) {
                return;
            }
            MediaProbe.MediaType probeType = isVideoMode ? MediaProbe.MediaType.VIDEO : MediaProbe.MediaType.IMAGE;
            WaitingDialog scanDialog = new WaitingDialog.Builder(this).build();
            boolean isVideo = isVideoMode;
            MediaProbe.MediaType type = probeType;
            // The file is scanned into the media store first; the scan callback builds the item
            // and checks it.
            MediaScannerConnection.scanFile(this, new String[]{filePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                private void refreshPicker() {
                    refreshAfterResume();
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    MediaItemInfo mediaItem;
                    if (isVideo) {
                        mediaItem = StoryboardUtils.createFileItem(new File(path), true);
                    } else {
                        mediaItem = StoryboardUtils.createFileItem(new File(path), false);
                    }
                    MediaInfo mediaInfo = MediaProbe.probe(mediaItem.getFilePath(), type);
                    MediaItemInfo probedItem = ItemInfo.applyEditParams(mediaItem, mediaInfo);
                    probedItem.setFavorite(Boolean.TRUE);
                    // The item is built before validation; once accepted it becomes pendingItem,
                    // which refreshAfterResume later appends to the storyboard.
                    PickerStoryboardItem recordedItem = PickerStoryboardItem.ofMedia(probedItem);
                    boolean video = isVideo;
                    int accepted = 1;
                    int validResolution;
                    if (video) {
                        int width = probedItem.getWidth();
                        int height = probedItem.getHeight();
                        // A video passes only if both sides are positive and CapabilityDetector
                        // accepts them; images always pass.
                        int positiveSize = Math.min(width, height) > 0 ? 1 : 0;
                        boolean supported = CapabilityDetector.isWithinDciLimit(width, height);
                        if (positiveSize == 0 || !supported) {
                            validResolution = 0;
                        } else {
                            validResolution = 1;
                        }
                    } else {
                        validResolution = 1;
                    }
                    // Images always pass, and a video passes only with a valid probe result and a
                    // valid resolution. Example: a 0 by 0 video shows the low-resolution message,
                    // and a good size with an invalid probe shows the different-format message.
                    if ((isVideo && (mediaInfo == null || !mediaInfo.valid || validResolution == 0) ? 0 : accepted)
                            != 0) {
                        pendingItem = recordedItem;
                        // The item waits in pendingItem; refreshAfterResume, posted to the UI
                        // thread, appends it and records it.
                        App.runOnUiThread(() -> refreshPicker());
                    } else {
                        Log.w(TAG, "Recorded video resolution was " + mediaInfo);
                        int messageId = validResolution != 0 ? R.string.launcher_record_with_diff_format
                                : R.string.launcher_record_with_low_resolution;
                        Activity activity;
                        new AlertDialogs.MessageDialogBuilder(activity = MediaPickerActivity.this, activity.getString(messageId))
                                .setCancelable(false).showOnUiThread();
                    }
                    scanDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // A shown preview takes the back press. Otherwise result 30005 is set when finishRequested
        // is true (From_Editor forces it) before the default back handling.
        if (!dismissPreviewIfShown()) {
            if (fromEditorFlag) {
                finishRequested = true;
            }
            if (finishRequested) {
                setResult(30005, new Intent());
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        // Intent extras are read before the views are built, since fromEditor and navigateItem are
        // used once the storyboard exists.
        readIntentExtras();
        setupToolbar(R.string.activity_media_picker_title);
        setToolbarColor(R.color.app_main_dark_bg_color);
        initViews();
        initTagTabs();
        initSortButton();
        fadeLongPressHint();
        loadBanner();
        // The storyboard, the navigate item and the history are set up only after any project has
        // loaded. The history is created last, so the navigate item is not in it.
        loadIntentProject(savedInstanceState, new Runnable() {
            @Override
            public void run() {
                initStoryboard();
                onStoryboardReady();
                MediaPickerActivity activity = MediaPickerActivity.this;
                activity.storyboardListener = new UndoRedoButtons(activity, activity.undoView, activity.redoView, TAG);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_picker_toolbar, menu);
        cameraMenuItem = menu.findItem(R.id.mediaPickerMenuCamera);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // saveFlag(false) runs unless the user confirmed or left from the editor.
        if (!finishRequested) {
            saveFlag(false);
        }
        // The project listener that loadIntentProject added goes with the activity.
        ProjectListenerRegistry.removeListener(this);
        // The stock adapters are released here and also in onSaveInstanceState.
        for (ShutterAdapter adapter : shutterAdapters.values()) {
            adapter.release();
        }
        if (adManager != null) {
            adManager = null;
        }
        SortOptionPopupWindow popup = sortPopup;
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean isImageTab = false;
        if (itemId == R.id.mediaPickerMenuCamera) {
            // Tag 0 records video; any other tag takes a photo.
            openCamera(tabIndex == 0 ? true : isImageTab);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the lists for a reload on the next resume.
        pendingRefresh = true;
        if (adManager != null) {
            adManager = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A project change flagged by onProjectStateChanged is reloaded on return; the track usage
        // is recomputed and the storyboard redrawn.
        if (pendingProjectReload) {
            pendingProjectReload = false;
            loadProject(projectInfo, new Runnable() {
                @Override
                public void run() {
                    if (timeline == null) {
                        return;
                    }
                    TransitionResolver.TransitionChoice result = TransitionResolver.resolveType(pendingTrackUsage, timeline, false);
                    pendingTrackUsage = result.type;
                    storyboardAdapterHolder.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any preview fragment the system restored is hidden at once, and the app bar is shown.
        setAppBarVisible(true);
        hidePreview();
        if (savedInstanceState.containsKey("com.en.creative.video.editing.cc")) {
            cameraOutputUri = (Uri) savedInstanceState.getParcelable("com.en.creative.video.editing.cc");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for storage permission on each resume; once granted, the refresh runs on the UI
        // thread.
        runWithStoragePermission(true, () -> onPermissionChecked());
        initPromotion();
        updateStockInfo();
        // Ads show only for users without access.
        setAdContainerVisible(!PurchaseManager.hasAccess());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ProjectSummary info = projectInfo;
        if (info != null) {
            // Saved under the same key the intent uses, which loadIntentProject reads back.
            outState.putParcelable("intent.project_info", info);
        }
        if (!finishRequested) {
            saveFlag(false);
        }
        for (ShutterAdapter adapter : shutterAdapters.values()) {
            adapter.release();
        }
        // The camera target is kept so a capture that finishes after recreation can still be
        // found.
        Uri outputUri = this.cameraOutputUri;
        if (outputUri != null) {
            outState.putParcelable("com.en.creative.video.editing.cc", outputUri);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return storyboardAdapterHolder.adapter;
    }

    @Override
    public void onVanished() {
        hidePreview();
    }

    /**
     * Rebuilds the three lookup sets from scratch, storing a null id as an empty string. Example:
     * one item with a null extra id and crop id k adds "" to selectedNames and k to
     * selectedGettyIds.
     */
    public final void updateSelectedIds() {
        selectedIds.clear();
        selectedNames.clear();
        selectedGettyIds.clear();
        for (PickerStoryboardItem item : storyboardItems) {
            MediaItemInfo media = item.mediaItem;
            if (media == null) {
                continue;
            }
            selectedIds.add(media.getMediaId());
            LocalMediaItem shutterMedia = item.mediaItem.getExtra();
            String gettyId = "";
            if (shutterMedia != null) {
                String shutterId = item.mediaItem.getExtra().media.getId();
                Set<String> names = selectedNames;
                if (shutterId == null) {
                    shutterId = "";
                }
                names.add(shutterId);
            }
            if (item.mediaItem.getCropInfo() != null) {
                String id = item.mediaItem.getCropInfo().getId();
                Set<String> gettyIds = selectedGettyIds;
                if (id != null) {
                    gettyId = id;
                }
                gettyIds.add(gettyId);
            }
        }
    }

    /**
     * Places the tab bar below the ad container or below the app bar (rule 3 is
     * RelativeLayout.BELOW, -2 is WRAP_CONTENT). The new params replace any others the tabs had.
     */
    public final void setAdContainerVisible(boolean visible) {
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.media_picker_ad_container);
        View tabs = findViewById(R.id.pickerTabs);
        if (adContainer != null && tabs != null) {
            if (visible) {
                adContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
                params.addRule(3, R.id.media_picker_ad_container);
                tabs.setLayoutParams(params);
            } else {
                adContainer.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
                params.addRule(3, R.id.appbar);
                tabs.setLayoutParams(params);
            }
        }
    }

    /**
     * Media type 0 selects the IMAGE_ALL list and tag 1; anything else selects VIDEO_ALL and tag
     * 0. The adapter will report the item's position when it loads, and clicking the tag starts
     * that load.
     */
    public final void scrollToNavigateItem() {
        PickerStoryboardItem item = this.navigateItem;
        if (item != null) {
            MediaItemInfo mediaItem = item.mediaItem;
            String path = mediaItem.getFilePath();
            int listType = MediaType.VIDEO_ALL.value;
            int tab = 0;
            if (mediaItem.getMediaType() == 0L) {
                listType = MediaType.IMAGE_ALL.value;
                tab = 1;
            }
            deviceAdapters.get(listType).setPendingNavigation(path, new OnTabIndexListener() {
                @Override
                public void onTabIndex(int position) {
                    deviceAdapterHolder.recyclerView.scrollToPosition(position);
                }
            });
            RelativeLayout container = this.mediaTagContainer;
            if (container != null) {
                container.getChildAt(tab).callOnClick();
            }
        }
    }

    public final void prepareProject(Runnable onReady) {
        WaitingDialog dialog = new WaitingDialog.Builder(this).setDelay(300L).build();
        // CreateProjectTask builds the timeline from the storyboard and writes the project; onReady
        // runs once the write is done.
        ensureProjectInfo(new CreateProjectTask(this, getHandler(), dialog, onReady));
    }

    /**
     * For an empty storyboard, the strip hides its list, duration and button, drops its background
     * and takes a 25dp margin, and the grids get 80dp of bottom padding. Otherwise the grids get
     * 130dp. Nothing happens until all these views exist.
     */
    public final void updateStoryboardLayout(boolean emptyStoryboard) {
        if (storyboardArea != null && deviceLibraryView != null && shutterRecycler != null
                && storyboardDurationText != null && storyboardOkButton != null && storyboardRecycler != null) {
            int padding = (int) getResources().getDimension(R.dimen.t4dp);
            RelativeLayout.LayoutParams areaParams = (RelativeLayout.LayoutParams) storyboardArea.getLayoutParams();
            int bottomMargin;
            int bottomPadding;
            if (emptyStoryboard) {
                bottomMargin = (int) getResources().getDimension(R.dimen.t25dp);
                storyboardArea.setBackground(null);
                bottomPadding = (int) getResources().getDimension(R.dimen.t80dp);
                storyboardDurationText.setVisibility(View.GONE);
                storyboardOkButton.setVisibility(View.GONE);
                storyboardRecycler.setVisibility(View.GONE);
            } else {
                storyboardArea.setBackgroundColor(getResources().getColor(R.color.story_board_background));
                bottomPadding = (int) getResources().getDimension(R.dimen.t130dp);
                storyboardDurationText.setVisibility(View.VISIBLE);
                storyboardOkButton.setVisibility(View.VISIBLE);
                storyboardRecycler.setVisibility(View.VISIBLE);
                bottomMargin = 0;
            }
            areaParams.setMargins(0, 0, 0, bottomMargin);
            deviceLibraryView.setPadding(padding, 0, padding, bottomPadding);
            shutterRecycler.setPadding(padding, 0, padding, bottomPadding);
        }
    }

    /**
     * Updates the button state, the tip and the total time, with durations in microseconds.
     * Example: clips of 2,500,000 and 1,750,000 give 2500 + 1750 = 4250 ms, which becomes 4
     * seconds after integer division.
     */
    public final void updateStoryboardInfo() {
        if (storyboardTipText != null && storyboardOkButton != null && storyboardDurationText != null) {
            boolean isStoryboardEmpty;
            if (storyboardItems.size() == 0) {
                isStoryboardEmpty = true;
            } else {
                isStoryboardEmpty = false;
            }
            storyboardOkButton.setEnabled(storyboardItems.size() > 0);
            String tip = isStoryboardEmpty
                    ? storyboardTipText.getContext().getString(R.string.select_tap_to_add_clip)
                    : storyboardTipText.getContext()
                    .getString(R.string.drag_to_reorder, Integer.valueOf(storyboardItems.size()));
            storyboardTipText.setText(tip);
            long timeMill = 0L;
            for (PickerStoryboardItem item : storyboardItems) {
                timeMill += item.timelineUnit.getDurationUs() / 1000L;
            }
            storyboardDurationText.setText(StringUtils.formatDuration(timeMill / 1000L));
            updateStoryboardLayout(isStoryboardEmpty);
        }
    }

    /**
     * Makes the strip visible and appends navigateItem unless fromEditor is set; the insert
     * notification reaches scrollListener.
     */
    public final void addNavigateItem() {
        storyboardArea.setVisibility(View.VISIBLE);
        PickerStoryboardItem item = this.navigateItem;
        if (item != null && !fromEditor) {
            storyboardItems.add(item);
            storyboardAdapterHolder.adapter.notifyItemInserted(storyboardItems.size() - 1);
        }
    }

    @Override
    public boolean containsClip(String path) {
        // Returns true when no storyboard entry has the path.
        return isNotInStoryboard(path);
    }

    /**
     * Replaces storyboardItems with one entry per main-track clip, skipping clips that
     * ofTimelineUnit cannot convert; the adapter is not notified here.
     */
    public final void loadStoryboard(Project source) {
        storyboardItems.clear();
        int clipCount = source.getClipCount(0);
        for (int i = 0; i < clipCount; i++) {
            PickerStoryboardItem item = PickerStoryboardItem.ofTimelineUnit(source.getClip(0, i));
            if (item != null) {
                storyboardItems.add(item);
            }
        }
        updateStoryboardInfo();
    }

    /**
     * What the picker does with an item the user picks: one item opens the editor when the editor
     * asked for it, GIFs are measured first, anything else joins the storyboard.
     */
    public final PickerCallback pickerCallback = new PickerCallback(this);

    @Override
    public void onMediaSelected(MediaItemInfo mediaItem) {
        // Delegates to pickerCallback.
        pickerCallback.onMediaSelected(mediaItem);
    }

    @Override
    public boolean hasMedia() {
        return selectedItem != null;
    }



    @Override
    public void onProjectUpdated(ProjectSummary info) {
    }

    @Override
    public Pair<View, PopupWindow> inflatePopup(int layoutId, ViewGroup parent) {
        View content = getLayoutInflater().inflate(layoutId, parent, false);
        // The fourth argument makes the popup focusable.
        return new Pair<>(content, new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true));
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onProjectRenamed(ProjectSummary info) {
    }

    /**
     * Static accessors that let other classes reach the picker's fields and methods.
     */
    public static void hidePreviewFrame(MediaPickerActivity activity) {
        activity.hidePreview();
    }

    public static boolean isFromEditor(MediaPickerActivity activity) {
        return activity.fromEditor;
    }

    public static List<PickerStoryboardItem> getStoryboardItems(MediaPickerActivity activity) {
        return activity.storyboardItems;
    }

    public static RecyclerBinder<PickerStoryboardAdapter> getStoryboardAdapter(MediaPickerActivity activity) {
        return activity.storyboardAdapterHolder;
    }

    public static RecyclerView getStoryboardRecycler(MediaPickerActivity activity) {
        return activity.storyboardRecycler;
    }

    public static void setHasEditedProject(MediaPickerActivity activity, boolean edited) {
        activity.hasEditedProject = edited;
    }

    public static UndoRedoButtons getStoryboardListener(MediaPickerActivity activity) {
        return activity.storyboardListener;
    }

    public static ProjectSummary getProjectInfo(MediaPickerActivity activity) {
        return activity.projectInfo;
    }

    public static File getDeeplinkFolder(MediaPickerActivity activity) {
        return activity.deeplinkFolder;
    }

    public static Handler getHandler(MediaPickerActivity activity) {
        return activity.getHandler();
    }

    public static Project buildTimeline(MediaPickerActivity activity) {
        return activity.buildTimeline();
    }

    /**
     * Creates the project (info, then the timeline written to disk) and runs the action once the
     * write is done.
     */
    public static void runAfterPreviewClose(MediaPickerActivity activity, Runnable action) {
        activity.prepareProject(action);
    }

    /** Argument keys the picker's fragments read (MediaPickerFragment: the tab types to show). */
    public interface IntentKeys {
        String USE_TABS_KEY = "mediaPicker.fragment.useTabs";
    }
}
