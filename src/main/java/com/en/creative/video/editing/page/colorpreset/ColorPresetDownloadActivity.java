/*
 * Shows a grid of downloadable color preset packs, fills it through an EffectTreeRequest whose
 * callback is PackListCallback, and downloads a chosen pack with a DownloadTask that reports to
 * its own DownloadListener. Tapping a grid item opens an IAPPackDialog carrying the pack. The
 * dialog's positive result either cancels that pack's running download, hands an already
 * downloaded pack back to the caller to apply, or starts a new download. The two synchronized maps
 * keyed by pack id are shared with DownloadListener, which fills the progress map and clears both
 * entries when a download ends.
 */
package com.en.creative.video.editing.page.colorpreset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentManager;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.IAPPackDialog;

import analytics.FlurryAgentUtils;
import app.network.model.EffectTreeRequest;
import app.download2.DownloadTask;
import app.ui.base.BaseActivity;
import d.c.a.y.presets.model.Preset;
import d.c.a.y.presets.ui.PresetAdapter;
import d.c.a.y.presets.ui.PresetStorage;
import d.c.a.y.presets.ui.PresetViewHolder;
import app.core.NetworkUtils;
import app.dialog.BaseDialogFragment;
import app.dialog.WaitingDialog;
import app.image.FileUtils;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorPresetDownloadActivity extends BaseActivity implements BaseDialogFragment.ResultListener {

    public RecyclerView recyclerView;

    public PresetAdapter adapter;

    public View messageArea;

    public TextView emptyMessage;

    public View retryButton;

    /**
     * Kept so that cancelling the waiting dialog can cancel the request; it is set to null once
     * cancelled.
     */
    public EffectTreeRequest loadTask;

    /**
     * Set by DownloadListener.onComplete to the finished pack's id as text; when it is non-null, a
     * back press returns it as the result.
     */
    public String lastDownloadId;

    /**
     * Holds {done, total} per pack id, and the mere presence of a key marks the pack as
     * downloading for onDialogResult, onItemClick and getLabel.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Long, long[]> downloadProgress = Collections.synchronizedMap(new HashMap<Long, long[]>());
    /**
     * Lets a later dialog result cancel the running task for a pack; DownloadListener.onFinish
     * removes the entry.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Long, DownloadTask> downloadTasks = Collections.synchronizedMap(new HashMap<Long, DownloadTask>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_download);
        setupToolbar(R.string.panel_main_btn_color_adjust);

        // The adapter and message views are created before the list is requested, because the
        // request's callbacks write into them.
        initRecyclerView();
        initMessageViews();
        loadPackList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The result is set only when a download has completed during this visit; otherwise back
        // press leaves the default result.
        if (lastDownloadId != null) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_LAST_DOWNLOAD_TEMPLATE_ID", lastDownloadId);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onDialogDismissed(int resId, int requestCode, Bundle data) {
        Preset preset = data.getParcelable("BUNDLE_PACK");
        if (preset == null) {
            return;
        }

        adapter.removeById(preset.id);
    }

    @Override
    public void onDialogResult(int resId, int requestCode, int resultCode, Bundle data) {
        // Only a positive result that carries data acts; any other result leaves running downloads
        // alone.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        Preset preset = data.getParcelable("BUNDLE_PACK");
        if (preset == null) {
            return;
        }

        long id = preset.id;

        // A pack that is still downloading gets cancelled
        if (downloadProgress.get(id) != null) {
            // The task entry may already be gone if the download is just finishing.
            DownloadTask runningTask = downloadTasks.get(id);
            if (runningTask != null) {
                runningTask.requestCancel();
            }
            App.showShortToastRes(R.string.cancel);
            return;
        }

        // The archive is saved inside the pack's folder under the last path segment of
        // preset.category, which also serves as the download URL. For example,
        // ".../packs/warm.zip" gives "warm.zip", and a value with no "/" gives lastIndexOf -1, so
        // the whole string becomes the name.
        File packFolder = new File(PresetStorage.getPath(preset.id));

        String downloadUrl = preset.category;
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        File file = new File(packFolder, fileName);

        // An already downloaded pack is handed back to the caller to apply
        if (packFolder.exists()) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_LAST_DOWNLOAD_TEMPLATE_ID", "" + id);
            intent.putExtra("EXTRA_APPLY_TEMPLATE", true);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        if (packFolder.exists()) {
            FlurryAgentUtils.logColorPresetRedownload(id);
        }
        FileUtils.deleteSafely(packFolder);

        // The entry is created before the task runs, so the item reads as downloading at once and
        // a second positive result cancels rather than starting a second download.
        downloadProgress.put(id, new long[]{0, 100});
        // The listener is given the folder, not the archive, so that a cancelled or failed
        // download removes the whole folder.
        DownloadTask task = new DownloadTask(URI.create(preset.category), file, new DownloadListener(this, id, packFolder));
        downloadTasks.put(id, task);
        NetworkUtils.executeCached(task);
    }

    /**
     * Looks up the dialog by the tag onItemClick shows it with, and returns null when none is
     * attached.
     */
    public final IAPPackDialog findDialog() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            return (IAPPackDialog) manager.findFragmentByTag("IAPPackDialog");
        }

        return null;
    }

    /**
     * Clears any earlier message, shows a cancelable waiting dialog and queues the list request.
     * PackListCallback dismisses the dialog whatever the outcome.
     */
    public final void loadPackList() {
        setMessageState(false, 0);

        final WaitingDialog dialog = new WaitingDialog.Builder(this).setCancelable(true).setCancelListener(new WaitingDialog.CancelListener() {
            @Override
            public void onCancel(WaitingDialog dialog) {
                if (loadTask != null) {
                    loadTask.cancel();
                    loadTask = null;
                }
            }
        }).show2();
        loadTask = (EffectTreeRequest) new EffectTreeRequest().setCallback(new PackListCallback(this, dialog));
        NetworkUtils.executeSerial(loadTask);
    }

    /**
     * A resId of zero or less clears the text, as loadPackList does with 0. The null checks let
     * this run even before initMessageViews has found the views.
     */
    public final void setMessageState(boolean showMessage, int resId) {
        if (messageArea != null) {
            messageArea.setVisibility(showMessage ? View.VISIBLE : View.GONE);
        }
        if (emptyMessage != null) {
            emptyMessage.setText(resId > 0 ? getString(resId) : "");
        }
    }

    /**
     * The list is posted to the UI thread because PackListCallback calls this from a runnable
     * queued on the network executor.
     */
    public final void showPackList(final List<Preset> packs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(packs);
                recyclerView.requestLayout();
            }
        });
    }

    public final void initRecyclerView() {
        recyclerView = findViewById(R.id.downloadRecyclerView);

        Resources resources = getResources();
        // The column count comes from an integer resource, so it can differ per device
        // configuration.
        int span = resources.getInteger(R.integer.color_preset_span);
        GridLayoutManager layoutManager = new GridLayoutManager(this, span);
        recyclerView.setLayoutManager(layoutManager);

        // adapterListener is a field initializer, so it is already set when onCreate calls this
        // method.
        adapter = new PresetAdapter(null, adapterListener);
        recyclerView.setAdapter(adapter);
    }

    public final void initMessageViews() {
        messageArea = findViewById(R.id.downloadMessageArea);
        emptyMessage = findViewById(R.id.downloadEmptyMessage);
        retryButton = findViewById(R.id.downloadRetry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPackList();
            }
        });
    }

    public PresetAdapter.ItemListener adapterListener = new PresetAdapter.ItemListener() {
        @Override
        public void onItemClick(View target, PresetViewHolder viewHolder) {
            Preset preset = viewHolder.getPreset();
            File packFolder = new File(PresetStorage.getPath(preset.id));

            Bundle data = new Bundle();
            data.putParcelable("BUNDLE_PACK", preset);

            long[] progress = null;
            boolean showStatus = false;
            String statusText = null;
            // A running download is checked first, so its live progress wins even when the pack
            // folder already exists.
            if (downloadProgress.containsKey(preset.id)) {
                progress = downloadProgress.get(preset.id);
                statusText = getString(R.string.downloading);
                showStatus = true;
            } else if (packFolder.exists()) {
                // A downloaded pack is passed {1, 1}, so the dialog shows it as complete.
                progress = new long[]{1, 1};
                statusText = getString(R.string.use);
                showStatus = true;
            }
            // When the pack is neither downloading nor downloaded, the dialog receives only the
            // pack, with no progress or status.
            if (showStatus) {
                data.putLongArray("BUNDLE_PROGRESS", progress);
                data.putString("BUNDLE_DOWNLOAD_STATUS", statusText);
            }
            IAPPackDialog dialog = new IAPPackDialog();
            dialog.setArguments(data);
            dialog.show(getSupportFragmentManager(), "IAPPackDialog");
        }

        @Override
        public String getLabel(PresetViewHolder viewHolder) {
            Preset preset = viewHolder.getPreset();
            File packFolder = new File(PresetStorage.getPath(preset.id));

            // The label uses the same order as onItemClick: downloading, then downloaded, then an
            // empty label.
            if (downloadProgress.containsKey(preset.id)) {
                return getString(R.string.downloading);
            }

            if (packFolder.exists()) {
                return getString(R.string.downloaded);
            }

            return "";
        }
    };
}
