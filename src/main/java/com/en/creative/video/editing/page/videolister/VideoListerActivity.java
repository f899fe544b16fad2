/*
 * Scans a fixed set of storage directories for non-hidden .mp4 files and shows them newest first
 * in a grid where each video can be previewed, shared or deleted. onCreate finds the views and
 * appends saved extra directories to searchDirectories, and then every onResume rescans them
 * through setupRecyclerView and binds a fresh VideoListAdapter to itemListener. A tap opens a
 * PreviewFragment in the preview frame, guarded by a shared 700 ms debounce and the previewOpen
 * flag, and back or onClose removes it again. Deletion is confirmed in a dialog and then tries a
 * plain delete, a resolver delete and, on Android R and later, a media-scan-then-URI delete,
 * removing the grid row only when the file is gone at once.
 */
package com.en.creative.video.editing.page.videolister;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentTransaction;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.preview.PreviewFragment;
import com.en.creative.video.editing.util.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.image.FileUtils;
import core.video.app.FileUris;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.dialog.AlertDialogs;
import app.capability.MediaProbe;
import app.capability.MediaUtils;
import app.music.MediaItemInfo;
import app.music.ItemInfo;
import app.analytics2.Analytics;
import app.core.TimeFormat;
import app.core.TimeFormatter;
import app.ui.base.BaseActivity;
import app.core.editor.ui.StorageLocation;
import app.picker.storyboard.StoryboardUtils;
import app.videolist.VideoItem;
import app.videolist.VideoListAdapter;
import app.audio.recorder.Toaster;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListerActivity extends BaseActivity implements TimeFormat, PreviewFragment.MediaHost {

    /**
     * Static, so the debounce is shared by every instance; it is only updated when a click is
     * accepted, so rejected clicks do not extend the window.
     */
    private static volatile long lastClickTime = 0;

    /**
     * Looked up in setupRecyclerView and filled in by onSelect with the chosen video's details.
     */
    private View selectionInfoView;
    private View mediaPickerPreviewFrame;
    private View emptyMessageView;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every setupRecyclerView call; updateEmptyView treats a null
     * adapter as an empty list.
     */
    private VideoListAdapter adapter;

    /**
     * Starts with the three default storage locations; loadSavedDirectories appends the saved
     * extra directories after them, once per activity instance.
     */
    private final ArrayList<File> searchDirectories = new ArrayList<>(Arrays.asList(
        StorageLocation.EXTERNAL_MOVIES.getDirectory(),
        StorageLocation.EXTERNAL_MOUNTED.getMountRoot(),
        StorageLocation.EXTERNAL_MOUNTED.getDirectory()));

    private VideoListAdapter.VideoListListener itemListener = new VideoListAdapter.VideoListListener() {
        @Override
        public void onPlay(VideoItem data) {
            File file = data.file;

            // The list can be stale if the file was removed elsewhere, so after the message the
            // grid is rebuilt from a fresh scan, which drops the missing entry.
            if (!file.exists()) {
                Toaster.showMessage(VideoListerActivity.this, App.getFormattedString(R.string.media_not_found_at_videolist, file.getPath()));

                setupRecyclerView();
                return;
            }

            // isWithinClickInterval returns true for a click within 700 ms of the last accepted
            // one, so rapid double taps open only one preview.
            if (!isWithinClickInterval()) {
                MediaItemInfo item = StoryboardUtils.createItem(file.getAbsolutePath(), 0);

                if (item == null) {
                    // getting mime type and duration failed...
                    item = new MediaItemInfo();
                    // The fallback gets the same media type value that showPreview checks before
                    // probing, so the file is still treated like the created items.
                    item.setMediaType(1L);
                    item.setFilePath(file.getAbsolutePath());
                }

                showPreview(item);
            }
        }
        @Override
        @Deprecated
        public void onSelect(View itemView, final VideoItem data) {
            // Fills the selection panel with thumbnail, file name, duration and resolved path,
            // then binds its play button to an external viewer.
            final File file = data.file;
            ImageView thumbnail = selectionInfoView.findViewById(R.id.videoListerInfoThumbnail);
            ((RequestBuilder) ((RequestBuilder) Glide.with(getApplicationContext())
                    .load(file)
                    .placeholder(R.drawable.icon_acd))
                    .fitCenter())
                    .into(thumbnail);

            TextView textView = selectionInfoView.findViewById(R.id.videoListerInfoFilename);
            textView.setText(file.getName());

            // Falls back to 0 when the duration metadata cannot be read, so the panel then shows a
            // zero duration instead of failing.
            long duration = MediaUtils.parseLongMetadata(file.getPath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, 0L);
            textView = selectionInfoView.findViewById(R.id.videoListerInfoDuration);
            textView.setText(getString(R.string.panel_tr_duration_format,
                    formatMinSec(duration)));

            String filePath = FileUris.getPathFromUri(getApplicationContext(),
                    Uri.fromFile(file));
            textView = selectionInfoView.findViewById(R.id.videoListerInfoPath);
            textView.setText(filePath);

            selectionInfoView.findViewById(R.id.videoListerInfoPlay).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = createViewIntent(file);

                            // When no installed app can view the video, the exception is only
                            // printed and nothing is shown to the user.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        @Override
        public void onShare(final VideoItem data) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // share video
            shareIntent.setType("video/mp4");
            try {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        getApplicationContext(),
                        "com.en.creative.video.editing.fileprovider",
                        data.file));
            } catch (IllegalArgumentException e) {
                // For determine crash reason
                File[] dirs = ContextCompat.getExternalFilesDirs(
                        getApplicationContext(), null);
                // Builds a diagnostic report of the mount root followed by each external files
                // directory by index, for example two directories give lines [0] and [1]; the
                // original message is appended at the end.
                StringBuilder sb = new StringBuilder();

                sb.append("\n---");
                sb.append("\nStorage : ");
                sb.append(StorageLocation.EXTERNAL_MOUNTED.getMountRoot().getAbsolutePath());
                sb.append("\n---");

                int N = dirs.length;
                sb.append("\nProvider has ").append(N).append(" paths");
                for(int i=0; i<N; i++) {
                    File dir = dirs[i];
                    sb.append("\n [").append(i).append("] = ")
                            .append(dir.getAbsolutePath());
                }
                sb.append("\n---\n");
                Analytics.logException(new IllegalArgumentException(
                        sb.toString()+e.getMessage(), e.getCause()));
            }
            // The scan callback overwrites EXTRA_STREAM with the media store URI, if any. The chooser
            // opens only after the scan completes, whether or not the provider call above
            // succeeded.
            MediaScannerConnection.scanFile(VideoListerActivity.this,
                    new String[] {
                            data.file.getAbsolutePath()
                    }, new String[] { "video/mp4" },
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Add the URI to the Intent.
                            if (uri != null) shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                            // A missing chooser target is ignored silently.
                            try {
                                startActivity(Intent.createChooser(shareIntent,
                                        getString(R.string.share_intent_title)));
                            } catch (android.content.ActivityNotFoundException ex) {
                                // ah well
                            }
                        }
                    });
        }

        @Override
        public void onDelete(final VideoItem data, int listPosition) {
            // The position is carried through the confirm dialog so the right grid row can be
            // removed after a successful delete.
            showDeleteDialog(data.file, listPosition);
        }
    };

    /**
     * Returns the saved extra directories followed by the three default locations, or only the
     * defaults when there are no extras; the order differs from the instance field, where defaults
     * come first.
     */
    public static ArrayList<File> getSearchDirectories() {
        ArrayList<File> list = StorageLocation.getExtraDirectories();
        if(list == null || list.isEmpty())
            list = new ArrayList<>(Arrays.asList(
                    StorageLocation.EXTERNAL_MOVIES.getDirectory(),
                    StorageLocation.EXTERNAL_MOUNTED.getMountRoot(),
                    StorageLocation.EXTERNAL_MOUNTED.getDirectory()));
        else list.addAll(Arrays.asList(
                StorageLocation.EXTERNAL_MOVIES.getDirectory(),
                StorageLocation.EXTERNAL_MOUNTED.getMountRoot(),
                StorageLocation.EXTERNAL_MOUNTED.getDirectory()));

        return list;
    }

    /**
     * Lists only the top level of each directory (listFiles is not recursive), keeps files passing
     * the filter, and sorts the combined result by modification time.
     */
    public static List<File> listVideoFiles(ArrayList<File> scanDirs) {
        FileFilter videoFilter = new FileFilter() {

            private boolean isVideoFile(File file) {
                final String VIDEO_EXTENSION = ".mp4";
                final String[] allowExtensions = new String[] {
                        VIDEO_EXTENSION,
                };

                // Case-insensitive suffix match, so "Clip.MP4" is accepted and "clip.mov" is
                // rejected.
                for (String ext : allowExtensions)
                    if (file.getName().toLowerCase().endsWith(ext))
                        return true;
                return false;
            }

            @Override
            public boolean accept(File pathname) {
                // The bitwise AND works as a logical AND: a hidden file scores 0 whatever its
                // extension, and a visible .mp4 scores 1.
                int score = pathname.isHidden() ? 0 : 1;
                score &= isVideoFile(pathname) ? 1 : 0;
                // 1 == true
                return score == 1;
            }
        };
        List<File> videos = new ArrayList<>();

        for (File dir : scanDirs) {
            File[] scanVideos = dir.listFiles(videoFilter);
            // listFiles returns null for a directory that does not exist or cannot be read, so
            // such directories are skipped instead of failing the scan.
            if (scanVideos != null && scanVideos.length > 0) {
                videos.addAll(Arrays.asList(scanVideos));
            }
        }

        // newest files first
        Collections.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Comparing rhs before lhs gives descending order, so files modified at 200 and
                // 100 end up with 200 first.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        return videos;
    }

    public static int getGridSpanCount() {
        // Screen width in dp divided by a 160 dp cell and truncated, for example 411 dp gives 2.56
        // and so 2 columns.
        int screenWidth = getScreenWidth();
        double iconWidth = 160.0; // 160dp
        float screenDp = App.getContextSource().getDpWidth(screenWidth);

        return (int) (screenDp / iconWidth);
    }

    private static boolean isWithinClickInterval() {
        long time = System.currentTimeMillis();
        // 700ms
        boolean lock = (Math.abs(time-lastClickTime) < 700);
        if(!lock) lastClickTime = time;
        return lock;
    }

    // create intent to view the file
    public static Intent createViewIntent(File file) {
        final String defaultType = "video/*";
        String mime = MediaUtils.extractMetadata(
                file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, defaultType);

        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        // Lets the receiving app read the URI without holding storage permission itself.
        webIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Strictly greater than M, so Android M itself still gets a plain file URI.
        Uri uri = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) ?
                FileUris.getFileUri(file) : Uri.fromFile(file);
        webIntent.setDataAndType(uri, mime);

        return webIntent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMediaSelected(MediaItemInfo item) {
        final File file = new File(item.getFilePath());
        if(!file.exists()) return;

        FileUtils.scanFile(file, this,
                new FileUtils.Callback<Uri>() {

                    @Override
                    public void onResult(Uri uri) {
                        // Without a media store URI nothing is shared and no message is shown.
                        if (uri == null) return;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/mp4");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        try {
                            startActivity(Intent.createChooser(shareIntent,
                                    App.getStringRes(R.string.share_intent_title))
                            );

                            // The event is logged only after the chooser starts without an
                            // exception; it records that the chooser opened, not which app was
                            // picked.
                            Map<FlurryAgentUtils.ParamKey, String> p = new HashMap<FlurryAgentUtils.ParamKey, String>();
                            p.put(ParamName.TARGET_NAME, "Other");

                            FlurryAgentUtils.logEvent2(
                                    EventName.SHARE_VIDEO, p);
                        } catch (android.content.ActivityNotFoundException ex) {
                            // ah well
                            ex.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onClose() {
        // hidePreview also clears previewOpen, which lets the next tap open a preview again.
        hidePreview();
    }

    private void deleteVideoFile(File file, int listPosition) {
        boolean deleted = file.delete();
        if(!deleted) {
            // Only tried when the plain delete fails.
            deleted = StorageLocation.deleteWithResolver(file);
        }
        // Still there on Android R or later: the file is scanned to get its media store URI, which
        // deleteByUri then uses. This path returns early without removing the grid row, which
        // reappears or disappears at the next onResume rescan.
        if (!deleted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && file.exists()) {
            MediaScannerConnection.scanFile(this,
                    new String[]{file.getAbsolutePath()},
                    new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            boolean deleteOkay = StorageLocation.deleteByUri(file, uri,
                                    VideoListerActivity.this);
                            if (!deleteOkay && file.exists()) {
                                Toaster.showMessageResource(VideoListerActivity.this,
                                        R.string.delete_selected_video_fail);
                            }
                        }
                    }
            );
            return;
        }
        // A failed delete call whose file is gone anyway still counts as success and falls through
        // to remove the row.
        if (!deleted && file.exists()) {
            Toaster.showMessageResource(this,
                    R.string.delete_selected_video_fail);
            return;
        }

        // The row is removed only once the file is known to be gone, which keeps the positions in
        // step with the adapter's list.
        adapter.removeAt(listPosition);

        // Rescans the deleted path so the media store drops its entry; no callback is needed.
        MediaScannerConnection.scanFile(this,
                new String[] {
                        file.getAbsolutePath()
                }, new String[] { "video/mp4" },
                null);
    }

    private PreviewFragment findPreviewFragment() {
        Fragment fragment = getFragment(R.id.mediaPickerPreviewFrame);
        // Returns null both when the frame is empty and when it holds another kind of fragment.
        return (fragment instanceof PreviewFragment)
                ? (PreviewFragment)fragment : null;
    }

    // open preview
    private boolean previewOpen = false;
    private void showPreview(MediaItemInfo item) {
        if(previewOpen) return;
        previewOpen = true;

        // Only type 1 items with a negative rotation are probed, and the probed values are applied
        // to the item before it is handed to the fragment.
        if(item.getMediaType() == 1L && item.getRotation() < 0) {
            ItemInfo.applyEditParams(item,
                    MediaProbe.probe(item.getFilePath(), MediaProbe.MediaType.VIDEO));
        }

        Bundle arguments = new Bundle();
        PreviewFragment frag = new PreviewFragment();
        // PreviewFragment reads these two argument keys; "Share_Video" makes it offer sharing,
        // which comes back through onMediaSelected.
        arguments.putParcelable("Preview_MediaItem", item);
        arguments.putBoolean("Share_Video", true);
        frag.setArguments(arguments);

        final int frameId = R.id.mediaPickerPreviewFrame;
        PreviewFragment pFrag = findPreviewFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adds the fragment when the frame is empty, and replaces the one already there otherwise.
        if (pFrag == null) {
            transaction.add(frameId, frag);
        }
        else transaction.replace(frameId, frag);

        transaction.commit();

        // The frame is shown right away, even though commit applies the transaction later.
        mediaPickerPreviewFrame.setVisibility(View.VISIBLE);

    }

    private boolean hidePreview() {
        // True only when the frame is visible and holds a preview fragment; on false, previewOpen
        // is left unchanged and onBackPressed falls back to the default behaviour.
        boolean visible = mediaPickerPreviewFrame.getVisibility() == View.VISIBLE;
        visible &= findPreviewFragment() != null;
        if (!visible) return false;
        PreviewFragment frag = findPreviewFragment();
        if (frag == null) return false;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(frag);
        transaction.commit();
        mediaPickerPreviewFrame.setVisibility(View.GONE);
        previewOpen = false;
        return true;
    }

    /**
     * Asks the user to confirm deleting the video.
     * If OK is clicked, the video is deleted and the empty view is refreshed.
     */
    private void showDeleteDialog(final File file, final int listPosition) {
        // The message is empty; the dialog shows only the title and the OK and cancel buttons.
        AlertDialogs.MessageDialogBuilder dialog = new AlertDialogs.MessageDialogBuilder(this, "");
        dialog.setTitle(getString(R.string.delete_selected_video))
                .setPositiveText(getString(R.string.ok))
                .setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        // The empty view is refreshed right after the delete, which covers the row
                        // removed on the synchronous path.
                        deleteVideoFile(file, listPosition);
                        updateEmptyView();
                    }
                })
                .setNegativeText(getString(R.string.cancel))
                .showOnUiThread()
        ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must be found here because onResume, which runs after onCreate, builds the
        // grid and uses emptyMessageView in updateEmptyView.
        setContentView(R.layout.activity_video_lister);

        emptyMessageView = findViewById(R.id.videoListerEmptyMessage);

        initPreviewFrame();
        setActionBarTitle();
        loadSavedDirectories();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rescans on every resume, so files added or removed while the activity was away show up.
        setupRecyclerView();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open preview, and leaves the activity only when no preview was
        // showing.
        boolean hidePreviewDone = hidePreview();

        if(!hidePreviewDone) {
            super.onBackPressed();
        }
    }

    private void initPreviewFrame() {
        mediaPickerPreviewFrame = findViewById(R.id.mediaPickerPreviewFrame);
    }

    private void setupRecyclerView() {
        // The scan runs on the calling thread, and the new adapter discards the previous list and
        // its positions.
        recyclerView = (RecyclerView) findViewById(R.id.videoListerRecyclerView);

        selectionInfoView = findViewById(R.id.videoListerSelectionInfo);

        List<File> videoFiles = listVideoFiles(searchDirectories);

        GridLayoutManager layoutManager =
                new GridLayoutManager(getApplicationContext(), getGridSpanCount());
        adapter = new VideoListAdapter(videoFiles, itemListener);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        updateEmptyView();
    }

    private void updateEmptyView() {
        // A missing adapter counts as empty, so the message is shown until a list has been loaded.
        boolean empty = adapter == null || adapter.getVideoCount() <= 0;
        emptyMessageView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void loadSavedDirectories() {
        ArrayList<File> dirs = StorageLocation.getExtraDirectories();
        if(dirs != null && !dirs.isEmpty())
            searchDirectories.addAll(dirs);
    }

    private void setActionBarTitle() {
        setTitleRes(R.string.activity_videolister_title);
    }

    @Override
    public String formatTimeFull(long time) {
        return TimeFormatter.formatTimeFull(this, time);
    }

    @Override
    public String formatTimeShort(long time) {
        return TimeFormatter.formatTimeShort(this, time);
    }

    @Override
    public boolean hasMedia() {
        return false;
    }

    @Override
    public int timeFormatLength(long time) {
        return TimeFormatter.timeFormatLength(this, time);
    }

    @Override
    public String formatTimeCompact(long time) {
        return TimeFormatter.formatTimeCompact(this, time);
    }

    @Override
    public String formatMinSec(long time) {
        return TimeFormatter.formatMinSec(this, time);
    }

}
