/*
 * Presents a four-tab music picker over one shared RecyclerView; clicking a tab starts a
 * background load and later binds a fresh adapter on the UI thread. Loaders rebuild synchronized
 * lists (categories, dzCategories, dzTracks, localTracks, storeTracks, searchResults) under each
 * list's own lock. They then post a runnable that binds only if the tab that asked is still
 * current and the fragment is still attached. Opening a grid item drills into a second level,
 * recorded in tabLoaded together with the scroll position, so the toolbar back button can rebind
 * the first level. Preview and trim events go to the host's PlaybackListener, and previews pass
 * through a purchase dialog that refreshes the list on completion. The current tab is stored on
 * pause and read back when the view is created.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.math.MathUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import d.e.a.function.Callback;
import app.loader.callback.CallbackNotifier;
import app.loader.callback.LoadCallback;
import app.recycler.RecyclerBinder;
import app.recycler.SelectListenerUtils;
import app.recycler.SelectableListAdapter;
import app.image.ThreadUtils;
import app.image.ViewHost;
import app.image.ViewUtils;
import app.res.drawable.StorageDirs;
import analytics.FlurryAgentUtils;
import app.capability.MediaProbe;
import app.capability.MediaUtils;
import app.dialog.AlertDialogs;
import app.dialog.InAppPurchaseCallbacks;
import app.ui.base.BaseActivity;
import app.ui.base.LoggingFragment;
import app.ui.list.model.AudioItem;
import app.ui.list.model.MusicGridAdapter;
import app.ui.list.model.MusicItem;
import app.ui.list.model.SoundPickerAdapter;
import app.ui.list.model.TrackListHelper;
import app.media.picker.MediaFileUtils;
import app.media.picker.MediaPickerFragment;
import app.audio.query.AudioRepository;
import app.audio.query.MediaItem;
import app.audio.query.LocalMediaItem;
import app.audio.query.ShutterAdapter;
import app.audio.query.TrackOps;
import app.audio.clip.SoundCallbacks;
import app.audio.clip.SoundCategory;
import app.audio.clip.SoundClip;
import app.audio.clip.SoundLibrary;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.settings.AppSettings;
import app.gallery.source.AudioStoreLoader;
import app.music.MediaItemInfo;
import app.core.ScrollPosition;
import app.core.TimeFormat;
import app.core.TimeFormatter;
import app.audio.recorder.Toaster;
import app.api.common.DataWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Implements ViewHost and TimeFormat by forwarding every method to the static helpers in ViewUtils
 * and TimeFormatter, passing itself as the first argument.
 */
public class AudioPickerFragment extends LoggingFragment implements ViewHost, TimeFormat {
    /**
     * Passed to executeOnExecutor by the store, artwork and search tasks, so they do not queue
     * behind one another on AsyncTask's default serial executor.
     */
    public static final ExecutorService executor = ThreadUtils.cachedExecutor;
    /**
     * readArguments replaces this with DZ when the dz argument is true and BGM otherwise; every
     * SoundLibrary load passes it on.
     */
    public SoundLibrary.SoundType mediaType = SoundLibrary.SoundType.BGM;
    /**
     * When set, this switches to the linear tab layout, clamps the tab index to the first two
     * tabs, and gives every track adapter maxDuration.
     */
    public boolean isDz;
    /**
     * Together with isDz, this makes tab 0 show a category grid instead of one flat, name-sorted
     * clip list.
     */
    public boolean isBgmCategory;
    /**
     * Together with isDz, this makes tab 1 show the downloaded categories as a grid instead of the
     * merged local track list.
     */
    public boolean isBgmDownload;
    /**
     * Holds the last genre result given to genreCallback, which is null after a failed fetch.
     */
    public DataWrapper genreData;
    public final SoundLibrary repository = new SoundLibrary();
    /**
     * Set in onAttach, either from the activity or from its PlaybackHost; every use checks it for
     * null first.
     */
    public PlaybackListener listener;
    public AudioStoreLoader audioLoader;
    public AudioRepository genreLoader = new AudioRepository();
    /**
     * Handed to setMaxDuration on the track adapters only when isDz is true; otherwise the
     * adapters keep their own default.
     */
    public final long maxDuration = 100000L;
    public RecyclerView recycler;
    /**
     * Every tab switch or drill-down builds a new binder and stores it in one of these fields.
     * Purchase dialogs, search progress and onPause act on whatever downloadAdapter holds at that
     * moment.
     */
    public RecyclerBinder<SoundPickerAdapter<?>> downloadAdapter;
    public RecyclerBinder<MusicGridAdapter<?>> genreAdapter;
    public RecyclerBinder<MusicGridAdapter<?>> musicAdapter;
    public RecyclerBinder<ShutterAdapter> playerAdapter;
    public View hintView;
    public Button hintAction;
    public TextView hintMessage;
    /**
     * Kept so that the next call can cancel the previous store load before starting another.
     */
    public AsyncTask<Void, app.music.MusicItem, Void> storeTask;
    /**
     * Kept so that startSearch can cancel a running search before starting a new one.
     */
    public AsyncTask<Void, MediaItemInfo, Void> searchTask;
    /**
     * Holds the first-level scroll position of each tab, keyed by tab index; it is written when
     * the user drills in and read back on the way out.
     */
    public SparseArray<ScrollPosition> scrollStates = new SparseArray<>();
    /**
     * Index into tabTypes, tabViews and tabLoaded. Every posted bind compares it with its own tab,
     * so results for a tab the user has already left are dropped.
     */
    public int currentTab = 0;
    /**
     * Maps each tab index to the type that showTab switches on; the values equal their indices.
     */
    public int[] tabTypes = {0, 1, 2, 3};
    /**
     * tabLoaded[i] is true while tab i shows its second level. restoreTabState clears it when back
     * is pressed.
     */
    public boolean[] tabLoaded = new boolean[tabTypes.length];
    public View[] tabViews;
    public ViewGroup tabsGroup;
    /**
     * Collections.synchronizedList uses the wrapper itself as its lock, so the synchronized blocks
     * on these lists also exclude the single calls that loader callbacks make on them.
     */
    public final List<SoundCategory> categories = Collections.synchronizedList(new ArrayList<>());
    public final List<SoundCategory> dzCategories = Collections.synchronizedList(new ArrayList<>());
    public final List<MusicItem> storeTracks = Collections.synchronizedList(new ArrayList<>());
    public final List<AudioItem> searchResults = Collections.synchronizedList(new ArrayList<>());
    public final List<SoundClip> dzTracks = Collections.synchronizedList(new ArrayList<>());
    public final List<SoundClip> localTracks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Receives the sorted genre names for logging; the grid is built from a separate MediaItem
     * list.
     */
    public List<String> genres = new ArrayList<>();
    /**
     * Receives the genre list requested by loadGenres and turns it into the genre grid.
     */
    final Callback<DataWrapper> genreCallback = new Callback<DataWrapper>() {

        @Override
        public void onResult(DataWrapper result) {
            // The result can arrive after the fragment has been detached; with no activity there
            // are no views to update, so nothing is done.
            if (getActivity() == null) {
                return;
            }
            AudioPickerFragment.this.genreData = result;
            // A null result means the fetch failed: the empty hint is shown and showPlaybackError
            // picks a message based on whether the network is available.
            if (result == null) {
                AudioPickerFragment.this.hideQueryingIndicator();
                AudioPickerFragment.this.showEmptyHint(true);
                AudioPickerFragment.this.showPlaybackError();
                return;
            }
            ArrayList<String> tempList = new ArrayList<>();
            ArrayList<MediaItem> tempMusicItems = new ArrayList<>();
            for (String currentGenre : AudioPickerFragment.this.genreData.data) {
                // Entries containing ">" are skipped, so they end up in neither the name list nor
                // the grid.
                if (currentGenre.contains(">")) {
                    continue;
                }
                tempList.add(currentGenre);
                MediaItem genre = new MediaItem();
                genre.path = currentGenre;
                // selected shows whether the loader still reports the genre as unread; bindGenres
                // clears it when the genre is opened.
                genre.selected = AudioPickerFragment.this.genreLoader.isUnread(currentGenre);
                tempMusicItems.add(genre);
            }
            // Only the name list is sorted. tempMusicItems keeps the order of result.data, and
            // that order is what the grid shows.
            Collections.sort(tempList);
            AudioPickerFragment.this.genres.clear();
            AudioPickerFragment.this.genres.addAll(tempList);
            AudioPickerFragment.this.logErrorFormatted("Genre = %s", AudioPickerFragment.this.genres);
            AudioPickerFragment.this.bindGenres(AudioPickerFragment.this.recycler, tempMusicItems);
            AudioPickerFragment.this.hideQueryingIndicator();
        }
    };

    public AudioPickerFragment() {
    }

    /**
     * Tolerates a layout without the indicator, and only changes the visibility when the indicator
     * is currently VISIBLE.
     */
    public void hideQueryingIndicator() {
        View indicator = this.findViewById2(R.id.internet_querying);
        if (indicator != null && indicator.getVisibility() == View.VISIBLE) {
            indicator.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a first-level grid item is opened. The scroll position must be saved here,
     * before the caller swaps in the second-level adapter; otherwise the position of the new list
     * would be stored. The tab bar is hidden while the second level is shown.
     */
    public final void onTabLoaded(int index, final String tab) {
        tabLoaded[index] = true;
        saveScrollState(index, recycler);
        tabsGroup.setVisibility(View.GONE);
        setTitle(tab);
    }

    /**
     * Builds tab 0's flat list: every clip of every category in one list, sorted by name, with
     * missing downloads filtered out.
     */
    public final void loadDzTracks() {
        this.showQueryingIndicator();
        this.repository.loadCategoryList(this.mediaType, new SoundLibrary.CategoryCallback() {

            private void showTracks() {
                AudioPickerFragment.this.showDzTracksAsync(AudioPickerFragment.this.recycler);
                AudioPickerFragment.this.hideQueryingIndicator();
            }

            @Override
            public void onProgress(int percent) {
                // Load progress is shown as a snackbar on the fragment's view.
                Toaster.showSnackbar(AudioPickerFragment.this.getView(), percent);
            }

            @Override
            public void onSuccess(ArrayList<SoundCategory> categoryList) {
                // The whole rebuild happens under the list lock, so a bind running on the UI
                // thread never sees a half-filled list.
                List list = dzTracks;
                synchronized (list) {
                    AudioPickerFragment.this.dzTracks.clear();
                    if (categoryList != null) {
                        for (SoundCategory soundCategory : categoryList) {
                            ArrayList<SoundClip> clips = soundCategory.getClips();
                            for (SoundClip clip : clips) {
                                // downloaded clips whose file is gone are left out
                                boolean pathValid = !clip.hasLocalPath() ? true : new File(clip.getUri()).exists();
                                if (!pathValid) continue;
                                AudioPickerFragment.this.dzTracks.add(clip);
                            }
                        }
                        // String.compareTo is case-sensitive, so "Zed" sorts before "alpha". A
                        // null categoryList leaves the list empty, which then shows the empty
                        // hint.
                        Collections.sort(AudioPickerFragment.this.dzTracks, (a, b) -> a.name().compareTo(b.name()));
                    }
                }
                // Binding is posted to the UI thread only after the lock has been released.
                App.runOnUiThread(() -> showTracks());
            }

            @Override
            public void onError(Exception e) {
                AudioPickerFragment.this.hideQueryingIndicator();
                e.printStackTrace();
                // On failure the list is emptied, so the tab shows the empty hint instead of clips
                // from an earlier load.
                synchronized (AudioPickerFragment.this.dzTracks) {
                    AudioPickerFragment.this.dzTracks.clear();
                    AudioPickerFragment.this.showDzTracksAsync(AudioPickerFragment.this.recycler);
                }
            }
        });
    }

    /**
     * The placement id is read when the purchase completes, so it reflects the tab that is current
     * at that moment.
     */
    public final void onPurchaseComplete() {
        FlurryAgentUtils.logIapPurchasePage(this.getPlacementId());
    }

    /**
     * Only a GONE indicator is made visible, so an INVISIBLE one stays hidden.
     */
    public void showQueryingIndicator() {
        View indicator = this.findViewById2(R.id.internet_querying);
        if (indicator != null && indicator.getVisibility() == View.GONE) {
            indicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Resolves the listener: an activity that implements PlaybackListener is used directly, and
     * otherwise a PlaybackHost supplies one.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PlaybackListener) {
            this.listener = (PlaybackListener) activity;
        } else if (activity instanceof PlaybackHost) {
            PlaybackHost host = (PlaybackHost) activity;
            this.listener = host.getPlaybackListener();
        }
        // Runs on every attach, whether or not a listener was found.
        this.notifyHost(true, null);
    }

    /**
     * Loads tab 2's albums from audioLoader on the shared executor and schedules the grid bind
     * when the list arrives.
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadStoreTracks() {
        // Cancelling the earlier task first keeps only the newest request active.
        if (this.storeTask != null) {
            this.storeTask.cancel(true);
        }
        this.storeTask = new AsyncTask<Void, app.music.MusicItem, Void>() {

            // Invoked by audioLoader.loadAlbums. Only onResult triggers a bind, and the other
            // hooks forward to CallbackNotifier.
            final LoadCallback<app.music.MusicItem> callback = new LoadCallback() {

                @Override
                public void onError(Exception e) {
                    List list = storeTracks;
                    synchronized (list) {
                        // A failure only empties storeTracks; nothing is rebound, so the tab keeps
                        // whatever adapter it already had.
                        storeTracks.clear();
                    }
                }

                @Override
                public void onResult(List track) {
                    List list = storeTracks;
                    synchronized (list) {
                        // The contents are replaced under the lock, and the bind is scheduled
                        // after the lock has been released.
                        storeTracks.clear();
                        storeTracks.addAll(track);
                    }
                    AudioPickerFragment.this.scheduleStoreTracks(recycler);
                }

                @Override
                public void onStart() {
                    CallbackNotifier.notifyStart(this);
                }

                @Override
                public void onCursor(int count, Cursor cursor) {
                    CallbackNotifier.notifyCursor(this, count, cursor);
                }

                @Override
                public void onUpdate(int fromIndex, int count, Object item) {
                    CallbackNotifier.notifyUpdate(this, fromIndex, count, item);
                }
            };

            @Override
            public Void doInBackground(Void ... f) {
                audioLoader.loadAlbums(callback);
                return null;
            }

            // Empty, because binding is driven by the callback's onResult and not by the task
            // finishing.
            @Override
            public void onPostExecute(Void result) {
            }
        }.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Saves the first visible item and its top offset under stateKey. For example, item 12 with
     * its top at -40 px is stored as ScrollPosition(12, -40). A null view, a layout manager that
     * is not a LinearLayoutManager, or an empty list leaves any earlier entry unchanged.
     */
    public final void saveScrollState(int stateKey, RecyclerView scrollView) {
        if (scrollView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = scrollView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
        // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no item is laid
        // out.
        if (firstVisibleItem < 0) {
            return;
        }
        View firstVisibleView = linearLayoutManager.findViewByPosition(firstVisibleItem);
        int scrollOffset = (int) firstVisibleView.getY();
        ScrollPosition state = new ScrollPosition(firstVisibleItem, scrollOffset);
        this.scrollStates.put(stateKey, state);
    }

    @SuppressLint("StaticFieldLeak")
    public final void scheduleStoreTracks(RecyclerView recyclerView) {
        App.runOnUiThread(() -> this.bindStoreTracks(recyclerView));
    }

    /**
     * Builds tab 0's category grid when isDz or isBgmCategory is set, with the querying indicator
     * shown until the bind is posted.
     */
    public final void loadDzCategories() {
        this.showQueryingIndicator();
        this.repository.loadCategoryList(this.mediaType, new SoundLibrary.CategoryCallback() {

            private void showCategories() {
                AudioPickerFragment.this.showCategoriesAsync(AudioPickerFragment.this.recycler);
                AudioPickerFragment.this.hideQueryingIndicator();
            }

            @Override
            public void onProgress(int percent) {
                Toaster.showSnackbar(AudioPickerFragment.this.getView(), percent);
            }

            @Override
            public void onError(Exception e) {
                AudioPickerFragment.this.hideQueryingIndicator();
                e.printStackTrace();
                // The failure path also posts a bind, so the empty hint replaces the spinner.
                synchronized (AudioPickerFragment.this.categories) {
                    AudioPickerFragment.this.categories.clear();
                    AudioPickerFragment.this.showCategoriesAsync(AudioPickerFragment.this.recycler);
                }
            }

            @Override
            public void onSuccess(ArrayList<SoundCategory> categoryList) {
                List list = categories;
                synchronized (list) {
                    AudioPickerFragment.this.categories.clear();
                    // The new categories replace the old ones completely; the CategoryRunnable
                    // bind reads this same list.
                    AudioPickerFragment.this.categories.addAll(categoryList);
                }
                App.runOnUiThread(() -> showCategories());
            }
        });
    }

    /**
     * Opens the purchase gate for adapter; on completion the adapter is refreshed and the purchase
     * page is logged.
     */
    public final void requirePurchaseAndPlay(final RecyclerView.Adapter adapter) {
        this.requirePurchaseDialog(adapter, () -> this.onPurchaseComplete());
    }

    /**
     * Moves showDzCategoriesAsync onto the UI thread; that method checks the tab and the
     * attachment itself.
     */
    public final void scheduleDzCategories(RecyclerView recyclerView) {
        App.runOnUiThread(() -> this.showDzCategoriesAsync(recyclerView));
    }

    /**
     * Loads the downloaded categories for tab 1's grid. Unlike the other loaders, it does not show
     * the querying indicator.
     */
    public final void loadDownloadCategories() {
        this.repository.loadDownloadedCategoryList(this.mediaType, new SoundLibrary.CategoryCallback() {

            @Override
            public void onProgress(int percent) {
                Toaster.showSnackbar(AudioPickerFragment.this.getView(), percent);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                synchronized (AudioPickerFragment.this.dzCategories) {
                    AudioPickerFragment.this.dzCategories.clear();
                    // An empty list still triggers a bind, so the empty hint is shown.
                    AudioPickerFragment.this.scheduleDzCategories(AudioPickerFragment.this.recycler);
                }
            }

            @Override
            public void onSuccess(ArrayList<SoundCategory> categoryList) {
                List list = dzCategories;
                synchronized (list) {
                    AudioPickerFragment.this.dzCategories.clear();
                    AudioPickerFragment.this.dzCategories.addAll(categoryList);
                }
                // Scheduled outside the lock; showDzCategoriesAsync takes the lock itself when it
                // runs.
                AudioPickerFragment.this.scheduleDzCategories(AudioPickerFragment.this.recycler);
            }
        });
    }

    /**
     * Shows the empty hint with a message and an action button that jumps to the first tab; false
     * hides the whole hint.
     */
    public final void showEmptyDz(boolean isEmpty) {
        if (isEmpty) {
            this.hintView.setVisibility(View.VISIBLE);
            this.hintMessage.setVisibility(View.VISIBLE);
            this.hintMessage.setText(this.getString(R.string.media_picker_music_empty_hint_msg));
            this.hintAction.setVisibility(View.VISIBLE);
            this.hintAction.setText(this.getString(R.string.audio_picker_tab_free));
            // The action button simulates a click on tab 0, which runs that tab's normal load.
            this.hintAction.setOnClickListener(view -> this.clickFirstTab(view));
        } else {
            this.hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the "not found" message. The action button is made INVISIBLE, not GONE, so it keeps
     * its space in the layout.
     */
    public final void showEmptyHint(boolean isEmpty) {
        if (isEmpty) {
            this.hintView.setVisibility(View.VISIBLE);
            this.hintAction.setVisibility(View.INVISIBLE);
            this.hintMessage.setText(this.getString(R.string.media_not_found));
        } else {
            this.hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before any tab click or hint call, because those methods use hintView, hintAction
     * and hintMessage without a null check.
     */
    public final void setupHint() {
        this.hintView = this.findViewById2(R.id.audioPickerHint);
        this.hintAction = (Button) this.hintView.findViewById(R.id.view_hint_action);
        this.hintMessage = (TextView) this.hintView.findViewById(R.id.view_hint_msg);
        this.hintMessage.setTextColor(-16777216);
    }

    /**
     * Example: BGM on tab 3 gives 17, BGM on tabs 0 to 2 gives 13, and any other sound type gives
     * 14. The value goes to the analytics calls around the purchase dialog.
     */
    public final int getPlacementId() {
        if (this.mediaType == SoundLibrary.SoundType.BGM) {
            return this.currentTab == tabTypes.length - 1 ? 17 : 13;
        }
        return 14;
    }

    /**
     * Lists the audio files in the storage folder returned by StorageDirs.getShutterstockPath(2);
     * loadLocalTracks merges them into tab 1's list.
     */
    public final File[] listLocalFiles() {
        return MediaFileUtils.listMediaFiles(StorageDirs.getShutterstockPath(2), MediaProbe.MediaType.AUDIO);
    }

    /**
     * Does nothing when the layout has no toolbar title view.
     */
    public final void setTitle(CharSequence title) {
        TextView textView = (TextView) this.findViewById2(R.id.topToolbarTitle);
        if (textView != null) {
            textView.setText(title);
        }
    }

    /**
     * Handles the toolbar back button. If a drilled-in tab was restored, true is passed to
     * listener.onBackRequested, so the host can tell a handled back press from one that should
     * leave the picker.
     */
    public void notifyTabBack() {
        boolean notified = this.restoreTabState();
        if (this.listener != null) {
            this.listener.onBackRequested(notified);
        }
    }

    /**
     * Chosen again on every showTab, which undoes the item title set by onTabLoaded.
     */
    public final String getToolbarTitle() {
        return this.getString(this.isDz ? R.string.audio_picker_toolbar_title2 : R.string.audio_picker_toolbar_title);
    }

    /**
     * Order matters here: the recycler and the hint views must exist, and bindTabs must have
     * clamped currentTab, before the simulated click starts the first load.
     */
    public final void setupViews() {
        this.recycler = (RecyclerView) this.findViewById2(R.id.audioPickerRecycler);
        this.recycler.setItemAnimator(null);
        this.setupHint();
        this.setupTabs();
        // The simulated click on the saved tab runs onTabClicked, which starts that tab's load.
        this.tabViews[this.currentTab].callOnClick();
    }

    /**
     * Posts tab 1's flat track list bind. The runnable reads localTracks under its lock, shows the
     * empty hint when it is empty, and uses the list itself as the adapter's data.
     */
    public final void showLocalTracksAsync(RecyclerView recyclerView) {
        App.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Index 1 is tab 1. The bind is dropped if the user has switched tabs or the
                // fragment is detached.
                if (currentTab != tabTypes.length - 3 || getActivity() == null) {
                    return;
                }
                List midItems = localTracks;
                // Held while the adapter is created and the list is assigned, so a reload cannot
                // change localTracks during the bind.
                synchronized (midItems) {
                    this.updateEmptyState();
                    AudioPickerFragment.this.downloadAdapter = new RecyclerBinder<>(recyclerView, true);
                    List tracks = AudioPickerFragment.this.localTracks;
                    SoundPickerAdapter adapter = new SoundPickerAdapter<SoundClip>() {

                        @Override
                        public Activity getActivity() {
                            return AudioPickerFragment.this.getActivity();
                        }
                    };
                    if (isDz) {
                        // Duration limit applies only in DZ mode.
                        adapter.setMaxDuration(maxDuration);
                    }
                    // Trimming is enabled according to the ALLOW_TRY_BEFORE_BUY remote config
                    // flag.
                    adapter.setTrimming(RemoteConfig.getBoolean(RemoteConfigKey.ALLOW_TRY_BEFORE_BUY));
                    adapter.setItems(tracks);
                    adapter.setListener(new SoundPickerAdapter.SoundPickerListener() {

                        @Override
                        public void onPositionSelected(int position) {
                            Toaster.showSnackbar(AudioPickerFragment.this.getView(), position);
                        }

                        @Override
                        public void onPreviewRequested() {
                            // Reads downloadAdapter when the preview is requested, so the purchase
                            // result refreshes whichever track list is bound at that time.
                            AudioPickerFragment.this.requirePurchaseAndPlay(downloadAdapter.adapter);
                        }

                        @Override
                        public void onTrimConfirmed(AudioItem item, long currentTime, long duration) {
                            // Trim results go to the host only when a listener was found in
                            // onAttach.
                            if (listener != null) {
                                listener.onProgress(item, currentTime, duration);
                            }
                        }

                        @Override
                        public void onTagChanged(String tag) {
                            Toaster.showSnackbarText(AudioPickerFragment.this.getView(), tag);
                        }

                        // Returns the shared localTracks list, the same object the adapter
                        // displays.
                        @Override
                        public List<SoundClip> getItems() {
                            return tracks;
                        }

                        @Override
                        public void onItemRemoved(SoundClip removed) {
                            TrackListHelper.attach(this, removed);
                        }

                        @Override
                        public void onItemClick(Object item, Object holder, int position) {
                            SelectListenerUtils.dispatchItemClick(this, item, holder, position);
                        }
                    });
                    AudioPickerFragment.this.downloadAdapter.setAdapter(adapter);
                }
            }

            // An empty localTracks shows the hint whose action button leads to tab 0.
            public final void updateEmptyState() {
                AudioPickerFragment.this.showEmptyDz(AudioPickerFragment.this.localTracks.size() == 0);
            }
        });
    }

    /**
     * Builds tab 1's flat list from the clips of every downloaded category plus the audio files
     * found on disk, sorted by name.
     */
    public final void loadLocalTracks() {
        this.repository.loadDownloadedCategoryList(this.mediaType, new SoundLibrary.CategoryCallback() {

            @Override
            public void onProgress(int percent) {
                Toaster.showSnackbar(AudioPickerFragment.this.getView(), percent);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                synchronized (localTracks) {
                    localTracks.clear();
                    AudioPickerFragment.this.showLocalTracksAsync(AudioPickerFragment.this.recycler);
                }
            }

            @Override
            public void onSuccess(ArrayList<SoundCategory> categoryList) {
                List list = localTracks;
                synchronized (list) {
                    localTracks.clear();
                    if (categoryList != null) {
                        for (SoundCategory soundCategory : categoryList) {
                            ArrayList<SoundClip> clips = soundCategory.getClips();
                            // A category without a clip list adds nothing.
                            if (clips == null) continue;
                            localTracks.addAll(clips);
                        }
                    }
                    // Each file becomes a SoundClip through toTrackItem. A null array, for example
                    // when the folder is missing, adds nothing.
                    File[] localFiles = listLocalFiles();
                    if (localFiles != null) {
                        for (int i = 0; i < localFiles.length; ++i) {
                            SoundClip clip = AudioPickerFragment.this.toTrackItem(localFiles[i]);
                            localTracks.add(clip);
                        }
                    }
                    // The same case-sensitive name order as tab 0: downloaded clips and files
                    // found on disk end up interleaved.
                    Collections.sort(localTracks, (a, b) -> a.name().compareTo(b.name()));
                }
                // The bind is posted after the lock has been released.
                AudioPickerFragment.this.showLocalTracksAsync(AudioPickerFragment.this.recycler);
            }
        });
    }

    /**
     * A tab with no saved position keeps the scroll position it currently has.
     */
    public final void restoreScrollState(int stateKey, RecyclerView scrollView) {
        ScrollPosition state = this.scrollStates.get(stateKey);
        if (state != null) {
            state.applyTo(scrollView);
        }
    }

    /**
     * DZ mode shows the linear tab strip and hides the stacked one, or the other way round;
     * bindTabs then wires up only the visible strip.
     */
    public final void setupTabs() {
        View tabsStacked = this.findViewById2(R.id.audioPickerTabs);
        View tabsLinear = this.findViewById2(R.id.audioPickerTabsLinear);
        if (this.isDz) {
            tabsStacked.setVisibility(View.GONE);
            tabsLinear.setVisibility(View.VISIBLE);
        } else {
            tabsStacked.setVisibility(View.VISIBLE);
            tabsLinear.setVisibility(View.GONE);
        }
        this.bindTabs(this.isDz ? tabsLinear : tabsStacked);
    }

    /**
     * Collects the four tab views by id into slots 0 to 3 and gives each one a click handler that
     * carries its index.
     */
    public final void bindTabs(View tabGroup) {
        this.tabViews = new View[tabTypes.length];
        this.tabViews[tabViews.length - 4] = tabGroup.findViewById(R.id.audioPickerStore);
        this.tabViews[tabViews.length - 3] = tabGroup.findViewById(R.id.audioPickerDownload);
        this.tabViews[tabViews.length - 2] = tabGroup.findViewById(R.id.audioPickerLocal);
        this.tabViews[tabViews.length - 1] = tabGroup.findViewById(R.id.audioPickerShutter);
        // View.findViewById also matches the view it is called on, so in the stacked layout
        // tabsGroup is tabGroup itself.
        this.tabsGroup = (ViewGroup) tabGroup.findViewById(R.id.audioPickerTabs);
        for (int i = 0; i < this.tabViews.length; ++i) {
            View tabView = this.tabViews[i];
            // Tabs missing from the inflated strip get no click handler.
            if (tabView == null) continue;
            final int index = i;
            // index is copied into a final local, so each lambda keeps its own tab number.
            tabView.setOnClickListener(view -> this.onTabClicked(index, this.tabsGroup, view));
        }
        if (this.isDz) {
            // only the first two tabs exist in this mode
            this.currentTab = MathUtils.clamp(this.currentTab, tabTypes.length - 4, tabTypes.length - 3);
        }
    }

    /**
     * Used by the empty-hint action button to switch to tab 0.
     */
    private void clickFirstTab(View view) {
        this.tabViews[tabTypes.length - 4].callOnClick();
    }

    /**
     * A page saved by onPause takes priority. Without one, a tab is chosen from isDz: 3 when it is
     * false.
     */
    public final void restoreTab() {
        AppSettings settings = new AppSettings();
        if (settings.hasAudioPickerPage()) {
            this.currentTab = settings.getAudioPickerPage();
        } else {
            // isDz is read here before readArguments has applied the arguments, so it holds the
            // field's value from before onViewCreated.
            this.currentTab = this.isDz ? settings.getAudioPickerPage() : 3;
        }
    }

    /**
     * The navigation icon runs the same back handling as notifyTabBack.
     */
    public final void setupToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById2(R.id.topToolbarId);
        toolbar.setNavigationOnClickListener(view -> this.onNavigationClick(view));
    }

    /**
     * Order matters: the loader must exist before any tab loads, and the saved tab and the
     * arguments must be known before setupViews clicks a tab.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.audioLoader = new AudioStoreLoader(this.getContext());
        this.restoreTab();
        this.readArguments();
        this.setupViews();
        this.setupToolbar();
        this.setTitle(this.getToolbarTitle());
    }

    /**
     * Handles a tab click: it records the new tab, marks the tab as selected, scrolls it into view
     * and starts that tab's load.
     */
    private void onTabClicked(int type, ViewGroup tabGroup, View clicked) {
        boolean sameTabClicked = this.currentTab == type;
        // Read before selectChild changes the selection; together with sameTabClicked it detects a
        // second tap on tab 3.
        boolean tabSelectedBefore = clicked.isSelected();
        this.currentTab = type;
        this.selectChild(tabGroup, clicked);
        this.scrollTabIntoView(clicked, tabGroup);
        switch (type) {
            // Tab 0 shows either categories or a flat clip list, as chosen by loadDzTab.
            case 0: {
                this.loadDzTab();
                break;
            }
            // Tab 1 shows either downloaded categories or local tracks, as chosen by
            // loadTabContent.
            case 1: {
                this.loadTabContent();
                break;
            }
            case 3: {
                // A second tap on the already selected tab 3 shows the disclaimer and does not
                // reload the genres.
                if (sameTabClicked && tabSelectedBefore) {
                    this.showDisclaimer();
                    break;
                }
                this.loadGenres();
                break;
            }
            // Reached by tab 2.
            default: {
                this.loadStoreTracks();
            }
        }
        // Hidden on every switch; a loader that finds its list empty shows the hint again.
        this.hintView.setVisibility(View.GONE);
    }

    /**
     * DZ mode or the bgm download flag selects the downloaded-category grid. Otherwise the flat
     * merge of downloads and files on disk is used.
     */
    public final void loadTabContent() {
        if (this.isDz || this.isBgmDownload) {
            this.loadDownloadCategories();
        } else {
            this.loadLocalTracks();
        }
    }

    /**
     * DZ mode or the bgm category flag selects the category grid bound by CategoryRunnable.
     * Otherwise the flat dzTracks list is used.
     */
    public final void loadDzTab() {
        if (this.isDz || this.isBgmCategory) {
            this.loadDzCategories();
        } else {
            this.loadDzTracks();
        }
    }

    /**
     * Returns true and rebinds the first level only when the current tab is drilled in. It then
     * clears the flag and shows the tab bar again, so a second back press returns false.
     */
    public final boolean restoreTabState() {
        if (this.tabLoaded[this.currentTab]) {
            // showTab reattaches the grid binder kept from before the drill-down and restores its
            // saved scroll position.
            this.showTab(tabTypes[this.currentTab]);
            this.tabLoaded[this.currentTab] = false;
            this.tabsGroup.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private void onNavigationClick(View v) {
        this.notifyTabBack();
    }

    /**
     * Registers a purchase callback with the listener and logs the trigger with the current
     * placement id. Without a listener, nothing is logged or registered, and nextTask never runs.
     */
    public final void requirePurchaseDialog(final RecyclerView.Adapter adapter, final Runnable nextTask) {
        if (this.listener != null) {
            FlurryAgentUtils.logIapDialogTrigger(this.getPlacementId());
            this.listener.setCallback(new InAppPurchaseDialog.PurchaseCallback() {

                @Override
                public void onComplete() {
                    // The adapter is refreshed first, so items that are now unlocked redraw, and
                    // only then does the follow-up run.
                    adapter.notifyDataSetChanged();
                    if (nextTask != null) {
                        nextTask.run();
                    }
                }

                @Override
                public void onRetry() {
                    // The remaining purchase events are forwarded unchanged to the
                    // InAppPurchaseCallbacks helpers.
                    InAppPurchaseCallbacks.onRetry(this);
                }

                @Override
                public void onRestoreStart() {
                    InAppPurchaseCallbacks.onRestoreStart(this);
                }

                @Override
                public void onCancel2() {
                    InAppPurchaseCallbacks.onCancel(this);
                }

                @Override
                public void onDismiss2() {
                    InAppPurchaseCallbacks.onDismiss(this);
                }

                @Override
                public void onError(int result) {
                    InAppPurchaseCallbacks.onError(this, result);
                }
            });
        }
    }

    /**
     * Scrolls the enclosing HorizontalScrollView only as far as needed. Example: with scrollX 100
     * and width 300, a tab spanning 50 to 120 scrolls to 50, and a tab spanning 380 to 450 scrolls
     * to 150. A tab already fully inside the view, or a parent that is not a HorizontalScrollView,
     * causes no scrolling.
     */
    public final void scrollTabIntoView(View tab, ViewGroup tabGroup) {
        if (tab != null && tabGroup != null) {
            ViewParent parent = tabGroup.getParent();
            if (parent instanceof HorizontalScrollView) {
                HorizontalScrollView scrollView = (HorizontalScrollView) parent;
                int scrollX = scrollView.getScrollX();
                int width = scrollView.getWidth();
                int left = tab.getLeft();
                int right = tab.getRight();
                int top = tab.getTop();
                if (left < scrollX) {
                    scrollView.smoothScrollTo(left, top);
                } else if (right > scrollX + width) {
                    scrollView.smoothScrollTo(right - width, top);
                }
            }
        }
    }

    /**
     * Shown only when the fragment is attached, because the dialog needs the activity.
     */
    public final void showDisclaimer() {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialogs.MessageDialogBuilder(activity, this.getString(R.string.disclaimer_of_shutterstock_music_content)).setTitle(this.getString(R.string.disclaimer_of_shutterstock_title)).showOnUiThread();
    }

    /**
     * Forwards the flag and the follow-up to BaseActivity.saveFlagAsync; other activity types
     * ignore it.
     */
    public final void notifyHost(boolean result, final Runnable next) {
        FragmentActivity host = this.getActivity();
        if (host instanceof BaseActivity) {
            BaseActivity base = (BaseActivity) host;
            base.saveFlagAsync(result, next);
        }
    }

    /**
     * Cancels any running search and starts a new SearchTask that rebinds the track list and fills
     * searchResults with the hits as they arrive.
     */
    @SuppressLint("StaticFieldLeak")
    public final void startSearch(final RecyclerView recyclerView, String query) {
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
        }
        this.searchTask = new SearchTask(this, recyclerView, query).executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Clears the track selection so it does not survive a pause, then stores the current tab for
     * restoreTab.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.downloadAdapter != null) {
            this.downloadAdapter.adapter.clearSelection();
        }
        AppSettings settings = new AppSettings();
        settings.setAudioPickerPage(this.currentTab);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The returned view is not attached to container, as the Fragment contract requires.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_picker, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The indicator is hidden again by genreCallback on both the success path and the null path.
     */
    public final void loadGenres() {
        this.showQueryingIndicator();
        this.genreLoader.fetchGenres(this.genreCallback);
    }

    /**
     * Binds the genre grid. Opening a genre marks it as read and swaps in a ShutterAdapter for
     * that genre's tracks, held in playerAdapter.
     */
    public final void bindGenres(final RecyclerView recyclerView, List<MediaItem> items) {
        this.genreAdapter = new RecyclerBinder<>(recyclerView, 2);
        final MusicGridAdapter adapter = new GenreListAdapter(this);
        adapter.setItems(items);
        adapter.setListener(new SelectableListAdapter.SelectListener() {

            @Override
            public void onItemClick(Object item, Object holder, int position) {
                this.handleClick((MediaItem) item, (MusicGridAdapter.MusicGridViewHolder) holder, position);
            }

            public void handleClick(MediaItem genre, MusicGridAdapter.MusicGridViewHolder viewHolder, int position) {
                // Tab 3 is marked as drilled in and its grid scroll position is saved before the
                // track list replaces the grid.
                AudioPickerFragment.this.onTabLoaded(3, genre.getTitle());
                // The unread state is cleared both in the loader and on the tile, and only the
                // clicked row is redrawn.
                AudioPickerFragment.this.genreLoader.setUnread(genre.path, false);
                genre.selected = false;
                adapter.notifyItemChanged(position);
                final ShutterAdapter shutterAdapter = new ShutterAdapter(AudioPickerFragment.this.getActivity());
                shutterAdapter.setSourceType(2);
                shutterAdapter.setGenre(genre.path);
                shutterAdapter.setQuery("");
                shutterAdapter.setListener(new ShutterAdapter.ShutterListener() {

                    @Override
                    public void onPreviewRequested() {
                        // The purchase gate refreshes shutterAdapter and has no follow-up task.
                        AudioPickerFragment.this.requirePurchaseDialog(shutterAdapter, null);
                    }

                    @Override
                    public void onTrimConfirmed(LocalMediaItem track, long currentTime, long duration) {
                        // Trim results go to the host only when a listener was found in onAttach.
                        if (listener != null) {
                            listener.onProgress(track, currentTime, duration);
                        }
                    }

                    @Override
                    public void onPositionSelected(int index) {
                        SelectListenerUtils.dispatchPositionSelected(this, index);
                    }

                    @Override
                    public void onListChanged(List list) {
                        TrackOps.setClipList(this, list);
                    }

                    @Override
                    public void onOptionProgress(LocalMediaItem track, ShutterAdapter.ShutterHolder option, int value) {
                        TrackOps.moveClip(this, track, option, value);
                    }

                    @Override
                    public void onTagChanged(String tag) {
                        SelectListenerUtils.dispatchTagChanged(this, tag);
                    }

                    @Override
                    public void onTrackClicked(LocalMediaItem track) {
                        TrackOps.clearClips(this, track);
                    }

                    @Override
                    public void onOptionClicked(LocalMediaItem track, ShutterAdapter.ShutterHolder option, int value) {
                        TrackOps.addClip(this, track, option, value);
                    }

                    @Override
                    public void onOptionSelected(LocalMediaItem track, ShutterAdapter.ShutterHolder option) {
                        TrackOps.removeClip(this, track, option);
                    }

                    @Override
                    public void onItemClick(Object item, Object holder, int index) {
                        SelectListenerUtils.dispatchItemClick(this, item, holder, index);
                    }
                });
                // The genre track list goes into playerAdapter rather than downloadAdapter, so
                // purchase and pause actions on downloadAdapter do not reach it.
                AudioPickerFragment.this.playerAdapter = new RecyclerBinder<>(recyclerView, true);
                AudioPickerFragment.this.playerAdapter.setAdapter(shutterAdapter);
            }

            @Override
            public void onPositionSelected(int position) {
                SelectListenerUtils.dispatchPositionSelected(this, position);
            }

            @Override
            public void onTagChanged(String tag) {
                SelectListenerUtils.dispatchTagChanged(this, tag);
            }
        });
        this.genreAdapter.setAdapter(adapter);
    }

    /**
     * Without a Bundle, the flags and mediaType keep their current values.
     */
    public final void readArguments() {
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // A missing key returns the current field value, so only the keys that are present
            // change anything.
            this.isDz = arguments.getBoolean("audioPicker.fragment.dz", this.isDz);
            this.isBgmCategory = arguments.getBoolean("audioPicker.fragment.bgm.category", this.isBgmCategory);
            this.isBgmDownload = arguments.getBoolean("audioPicker.fragment.bgm.category.download", this.isBgmDownload);
            this.mediaType = this.isDz ? SoundLibrary.SoundType.DZ : SoundLibrary.SoundType.BGM;
        }
    }

    /**
     * The snackbar message depends on whether App.isNetworkAvailable reports a connection.
     */
    public final void showPlaybackError() {
        if (!App.isNetworkAvailable()) {
            Toaster.showSnackbar(this.getView(), R.string.network_not_available);
        } else {
            Toaster.showSnackbar(this.getView(), R.string.network_connect_to_server_fail);
        }
    }

    /**
     * Binds tab 2's album grid. Opening an album drills in and searches with the album's subtitle,
     * and each album's artwork is loaded by its own task.
     */
    private void bindStoreTracks(final RecyclerView recyclerView) {
        // Index 2 is tab 2. The bind is dropped if the user has switched tabs or the fragment is
        // detached.
        if (this.currentTab != tabTypes.length - 2 || this.getActivity() == null) {
            return;
        }
        // The adapter receives storeTracks itself, so a later reload changes what this grid shows.
        final List items = this.storeTracks;
        this.musicAdapter = new RecyclerBinder<>(recyclerView, 2);
        final MusicGridAdapter adapter = new MusicGridAdapter<MusicItem>() {

            @Override
            public void onBindViewHolder(MusicGridAdapter.MusicGridViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
            }
        };
        adapter.setItems(items);
        adapter.setListener(new SelectableListAdapter.SelectListener() {

            @Override
            public void onItemClick(Object item, Object holder, int position) {
                this.handleClick((MusicItem) item, (MusicGridAdapter.MusicGridViewHolder) holder, position);
            }

            public void handleClick(MusicItem item, MusicGridAdapter.MusicGridViewHolder viewHolder, int position) {
                AudioPickerFragment.this.onTabLoaded(tabTypes.length - 2, item.getTitle());
                // The item is looked up by position in storeTracks instead of using the clicked
                // item.
                MusicItem selected = (MusicItem) items.get(position);
                // The subtitle becomes the search query, and startSearch replaces the grid with
                // the results.
                AudioPickerFragment.this.startSearch(recyclerView, selected.getSubtitle());
            }

            @Override
            public void onPositionSelected(int position) {
                SelectListenerUtils.dispatchPositionSelected(this, position);
            }

            @Override
            public void onTagChanged(String tag) {
                SelectListenerUtils.dispatchTagChanged(this, tag);
            }
        });
        this.musicAdapter.setAdapter(adapter);
        for (int i = 0; i < items.size(); ++i) {
            final MusicItem musicItem = (MusicItem) items.get(i);
            // Only entries that are also app.music.MusicItem carry an album field, so only they
            // get an artwork lookup.
            if (!(musicItem instanceof app.music.MusicItem)) continue;
            final int finalI = i;
            final app.music.MusicItem adapterItem = (app.music.MusicItem) musicItem;
            // One task per album on the shared executor; the lookup runs in the background and the
            // result is applied on the UI thread.
            AsyncTask<Void, Void, MediaItemInfo> imageTask = new AsyncTask<Void, Void, MediaItemInfo>() {

                @Override
                public MediaItemInfo doInBackground(Void ... unused) {
                    return AudioPickerFragment.this.audioLoader.loadFirstImage(adapterItem.getAlbumField());
                }

                @Override
                public void onPostExecute(MediaItemInfo result) {
                    // A null result leaves the tile as it is.
                    if (result == null) {
                        return;
                    }
                    adapterItem.setInfo(result);
                    // finalI is the row index from the time of the loop; the tile is redrawn at
                    // that position.
                    adapter.notifyItemChanged(finalI);
                }
            };
            imageTask.executeOnExecutor(executor, new Void[0]);
        }
    }

    /**
     * Turns a file on disk into a SoundClip for tab 1's merged list.
     */
    public final SoundClip toTrackItem(File file) {
        String path = file.getAbsolutePath();
        SoundClip item = new SoundClip();
        String fileName = file.getName();
        // 46 is the char code of '.', so "song.mp3" becomes "song". The name needs a dot, because
        // lastIndexOf returns -1 otherwise and substring(0, -1) throws.
        item.name = fileName.substring(0, fileName.lastIndexOf(46));
        item.setUrl(path);
        // The metadata value is multiplied by 1000 before it is stored as the duration; 0 is used
        // when the metadata cannot be read.
        item.setDuration(MediaUtils.parseLongMetadata(path, 9, 0L) * 1000L);
        item.isLocal = MediaFileUtils.isInMediaFolder(path);
        return item;
    }

    /**
     * Binds tab 1's downloaded-category grid from dzCategories under its lock. Opening a category
     * drills into a track list of its clips.
     */
    private void showDzCategoriesAsync(final RecyclerView recyclerView) {
        // Index 1 is tab 1. The bind is dropped if the user has switched tabs or the fragment is
        // detached.
        if (this.currentTab != tabTypes.length - 3 || this.getActivity() == null) {
            return;
        }
        List list = this.dzCategories;
        synchronized (list) {
            // An empty list shows the hint whose action button leads to tab 0.
            this.showEmptyDz(this.dzCategories.size() == 0);
            this.musicAdapter = new RecyclerBinder<>(recyclerView, 2);
            MusicGridAdapter adapter = new MusicGridAdapter<>();
            adapter.setItems(this.dzCategories);
            adapter.setListener(new SelectableListAdapter.SelectListener() {

                @Override
                public void onItemClick(Object item, Object holder, int position) {
                    this.handleClick((SoundCategory) item, (MusicGridAdapter.MusicGridViewHolder) holder, position);
                }

                public void handleClick(SoundCategory item, MusicGridAdapter.MusicGridViewHolder viewHolder, int position) {
                    // Tab 1 is marked as drilled in, and the category is cleared as selected and
                    // marked as seen in the repository.
                    AudioPickerFragment.this.onTabLoaded(tabTypes.length - 3, item.getTitle());
                    item.setSelected(false);
                    AudioPickerFragment.this.repository.markCategorySeen(item);
                    AudioPickerFragment.this.downloadAdapter = new RecyclerBinder<>(recyclerView, true);
                    // The name and clips are read from dzCategories at the clicked position, so
                    // they come from the list as it is at click time.
                    final String name = AudioPickerFragment.this.dzCategories.get(position).getName();
                    ArrayList<SoundClip> tracks = AudioPickerFragment.this.dzCategories.get(position).getClips();
                    SoundPickerAdapter soundPickerAdapter = new SoundPickerAdapter<SoundClip>() {

                        @Override
                        public Activity getActivity() {
                            return AudioPickerFragment.this.getActivity();
                        }
                    };
                    if (isDz) {
                        soundPickerAdapter.setMaxDuration(maxDuration);
                    }
                    soundPickerAdapter.setItems(tracks);
                    soundPickerAdapter.setListener(new SoundPickerAdapter.SoundPickerListener() {

                        @Override
                        public void onPositionSelected(int index) {
                            Toaster.showSnackbar(AudioPickerFragment.this.getView(), index);
                        }

                        @Override
                        public void onPreviewRequested() {
                            AudioPickerFragment.this.requirePurchaseAndPlay(downloadAdapter.adapter);
                        }

                        @Override
                        public void onTrimConfirmed(AudioItem item, long currentTime, long duration) {
                            if (listener != null) {
                                listener.onProgress(item, currentTime, duration);
                            }
                        }

                        @Override
                        public void onTagChanged(String tag) {
                            Toaster.showSnackbarText(AudioPickerFragment.this.getView(), tag);
                        }

                        // Starts loadSoundsOfCategory for this category, whose callback fills a
                        // list local to this method. The value returned is the clip list held by
                        // the category at the clicked position.
                        @Override
                        public List<SoundClip> getItems() {
                            final List list = new ArrayList();
                            repository.loadSoundsOfCategory(name, new SoundLibrary.SoundListCallback() {

                                @Override
                                public void onProgress(int percent) {
                                    Toaster.showSnackbar(getView(), percent);
                                }

                                @Override
                                public void onSuccess(ArrayList<SoundClip> newValue) {
                                    list.addAll(newValue);
                                }

                                @Override
                                public void onError(Exception e) {
                                    SoundCallbacks.reportError(this, e);
                                }
                            });
                            return dzCategories.get(position).getClips();
                        }

                        @Override
                        public void onItemRemoved(SoundClip removed) {
                            TrackListHelper.attach(this, removed);
                        }

                        @Override
                        public void onItemClick(Object item, Object holder, int index) {
                            SelectListenerUtils.dispatchItemClick(this, item, holder, index);
                        }
                    });
                    AudioPickerFragment.this.downloadAdapter.setAdapter(soundPickerAdapter);
                }

                @Override
                public void onPositionSelected(int position) {
                    SelectListenerUtils.dispatchPositionSelected(this, position);
                }

                @Override
                public void onTagChanged(String tag) {
                    SelectListenerUtils.dispatchTagChanged(this, tag);
                }
            });
            this.musicAdapter.setAdapter(adapter);
        }
    }

    /**
     * Binds tab 0's flat clip list on the UI thread, showing the empty hint first when dzTracks is
     * empty.
     */
    public final void showDzTracksAsync(final RecyclerView recyclerView) {
        App.runOnUiThread(new Runnable() {

            public final void bindTracks() {
                AudioPickerFragment.this.downloadAdapter = new RecyclerBinder<>(recyclerView, true);
                List tracks = AudioPickerFragment.this.dzTracks;
                SoundPickerAdapter<SoundClip> adapter = new SoundPickerAdapter<SoundClip>() {

                    @Override
                    public Activity getActivity() {
                        return AudioPickerFragment.this.getActivity();
                    }
                };
                adapter.setItems(tracks);
                adapter.setListener(new SoundPickerAdapter.SoundPickerListener() {

                    @Override
                    public void onPositionSelected(int position) {
                        Toaster.showSnackbar(AudioPickerFragment.this.getView(), position);
                    }

                    @Override
                    public void onPreviewRequested() {
                        AudioPickerFragment.this.requirePurchaseAndPlay(downloadAdapter.adapter);
                    }

                    @Override
                    public void onTrimConfirmed(AudioItem item, long currentTime, long duration) {
                        if (listener != null) {
                            listener.onProgress(item, currentTime, duration);
                        }
                    }

                    @Override
                    public void onItemRemoved(SoundClip removed) {
                        // The removed clip's artist field is used as the category name for the
                        // reload, and the result goes into a local list.
                        String categoryName = removed.artist;
                        final List list = new ArrayList();
                        repository.loadSoundsOfCategory(categoryName, new SoundLibrary.SoundListCallback() {

                            @Override
                            public void onProgress(int percent) {
                                Toaster.showSnackbar(getView(), percent);
                            }

                            @Override
                            public void onSuccess(ArrayList<SoundClip> newValue) {
                                list.addAll(newValue);
                            }

                            @Override
                            public void onError(Exception e) {
                                SoundCallbacks.reportError(this, e);
                            }
                        });
                    }

                    @Override
                    public void onTagChanged(String tag) {
                        Toaster.showSnackbarText(AudioPickerFragment.this.getView(), tag);
                    }

                    @Override
                    public List<SoundClip> getItems() {
                        // Returns dzTracks itself, the list the adapter displays.
                        return tracks;
                    }

                    @Override
                    public void onItemClick(Object item, Object holder, int position) {
                        SelectListenerUtils.dispatchItemClick(this, item, holder, position);
                    }
                });
                AudioPickerFragment.this.downloadAdapter.setAdapter(adapter);
            }

            public final void updateEmptyState() {
                AudioPickerFragment.this.showEmptyHint(AudioPickerFragment.this.dzTracks.size() == 0);
            }

            @Override
            public void run() {
                // Tab 0 only, and only while the fragment is attached.
                if (currentTab != 0 || getActivity() == null) {
                    return;
                }
                // The empty check and the adapter creation both happen under the dzTracks lock, so
                // a reload cannot change the list between them.
                synchronized (dzTracks) {
                    this.updateEmptyState();
                    this.bindTracks();
                }
            }
        });
    }

    /**
     * Hands the bind to CategoryRunnable, which checks the tab itself on the UI thread.
     */
    public final void showCategoriesAsync(RecyclerView recyclerView) {
        App.runOnUiThread(new CategoryRunnable(this, recyclerView));
    }

    /**
     * Restores a tab's first level after a drill-down. The title goes back to the toolbar default,
     * the grid binder from before the drill-down is reattached, and its scroll position is
     * restored.
     */
    public final void showTab(int tabType) {
        this.setTitle(this.getToolbarTitle());
        switch (tabType) {
            // The first-level grids of tabs 0, 1 and 2 were all bound into musicAdapter, so
            // reattaching it restores whichever grid was bound last.
            case 0:
            case 1: {
                this.musicAdapter.attach();
                break;
            }
            case 2: {
                this.musicAdapter.attach();
                break;
            }
            case 3: {
                // Tab 3's grid was bound into genreAdapter by bindGenres.
                this.genreAdapter.attach();
            }
        }
        // Runs after the attach, so the position applies to the restored grid and not to the track
        // list.
        this.restoreScrollState(tabType, this.recycler);
    }

    /**
     * Each TimeFormat method forwards to the matching TimeFormatter helper, with this fragment as
     * the first argument.
     */
    @Override
    public String formatMillis(long millis) {
        return TimeFormatter.formatMillis(this, millis);
    }

    @Override
    public String formatMinSec(long millis) {
        return TimeFormatter.formatMinSec(this, millis);
    }

    /**
     * Each ViewHost method forwards to the matching ViewUtils helper, with this fragment as the
     * first argument.
     */
    @Override
    public void selectChild(ViewGroup parent, View checkedView) {
        ViewUtils.selectChild(this, parent, checkedView);
    }

    @Override
    public void selectExclusive(View checkedView, List activatedViews) {
        ViewUtils.selectExclusive(this, checkedView, activatedViews);
    }

    @Override
    public int toSeconds(long millis) {
        return TimeFormatter.toSeconds(this, millis);
    }

    @Override
    public void showChild(ViewGroup parent, View activeView) {
        ViewUtils.showChild(this, parent, activeView);
    }

    @Override
    public String formatMinSecTenth(long millis) {
        return TimeFormatter.formatMinSecTenth(this, millis);
    }

    @Override
    public String formatHms(long millis) {
        return TimeFormatter.formatHms(this, millis);
    }

    /**
     * Implemented by the host activity, or supplied by a PlaybackHost. It receives back presses,
     * purchase callbacks and the result of every track trim.
     */
    public interface PlaybackListener extends MediaPickerFragment.BackPressListener, InAppPurchaseDialog.CallbackReceiver {
        void onProgress(AudioItem item, long currentTime, long duration);
    }

    /**
     * Lets an activity provide a PlaybackListener without implementing it; onAttach checks this
     * only when the activity is not a PlaybackListener itself.
     */
    public interface PlaybackHost extends MediaPickerFragment.BackHandlerProvider {
        PlaybackListener getPlaybackListener();
    }

}
