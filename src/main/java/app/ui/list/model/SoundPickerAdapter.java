/*
 * Lists audio items in a RecyclerView where one row at a time can be selected, previewed with a
 * shared MediaPlayer and trimmed before it is handed back through a listener. The adapter holds
 * the selection, the playing row, the one player and a single trim range (trimStart, trimEnd,
 * currentPosition) that every row holder reads and writes, so only the selected row's values carry
 * meaning. A play click stops any current playback, marks the row and prepares the player on a
 * background executor. Once the first seek completes, playback starts and a handler loop refreshes
 * the playhead every 80 ms until the trim end, completion or a stop. Trim handles, touches on the
 * clip area and layout changes of that area update the range and the time scale that maps time to
 * pixels, while downloads, deletion and the add action go through the sound library and the
 * listener, with their view changes posted through App.runOnUiThread.
 */
package app.ui.list.model;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ClipContainerView;
import com.en.creative.video.editing.widget.TrimView;

import app.audio.clip.SoundClip;
import app.audio.clip.SoundLibrary;
import app.audio.recorder.IoUtils;
import app.core.PurchaseManager;
import app.core.TimeFormat;
import app.core.TimeFormatter;
import app.dialog.AlertDialogs;
import app.dialog.TrimCallbacks;
import app.dialog.ZoomController;
import app.image.ThreadUtils;
import app.image.ViewHost;
import app.image.ViewUtils;
import app.recycler.SelectableListAdapter;
import app.res.drawable.DevFlags;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundPickerAdapter<T extends AudioItem> extends SelectableListAdapter<T, SoundPickerAdapter<T>.SoundItemHolder, SoundPickerAdapter.SoundPickerListener<T>> implements Logger2, TimeFormat {

    /**
     * Adapter position of the selected row, or -1 when none; onBindViewHolder compares each row
     * against it, so changing it needs notifyItemChanged on both the old and the new row.
     */
    public int selectedPosition = -1;
    /**
     * Position of the row that owns the player, or -1; onPlayClick sets it before the player is
     * prepared, so a row can be marked playing while isPlayingNow is still false, which bindState
     * shows as a spinner.
     */
    public int playingPosition = -1;
    /**
     * Compared with trimEnd - trimStart in onAddClick: a range shorter than this is reported and
     * not confirmed.
     */
    public long maxDuration = 500_000L;
    /**
     * Playback or touch position, in the same units as trimStart and trimEnd; these three fields
     * live on the adapter, so all holders share one range and one position.
     */
    public long currentPosition;
    public long trimStart;
    public long trimEnd;
    /**
     * Shared library for downloads and their cancellation; onDeleteClick uses a separate new
     * instance instead.
     */
    public SoundLibrary soundLibrary = new SoundLibrary();
    /**
     * The single player for the whole list; it is swapped and released only under the adapter's
     * lock, in releasePlayer and in the synchronized block of startPlayer.
     */
    public MediaPlayer player;
    /**
     * When true, isRecordable returns false, so rows show add or download instead of lock.
     */
    public boolean trimming;

    /**
     * Set when the adapter is built; it shows the delete button and extra info and makes every row
     * editable.
     */
    public boolean isSupported = DevFlags.isInternalUser();

    public void setTrimming(boolean trimming) {
        this.trimming = trimming;
    }

    /**
     * The item's URI is treated as a local file path; a null item counts as having no file.
     */
    public final boolean hasLocalFile(AudioItem item) {
        if (item == null)
            return false;
        return new File(item.getUri()).exists();
    }

    public final boolean isPlayingNow() {
        return player != null && player.isPlaying();
    }

    public final boolean isPlayingPosition(int position) {
        return playingPosition == position;
    }

    @Override
    public void onBindViewHolder(SoundItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
        // Badges count down from the end of the list: with 10 items, position 0 shows "#10" and
        // position 9 shows "#1".
        holder.badgeText.setText("#" + (getItemCount() - position));
        boolean isSelected = selectedPosition == position;
        // A row is only drawn as playing when it is also the selected row.
        holder.bindState(isSelected, isSelected && isPlayingPosition(position));
    }

    @Override
    public SoundItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflateView(parent, R.layout.list_sound_item);
        return new SoundItemHolder(view);
    }

    @Override
    public void onItemClicked(T item, SoundItemHolder holder) {
        int newPosition = holder.getAdapterPosition();
        // Tapping the already selected row does nothing; otherwise both the old and new rows are
        // rebound so the old one collapses and the new one expands, and any playing mark is
        // dropped.
        if (selectedPosition != newPosition) {
            notifyItemChanged(selectedPosition);
            notifyItemChanged(newPosition);
            selectedPosition = newPosition;
            playingPosition = -1;
        }
    }

    public void clearSelection() {
        // Rows are refreshed before the positions are cleared, since notifyItemChanged needs the
        // old positions.
        notifyItemChanged(selectedPosition);
        notifyItemChanged(playingPosition);
        selectedPosition = -1;
        playingPosition = -1;
        releasePlayer();
    }

    @Override
    public void onViewDetachedFromWindow(SoundItemHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // When the playing row leaves the window, its stop button is clicked so playback and the
        // progress loop end with it.
        if (isPlayingPosition(holder.getAdapterPosition())) {
            holder.stopButton.callOnClick();
        }
    }

    /**
     * Synchronized on the adapter, the same lock startPlayer holds while it swaps players, so a
     * release and a replacement cannot interleave.
     */
    public final synchronized void releasePlayer() {
        if (player != null) {
            // Listeners are removed first so a released player no longer calls into a holder; it
            // is stopped only when playing, then reset and released, and the field is cleared so
            // isPlayingNow reports false.
            player.setOnCompletionListener(null);
            player.setOnSeekCompleteListener(null);
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
            player = null;
        }
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    /**
     * Returns true only when a dialog was shown, for a non-null, non-favorite item while
     * getActivity is non-null; onAddClick then abandons the add.
     */
    public final boolean useItem(T item) {
        if (item != null && !item.isFavorite() && getActivity() != null) {
            AlertDialogs.showMessageDialog(getActivity(), item.getTitle());
            return true;
        }
        return false;
    }

    /**
     * Overrides for TimeFormat and Logger2 that pass this adapter on to TimeFormatter and Logs.
     */
    @Override public String formatMillis(long millis) { return TimeFormatter.formatMillis(this, millis); }
    @Override public String formatMinSec(long millis) { return TimeFormatter.formatMinSec(this, millis); }
    @Override public String formatTime(String format, long millis) { return Logs.formatTime(this, format, millis); }
    @Override public int toSeconds(long millis) { return TimeFormatter.toSeconds(this, millis); }
    @Override public String formatMinSecTenth(long millis) { return TimeFormatter.formatMinSecTenth(this, millis); }
    @Override public String formatHms(long millis) { return TimeFormatter.formatHms(this, millis); }
    @Override public void logInfo(String message) { Logs.logInfo(this, message); }
    @Override public void logInfoFormatted(String fmt, Object... a) { Logs.logInfoFormatted(this, fmt, a); }
    @Override public void logWarn(String message) { Logs.logWarn(this, message); }
    /**
     * Verbose messages are written at warning level.
     */
    @Override public void logVerbose(String message) { logWarn(message); }
    @Override public void logWarnFormatted(String fmt, Object... a) { Logs.logWarnFormatted(this, fmt, a); }
    @Override public void logWarnThrowable(String message, Throwable tr) { Logs.logWarnThrowable(this, message, tr); }
    @Override public void logError(String message) { Logs.logError(this, message); }
    @Override public void logErrorFormatted(String fmt, Object... a) { Logs.logErrorFormatted(this, fmt, a); }
    @Override public void logErrorThrowable(String message, Throwable tr) { Logs.logErrorThrowable(this, message, tr); }
    @Override public void logVerboseFormatted(String fmt, Object... a) { Logs.logVerboseFormatted(this, fmt, a); }
    @Override public String format2(String fmt, Object... a) { return Logs.format3(this, fmt, a); }
    @Override public String formatDate(String pattern, Date date) { return Logs.formatDate(this, pattern, date); }
    @Override public String getTag() { return Logs.getTag(this); }
    public Activity getActivity() { return null; }
    /**
     * One row's views and per-row state: the bound item and its duration, the time scaler of the
     * trim area and the handler that drives playback progress; it reads and writes the adapter's
     * shared selection, player and trim range.
     */
    public class SoundItemHolder extends RecyclerView.ViewHolder implements ViewHost, Logger2 {
        public TextView pathText;
        public final TextView titleText;
        public final TextView labelText;
        public TextView badgeText;
        public final TextView artistText;
        public final TextView durationText;
        public final TextView playPositionText;
        public final TextView leftPositionText;
        public final TextView rightDurationText;
        public final TextView totalDurationText;
        public final View trimRegion;
        public final View playRegion;
        public final View playhead;
        public final ImageView playButton;
        public final ImageView stopButton;
        public final ImageView downloadButton;
        public final ImageView previewButton;
        public final ImageView addButton;
        public final ImageView lockButton;
        public final ImageView deleteButton;
        public final ImageView cancelButton;
        public final ProgressBar progressBar;
        public final ViewGroup mainArea;
        public final ViewGroup playsArea;
        public final ViewGroup actionsArea;
        public final ViewGroup trimContainer;
        public ViewGroup moreInfoView;
        public ClipContainerView clipContainer;
        public final TrimView trimView;
        /**
         * Item bound to the row; replaced by the downloaded clip when a download completes.
         */
        public T item;
        /**
         * Item duration from bind, later replaced by the player's duration once playback starts.
         */
        public long duration;
        /**
         * Maps between time and pixels of the clip area; null until createTimeScaler runs, and
         * updatePlayRegion and updateTrimRegion dereference it.
         */
        public ZoomController timeScaler;
        /**
         * True while a finger is down on the clip area; the progress loop then leaves the playhead
         * to the touch listener.
         */
        public AtomicBoolean touchActive = new AtomicBoolean(false);
        /**
         * Content width of the clip area in pixels; it starts at 1, so createTimeScaler can run
         * before the first measure without dividing by zero.
         */
        public int lastWidth = 1;
        /**
         * pendingLayout and pendingRunnables hold work deferred to the next layout change of the
         * clip area.
         */
        public boolean pendingLayout;
        public final List<Runnable> pendingRunnables = new ArrayList<>();
        /**
         * Kept so that a rebind can remove the previous listener before adding a new one.
         */
        private View.OnLayoutChangeListener layoutChangeListener;

        // While playing, a touch inside the trim range seeks there; outside it stops playback.
        public View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events are ignored unless a scaler exists and the player is playing; the x
                // offset inside the padding times the zoom gives the touched time, e.g. x 110 with
                // padding 10 and zoom 100 gives 10000.
                if (timeScaler == null || !isPlayingNow()) return false;
                double relativeX = event.getX() - v.getPaddingStart();
                currentPosition = (long) (relativeX * timeScaler.getZoom());
                // The touched time is checked against the shared trim range, both ends inclusive.
                boolean isValid = trimStart <= currentPosition && currentPosition <= trimEnd;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchActive.set(true);
                        // Keeps the list from intercepting the drag while the finger is down.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // On release or cancel, a point inside the range seeks there; a point
                        // outside ends playback through the stop button.
                        if (isValid) {
                            player.seekTo(toSeconds(currentPosition));
                        }
                        else {
                            stopButton.callOnClick();
                        }
                        touchActive.set(false);
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Runs for every event, moves included, so the playhead follows the finger; inside
                // the range it shows the touched time, outside it snaps back to trimStart.
                updatePlayhead(isValid);
                return true;
            }
        };
        /**
         * Created with no looper argument, so it posts to the looper of the thread that builds the
         * holder.
         */
        public Handler handler = new Handler();
        /**
         * Progress loop, rescheduled every 80 ms while this row is the playing one.
         */
        public final Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                // If another row or none is playing, the loop ends here without reposting; with no
                // row playing it also clicks stop so this row's views return to idle.
                if (!SoundPickerAdapter.this.isPlayingPosition(getAdapterPosition())) {
                    if (playingPosition < 0)
                        stopButton.callOnClick();
                    return;
                }
                if (player != null) {
                    // The player position is compared with trimEnd passed through toSeconds and,
                    // while within it, stored multiplied by 1000 into currentPosition.
                    int cp = player.getCurrentPosition();
                    if (cp <= toSeconds(trimEnd)) {
                        currentPosition = cp * 1000L;
                        if (!touchActive.get()) {
                            updateState(true);
                        }
                    }
                    else {
                        // Past the trim end the player is released and playingPosition cleared;
                        // the repost below still runs once, and that next run takes the
                        // not-playing branch and clicks stop.
                        stopProgressTimer();
                        if (!touchActive.get()) {
                            updateState(false);
                        }
                    }
                }
                // Reposted even when player is null, so the loop keeps waiting while this row
                // stays the playing one.
                handler.postDelayed(this, 80L);
            }
        };
        /**
         * Method references kept as fields so the same Runnable instance can be queued in
         * pendingRunnables and run later.
         */
        public Runnable layoutRunnable = this::relayout;
        public Runnable drawRunnable = this::redraw;

        /**
         * Looks up every child view once, then applies the isSupported visibility.
         */
        public SoundItemHolder(View view) {
            super(view);
            pathText = view.findViewById(R.id.mediaItemPath);
            titleText = view.findViewById(R.id.mediaItemTitle);
            labelText = view.findViewById(R.id.mediaItemLabel);
            badgeText = view.findViewById(R.id.mediaItemBadge);
            artistText = view.findViewById(R.id.mediaItemArtist);
            durationText = view.findViewById(R.id.mediaItemDuration);
            moreInfoView = view.findViewById(R.id.mediaItemMoreInfo);
            mainArea = view.findViewById(R.id.mediaItemMain);
            playsArea = view.findViewById(R.id.audioItemPlays);
            actionsArea = view.findViewById(R.id.audioItemActions);
            addButton = view.findViewById(R.id.audioItemAdd);
            lockButton = view.findViewById(R.id.audioItemLock);
            deleteButton = view.findViewById(R.id.audioItemDelete);
            cancelButton = view.findViewById(R.id.audioItemCancel);
            downloadButton = view.findViewById(R.id.audioItemDownload);
            previewButton = view.findViewById(R.id.audioItemPreview);
            playButton = view.findViewById(R.id.audioItemPlay);
            stopButton = view.findViewById(R.id.audioItemStop);
            progressBar = view.findViewById(R.id.soundItemProgress);
            trimContainer = view.findViewById(R.id.audioItemTrimView);
            clipContainer = view.findViewById(R.id.mediaPickerAudioTrimClipArea);
            trimView = view.findViewById(R.id.mediaPickerAudioTrimView);
            playPositionText = view.findViewById(R.id.mediaPickerAudioPlayPosition);
            leftPositionText = view.findViewById(R.id.mediaPickerAudioLeftPosition);
            rightDurationText = view.findViewById(R.id.mediaPickerAudioRightDuration);
            totalDurationText = view.findViewById(R.id.mediaPickerAudioTrimTotalDuration);
            trimRegion = view.findViewById(R.id.audio_item_trim_region);
            playRegion = view.findViewById(R.id.audio_item_play_region);
            playhead = view.findViewById(R.id.playhead);
            updateButtonVisibility();
        }

        /**
         * Rebuilds the scaler from the current lastWidth before drawing the trim region, since the
         * region's pixel size depends on it.
         */
        private void relayout() {
            createTimeScaler();
            updateTrimRegion();
        }

        private void redraw() {
            updateTrimRegion();
        }

        /**
         * Only SoundClip items can be deleted; the list is then reloaded from the listener and
         * fully rebound, as positions shift. Without a listener the sound is deleted but the list
         * is not refreshed.
         */
        private void onDeleteClick(View v) {
            if (item instanceof SoundClip) {
                SoundClip sc = (SoundClip) item;
                new SoundLibrary().deleteSound(sc);
                if (listener != null) {
                    listener.onTagChanged("Bye~ " + item);
                    listener.onItemRemoved(sc);
                    List<T> items = listener.getItems();
                    setItems(items);
                    notifyDataSetChanged();
                }
            }
        }

        private void onStopClick(View v) {
            stopPlayback();
        }

        private void onAddClick(View v) {
            if (useItem(item)) {
                return;
            }
            // With the trim area hidden the whole clip is used up to its duration; trimStart keeps
            // whatever value the shared range holds.
            if (!isTrimVisible())
                trimEnd = duration;
            // With maxDuration 500000, a range 0..300000 is reported through onPositionSelected
            // with the too-short message and not confirmed.
            if (trimEnd - trimStart < maxDuration) {
                if (listener != null)
                    listener.onPositionSelected(R.string.media_duration_too_short);
                return;
            }
            if (listener != null) {
                listener.onTrimConfirmed(item, trimStart, trimEnd);
            }
            // After confirming, the row is collapsed and playback stopped.
            notifyItemChanged(selectedPosition);
            selectedPosition = -1;
            stopPlayback();
        }

        private void onLockClick(View v) {
            // Subscribers skip the action; everyone else is sent to the listener's preview
            // request.
            if (PurchaseManager.hasSubscription())
                return;
            if (listener == null)
                return;
            listener.onPreviewRequested();
        }

        private void onCancelDownloadClick(View view) {
            // Cancels the download keyed by the item's name and brings back the download button.
            soundLibrary.cancelDownload(item.name());
            showChild(actionsArea, downloadButton);
        }

        private void onDownloadClick(View v) {
            // Only SoundClip items can be downloaded; the cancel button replaces the download
            // button until the download ends or fails.
            if (!(item instanceof SoundClip)) {
                return;
            }
            SoundClip clip = (SoundClip) item;
            showChild(actionsArea, cancelButton);
            // Each view change in these callbacks is posted through App.runOnUiThread rather than
            // made directly.
            soundLibrary.downloadSound(clip, new SoundLibrary.SoundDownloadCallback() {
                @Override
                public void onStart() {
                    logVerbose("DL pre");
                    postProgressVisible(true);
                }

                @Override
                public void onFailed(Exception e) {
                    logVerboseFormatted("DL NG %s", e);
                    postProgressVisible(false);
                    postRestoreActions();
                }

                @Override
                public void onBytesProgress(long current, long total) {
                    // E.g. 512 of 2048 bytes gives 25; a total of 0 makes the float division NaN
                    // or infinite, which Math.round turns into 0 or Integer.MAX_VALUE.
                    int p = Math.round(current * 100.0f / total);
                    logVerboseFormatted("DL pgs %s / %s = %s%%", current, total, p);
                    App.runOnUiThread(() -> showProgress(p));
                }

                @Override
                public void onProgressPercent(int progress) {
                    // Percent reports go to the listener rather than to the progress bar.
                    listener.onPositionSelected(progress);
                }

                @Override
                public void onComplete(SoundClip sc) {
                    logVerboseFormatted("DL OK %s", sc);
                    // Stores the downloaded clip as the row's item and asks the adapter to rebind
                    // the row on the UI thread.
                    item = (T) sc;
                    App.runOnUiThread(() -> notifyItemChanged(getAdapterPosition()));
                }

                @Override
                public void onFinish() {
                    logVerbose("DL post");
                    postProgressVisible(false);
                }

                @Override
                public void cancel() {
                    logVerbose("DL cancel");
                    postProgressVisible(false);
                    postRestoreActions();
                }

                private void resetProgress() {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                // Hiding keeps the bar on screen for 200 ms before resetProgress zeroes and hides
                // it.
                private void setProgressVisible(boolean visible) {
                    progressBar.setIndeterminate(false);
                    if (visible) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    else {
                        progressBar.postDelayed(() -> resetProgress(), 200);
                    }
                }

                private void showProgress(int value) {
                    postProgressVisible(true);
                    progressBar.setProgress(value);
                }

                public final void postProgressVisible(boolean visible) {
                    App.runOnUiThread(() -> setProgressVisible(visible));
                }

                private void restoreActions() {
                    showChild(actionsArea, downloadButton);
                }

                public final void postRestoreActions() {
                    App.runOnUiThread(() -> restoreActions());
                }

            });
        }

        /**
         * Showing uses the indeterminate spinner only when no download is active for this item, so
         * a running download's percentage bar is left alone; hiding clears both modes and the
         * value.
         */
        private void applyProgressVisibility(boolean show) {
            if (show) {
                if (!soundLibrary.hasActiveDownload(item.name())) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                }
            }
            else {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(0);
            }
        }

        @Override
        public String getTag() {
            // Includes the adapter position so log lines can be told apart per row.
            return SoundItemHolder.class.getSimpleName() + " #" + getAdapterPosition();
        }

        /**
         * Internal users can always trim; others only when the item has a local file.
         */
        public final boolean isEditable() {
            if (isSupported)
                return true;
            return hasLocalFile(item);
        }

        public final void selectPosition(int position) {
            // Refreshes another row; the current row is left to the caller, which updates its
            // views directly.
            if (position != getAdapterPosition()) {
                notifyItemChanged(position);
            }
        }

        /**
         * Applies the flags from onBindViewHolder; the spinner shows when the row is marked
         * playing but the player is not yet playing, that is while it is being prepared.
         */
        public void bindState(boolean isSelected, boolean isPlaying) {
            itemView.setSelected(isSelected);
            setPlaybackVisible(isSelected);
            updatePlayhead(isPlaying);
            updateIcon(isPlaying);
            updateProgress(isPlaying && !isPlayingNow());
        }

        @Override
        public void logVerbose(String message) {
            logWarn(message);
        }

        public final void updateButtonVisibility() {
            if (isSupported) {
                moreInfoView.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }
            else {
                moreInfoView.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        }

        public final void resetTrimRange() {
            // Leaves the range alone while this row is playing, so a rebind mid-playback keeps the
            // playhead and range; otherwise the range becomes the full clip.
            if (!(isPlayingPosition(getAdapterPosition()) && isPlayingNow())) {
                trimStart = 0;
                trimEnd = duration;
                currentPosition = 0;
            }
        }

        public final void updateDuration(long duration) {
            durationText.setText(formatMinSec(duration));
        }

        public final void bindButtonListeners() {
            // Listeners are reattached on each bind; deletion is enabled only for items with a
            // local file. Play and preview share one handler, which tells them apart by the
            // clicked view.
            deleteButton.setEnabled(hasLocalFile(item));
            deleteButton.setOnClickListener(this::onDeleteClick);
            stopButton.setOnClickListener(this::onStopClick);
            addButton.setOnClickListener(this::onAddClick);
            lockButton.setOnClickListener(this::onLockClick);
            playButton.setOnClickListener(this::onPlayClick);
            previewButton.setOnClickListener(this::onPlayClick);
            cancelButton.setOnClickListener(this::onCancelDownloadClick);
            downloadButton.setOnClickListener(this::onDownloadClick);
        }

        public final void scheduleLayoutUpdate() {
            // Without a scaler the relayout is also queued for the next layout change of the clip
            // area, where lastWidth may have been measured; in every case it runs now as well.
            if (timeScaler == null) {
                pendingLayout = true;
                pendingRunnables.add(layoutRunnable);
            }
            layoutRunnable.run();
        }

        public final void createTimeScaler() {
            // Built from duration per pixel of content width, e.g. 60000 over a lastWidth of 600
            // gives 100.0; with lastWidth still 1 it is the whole duration.
            timeScaler = new ZoomController(duration * 1.0 / lastWidth);
            trimView.setTimeScaler(timeScaler);
        }

        public void bind(T item) {
            this.item = item;
            duration = item.getDuration();
            pathText.setText(item.getUri());
            titleText.setText(item.name());
            artistText.setText(item.getMimeType());
            // The mime-type and artist labels are hidden when their text is empty.
            artistText.setVisibility(item.getMimeType().isEmpty()? View.GONE : View.VISIBLE);
            labelText.setText(item.getArtist());
            labelText.setVisibility(item.getArtist().isEmpty()? View.GONE : View.VISIBLE);
            updateDuration(duration);
            // Action icon precedence: lock when isRecordable, else add when a local file exists,
            // else download.
            ImageView stateIcon = downloadButton;
            if (isRecordable(item)) {
                stateIcon = lockButton;
            }
            else if (hasLocalFile(item)) {
                stateIcon = addButton;
            }
            showChild(actionsArea, stateIcon);
            updateIcon(isPlayingPosition(getAdapterPosition()));
            bindButtonListeners();
            attachLayoutListener();
        }

        public final void attachLayoutListener() {
            // Removing the old listener first keeps rebinds from stacking listeners on the same
            // view.
            clipContainer.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int oldWidth = oldRight - oldLeft;
                    int newWidth = right - left;
                    // Reacts while work is pending, when the width changes, or on a first layout
                    // where the old width is 0 or less.
                    if (pendingLayout || oldWidth != newWidth || oldWidth <= 0) {
                        // lastWidth is taken only on a first layout with a positive width: 620 px
                        // with 10 px padding on each side gives 600.
                        if (oldWidth == 0 && newWidth > 0 && lastWidth != newWidth) {
                            lastWidth = newWidth - view.getPaddingStart() - view.getPaddingEnd();
                        }
                        // Pending runnables run once and are cleared, so queued relayouts do not
                        // repeat on later layout changes.
                        if (pendingLayout) {
                            for (Runnable runnable : pendingRunnables) {
                                if (runnable != null) {
                                    runnable.run();
                                }
                            }
                            pendingRunnables.clear();
                            pendingLayout = false;
                        }
                    }
                }
            };
            clipContainer.addOnLayoutChangeListener(layoutChangeListener);
            // The same touch listener serves the clip area and the trim view's touch target.
            clipContainer.setOnTouchListener(touchListener);
            trimView.attachTouchTarget(clipContainer, touchListener);
            // The left handle sets trimStart and the right handle trimEnd when a drag is
            // committed; the base class then redraws.
            trimView.setLeftOnValueChangeListener(new TrimChangeListener() {

                @Override
                public void onValueCommitted(long newValue) {
                    trimStart = newValue;
                    super.onValueCommitted(newValue);
                }

            });
            trimView.setRightOnValueChangeListener(new TrimChangeListener() {

                @Override
                public void onValueCommitted(long newValue) {
                    trimEnd = newValue;
                    super.onValueCommitted(newValue);
                }
            });
        }

        public final boolean isRecordable(AudioItem item) {
            // True means the row shows the lock icon: not in trimming mode, the item is
            // selectable, and the user has no subscription.
            return !SoundPickerAdapter.this.trimming
                    && item.isSelectable()
                    && !PurchaseManager.hasSubscription();
        }

        public void setPlaybackVisible(boolean visible) {
            // Showing first resets the range unless playing, lays out and draws the trim region
            // and labels, then expands the container if it is hidden and the row is editable;
            // hiding just removes it.
            ViewGroup container = trimContainer;
            if (visible) {
                resetTrimRange();
                scheduleLayoutUpdate();
                runDraw();
                updateTimeLabels();
                updatePlayhead(playingPosition == getAdapterPosition());
                // The expand animation runs only when the container was not already visible, so
                // repeated binds do not replay it.
                if (!isTrimVisible() && isEditable()) {
                    container.setVisibility(View.VISIBLE);
                    // The container starts at 1 px and grows to its layout height as
                    // interpolatedTime goes from 0 to 1 over 300 ms, reaching half the height at
                    // 0.5.
                    final int targetHeight = container.getLayoutParams().height;
                    container.getLayoutParams().height = 1;
                    Animation animation = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            container.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                            container.requestLayout();
                        }
                    };
                    animation.setDuration(300);
                    container.startAnimation(animation);
                }
            }
            else {
                container.setVisibility(View.GONE);
            }
        }

        public void updateProgress(boolean show) {
            // Posted through App.runOnUiThread; startPlayer also calls it from the executor thread
            // on failure.
            App.runOnUiThread(() -> applyProgressVisibility(show));
        }

        public final void updatePlayRegion(boolean visible) {
            // Draws the played part from trimStart to currentPosition: with inverse zoom 0.01,
            // trimStart 10000 and currentPosition 25000 the region starts at 100 px and is 150 px
            // wide. Needs timeScaler when visible.
            View v = playRegion;
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                double inverseZoom = timeScaler.getInverseZoom();
                float tx = Math.round(trimStart * inverseZoom);
                int width = (int) Math.round((currentPosition - trimStart) * inverseZoom);
                v.setTranslationX(tx);
                v.getLayoutParams().width = width;
                v.requestLayout();
            }
        }

        public final void startPlayer(String url, boolean internalUri) {
            // Initializing the player object
            MediaPlayer newPlayer = new MediaPlayer();
            // Runs on the executor thread from playPreview; the new player is installed under the
            // adapter lock before it is prepared, and the old one is released in the same step.
            synchronized (SoundPickerAdapter.this) {
                releasePlayer();
                player = newPlayer;
            }
            FileInputStream fis = null;
            try {
                // A preview path is handed to the player as is; a local file is opened and passed
                // by descriptor, and the stream is closed in finally.
                if (internalUri) {
                    newPlayer.setDataSource(url);
                }
                else {
                    fis = new FileInputStream(url);
                    newPlayer.setDataSource(fis.getFD());
                }
                newPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                newPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                    }
                });
                // Playback starts only after the seek to trimStart completes: the loop is started,
                // the duration is read from the player and trimEnd clamped to it. This listener
                // also runs after later seeks, such as those from the touch listener.
                newPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        player.start();
                        handler.postDelayed(progressUpdater, 80);
                        updateProgress(false);
                        duration = player.getDuration() * 1000L;
                        trimEnd = Math.min(trimEnd, duration);
                        setPlaybackVisible(true);
                        updateDuration(duration);
                    }
                });
                // prepare is the blocking form, run here on the executor thread before the first
                // seek.
                newPlayer.prepare();
                newPlayer.seekTo(toSeconds(trimStart));
            } catch (Throwable e) {
                logWarnThrowable("startPlayer failed", e);
                stopProgressTimer();
                App.runOnUiThread(() -> updateState(false));
                updateProgress(false);
            }
            finally {
                IoUtils.closeQuietly(fis);
            }
        }

        public final void stopPlayback() {
            // Clears the touch flag first so the idle state is drawn, then releases the player and
            // stops the loop before redrawing the row as stopped.
            touchActive.set(false);
            stopProgressTimer();
            updateState(false);
            updateProgress(false);
        }

        public final void stopProgressTimer() {
            // Clears the playing mark before releasing, so a later run of the progress loop sees
            // no row playing.
            playingPosition = -1;
            releasePlayer();
            handler.removeCallbacks(progressUpdater);
        }

        public void resetViews() {
            // Redraws after a committed trim change; the playhead returns to trimStart.
            runDraw();
            updateTimeLabels();
            updatePlayhead(false);
        }

        public final void updateTimeLabels() {
            // E.g. trimStart 5000 and trimEnd 20000 show the start, the end and a length of 15000,
            // each through formatMinSec.
            leftPositionText.setText(formatMinSec(trimStart));
            rightDurationText.setText(formatMinSec(trimEnd));
            totalDurationText.setText(formatMinSec(trimEnd - trimStart));
        }

        public void updatePlayhead(boolean showPlayhead) {
            TextView positionText = playPositionText;
            ClipContainerView clipView = clipContainer;
            TrimView trimView = this.trimView;
            View totalDurationText = this.totalDurationText;
            View playhead = this.playhead;

            // Hidden, the position snaps to trimStart.
            if (!showPlayhead) {
                currentPosition = trimStart;
            }
            positionText.setText(formatMinSec(currentPosition));
            // The clip view gets the position as a fraction of duration, e.g. 15000 of 60000 gives
            // 0.25.
            clipView.setPlayheadPosition(currentPosition * 1.0f / duration);

            if (showPlayhead) {
                trimView.clearRange();
                trimView.setIndicatorVisible(false);
            }

            // The position label and the total-length label take turns.
            positionText.setVisibility(showPlayhead ? View.VISIBLE : View.GONE);
            totalDurationText.setVisibility(showPlayhead ? View.GONE : View.VISIBLE);
            updatePlayRegion(showPlayhead);
            playhead.setVisibility(showPlayhead ? View.VISIBLE : View.GONE);
        }

        /**
         * Used by the progress loop and by stopPlayback; the trim indicator shows only when not
         * playing.
         */
        public final void updateState(boolean isPlaying) {
            updateIcon(isPlaying);
            updatePlayhead(isPlaying);
            updatePlayRegion(isPlaying);
            trimView.setIndicatorVisible(!isPlaying);
            if (isPlaying)
                trimView.clearRange();
        }

        /**
         * Stop while the row plays; otherwise play when a local file exists, else the preview
         * button.
         */
        public void updateIcon(boolean isSelected) {
            ImageView iconView = previewButton;
            if (isSelected) {
                iconView = stopButton;
            }
            else {
                if (hasLocalFile(item)) {
                    iconView = playButton;
                }
            }
            showChild(playsArea, iconView);
        }

        public final void runDraw() {
            drawRunnable.run();
        }

        /**
         * Ignores a click on the row already playing. Stops any playback, refreshes the previously
         * selected and playing rows, marks this row as both selected and playing, then starts the
         * player on cachedExecutor while showing the spinner and stop icon.
         */
        public final void onPlayClick(View view) {
            if (item == null) {
                return;
            }
            int newPosition = getAdapterPosition();
            if (playingPosition == newPosition)
                return;
            // With the trim area hidden the whole clip is played.
            if (!isTrimVisible()) {
                trimStart = 0;
                trimEnd = duration;
            }
            stopPlayback();
            selectPosition(selectedPosition);
            selectPosition(playingPosition);
            selectedPosition = newPosition;
            playingPosition = newPosition;
            // Local files play from their URI; other items from the value of getAlbum.
            String path = item.getAlbum();
            if (hasLocalFile(item)) {
                path = item.getUri();
            }
            // An empty path leaves the row selected but not playing, with no player started.
            if (path.isEmpty()) {
                playingPosition = -1;
                return;
            }
            String url = path;
            ThreadUtils.cachedExecutor.submit(() -> playPreview(url, view));
            updateProgress(true);
            showChild(playsArea, stopButton);
            itemView.setSelected(true);
        }

        /**
         * Draws the trim region from trimStart to trimEnd: with inverse zoom 0.01 and a range of
         * 10000..40000 it starts at 100 px and is 300 px wide. Needs timeScaler.
         */
        public final void updateTrimRegion() {
            trimView.setReferrer(createTrimRange(trimStart, trimEnd));
            View v = this.trimRegion;
            double inverseZoom = timeScaler.getInverseZoom();
            float tx = (float) (trimStart * inverseZoom);
            int width = (int) Math.round((trimEnd - trimStart) * inverseZoom);
            v.setTranslationX(tx);
            v.getLayoutParams().width = width;
            v.requestLayout();
        }

        public final TrimView.TrimRangeInfo createTrimRange(long left, long right) {
            // The trim range may lie anywhere in 0..duration.
            return new TrimView.TrimRangeInfo(left, right, 0L, duration, 0L, 0L, true, true);
        }

        /**
         * The container's visibility doubles as the flag for whether a trimmed range is in use, as
         * onAddClick and onPlayClick read it.
         */
        public final boolean isTrimVisible() {
            return trimContainer.getVisibility() == View.VISIBLE;
        }

        private void playPreview(String url, View target) {
            // A tap on the preview button passes the path to the player directly; a play tap opens
            // it as a local file.
            boolean internalUri = target == previewButton;
            startPlayer(url, internalUri);
        }

        /**
         * Holder overrides of Logger2 and ViewHost that pass the holder on to Logs and ViewUtils.
         */
        @Override public String formatTime(String format, long millis) { return Logs.formatTime(this, format, millis); }
        @Override public void logInfo(String message) { Logs.logInfo(this, message); }
        @Override public void selectChild(ViewGroup group, View view) { ViewUtils.selectChild(this, group, view); }
        @Override public void logInfoFormatted(String fmt, Object... a) { Logs.logInfoFormatted(this, fmt, a); }
        @Override public void logError(String message) { Logs.logError(this, message); }
        @Override public void logWarnThrowable(String message, Throwable tr) { Logs.logWarnThrowable(this, message, tr); }
        @Override public void logWarnFormatted(String fmt, Object... a) { Logs.logWarnFormatted(this, fmt, a); }
        @Override public View getView() { return ViewUtils.getHostRootView(this); }
        @Override public void selectExclusive(View view, List<View> list) { ViewUtils.selectExclusive(this, view, list); }
        @Override public Activity getActivity() { return ViewUtils.getHostActivity(this); }
        @Override public String format2(String fmt, Object... a) { return Logs.format3(this, fmt, a); }
        @Override public void logVerboseFormatted(String fmt, Object... a) { Logs.logVerboseFormatted(this, fmt, a); }
        @SuppressWarnings("unchecked") @Override public <V extends View> V findViewById2(int id) { return (V) ViewUtils.findHostView(this, id); }
        @Override public void logWarn(String message) { Logs.logWarn(this, message); }
        @Override public void logErrorFormatted(String fmt, Object... a) { Logs.logErrorFormatted(this, fmt, a); }
        @Override public void logErrorThrowable(String message, Throwable tr) { Logs.logErrorThrowable(this, message, tr); }
        @Override public void showChild(ViewGroup group, View view) { ViewUtils.showChild(this, group, view); }
        @Override public String formatDate(String pattern, Date date) { return Logs.formatDate(this, pattern, date); }

        /**
         * Base for the two handle listeners; each subclass stores its value before calling
         * onValueCommitted here.
         */
        public class TrimChangeListener implements TrimView.OnValueChangeListener {

            @Override
            public void onValueCommitted(long newValue) {
                resetViews();
            }

            @Override
            public void onTrackingStarted() {
                // Starting a trim drag ends any playback.
                stopPlayback();
            }

            @Override
            public void onStateChanged(boolean dragging, int side) {
                // Drag state changes are handed to TrimCallbacks with this listener.
                TrimCallbacks.onStateChanged(this, dragging, side);
            }

            @Override
            public void onValueChanging(long position) {

            }

        }

    }

    /**
     * Callbacks to the screen hosting the list: a preview request from the lock button, trim
     * confirmation from add, and removal with an item reload from delete.
     */
    public interface SoundPickerListener<T extends AudioItem> extends SelectableListAdapter.SelectListener<T, SoundPickerAdapter<T>.SoundItemHolder> {

        void onPreviewRequested();

        void onTrimConfirmed(AudioItem item, long trimStart, long trimEnd);

        void onItemRemoved(SoundClip sc);

        List<T> getItems();

    }
}
