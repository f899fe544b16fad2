/*
 * Shows downloadable sample projects in a grid, with an optional native ad cell at position 1 once
 * at least one sample is listed. loadSamples or loadSampleProjects fill sampleProjects through
 * SampleProjectLoader tasks and report through SampleCallback.onComplete. Binding sizes each cell
 * from the sample's aspect ratio, loads a static thumbnail and, when ready, an animated preview. A
 * click either opens the sample through DeeplinkHelper or first downloads it with the shared
 * progress dialog, then starts the returned editor Intent on the main thread.
 */
package app.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.LauncherNativeAdLayout;

import com.bumptech.glide.signature.ObjectKey;

import app.cache.CmsSampleProjectUnit;
import app.capability.CapabilityDetector;
import app.cms.client.SampleProjectLoader;
import app.cms.client.TaskResult;
import app.core.DeeplinkHelper;
import app.download.ApiManager;
import app.image.FileUtils;
import app.image.ThreadUtils;

import kotlin.Unit;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SampleProjectAdapter extends RecyclerView.Adapter<SampleProjectAdapter.SampleViewHolder> {

    /**
     * Starts empty; setSampleProjects refills this same list in place.
     */
    public List<CmsSampleProjectUnit> sampleProjects = new ArrayList<>();

    public Activity activity;

    /**
     * Shared dialog instance from getInstance; its isDownloading state also gates clicks.
     */
    public DownloadProgressDialog downloadDialog = DownloadProgressDialog.getInstance();

    public LauncherNativeAdLayout adLayout;

    public boolean showAd = false;

    public SampleCallback callback;
    public DeeplinkHelper deeplinkHelper = DeeplinkHelper.getInstance();
    /**
     * One worker thread runs the cached load; a submission it rejects is ignored in
     * loadSampleProjects.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final String TAG = "d.c.a.y.r.w";
    /**
     * Static, so the 700 ms click throttle is shared by every adapter instance; volatile makes
     * writes visible across threads.
     */
    public static volatile long lastClickTime;

    public SampleProjectAdapter(SampleCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override public int getItemCount() {
        if (sampleProjects == null) {
            return 0;
        }

        int count = sampleProjects.size();
        // show ad layout if ad enable
        if (showAd && adLayout != null && sampleProjects.size() > 0) {
            // The ad cell is only counted when there is at least one sample, matching
            // getItemViewType; e.g. 4 samples with an ad give 5 cells.
            count += 1;
        }
        return count;
    }

    @Override public int getItemViewType(int position) {
        if (showAd && adLayout != null && sampleProjects.size() > 0 && position == 1) {
            return 2;
        }
        return 3;
    }

    public void cancelPendingLoad() {
        downloadDialog.cancelDownload();
    }

    @Override public void onBindViewHolder(SampleViewHolder holder, int position) {
        int itemPosition = position;
        // bind ad nativeLayout
        if (showAd && adLayout != null && itemPosition == 1) {
            // The ad cell needs no data binding beyond aligning its install view.
            adLayout.alignInstallBottomInset();
            return;
        } else if (itemPosition > 1 && showAd && adLayout != null) {
            // Positions after the ad step back one to index the list; e.g. position 3 binds sample
            // 2.
            itemPosition -= 1;
        }

        // Skips holders whose getItemViewType() is not 3 and any position outside the list.
        if (holder.getItemViewType() != 3 || itemPosition >= sampleProjects.size() || itemPosition < 0) { // invalid
            return;
        }

        int w = App.getContextSource().getScreenWidth();
        if (CapabilityDetector.isArcDevice()) {
            Configuration configuration = App.getAppResources().getConfiguration();
            w = (int) App.getContextSource().dpToPx(configuration.screenWidthDp);
        }
        // Two columns share the width left after three t20dp gaps; the float result is cast back
        // to int by the compound assignment. E.g. 1080px with 60px gaps leaves 900, so w is 450.
        w -= App.getAppResources().getDimension(R.dimen.t20dp) * 3;
        w /= 2;

        final CmsSampleProjectUnit unit = sampleProjects.get(itemPosition);

        int h;
        // Height follows the sample's ratio string, and any other string, including 1:1, gives a
        // square; e.g. w 450 at 16:9 gives 253, and adding the t20dp space below (60px) makes 313.
        switch (unit.getAspectRatio()) {
            case "4:5":
                h = (int) (w / 4.0 * 5.0);
                break;
            case "16:9":
                h = (int) (w / 16.0 * 9.0);
                break;
            case "9:16":
                h = (int) (w / 9.0 * 16.0);
                break;
            default:
                h = w;
                break;
        }

        h += App.getAppResources().getDimension(R.dimen.t20dp);

        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        unit.setViewHolder(holder);

        holder.loadThumbnail(unit.getThumbnail(), w, h);

        if (unit.isPreviewVideoReady()) {
            holder.setAnimatedThumbnail(unit.getPreviewVideo());
        } else if (holder.animatedThumbnail != null) {
            holder.animatedThumbnail.setImageDrawable(null);
            holder.animatedThumbnail.setVisibility(View.GONE);
            // Clearing currentHash makes a later setAnimatedThumbnail decode again instead of
            // treating the same file as already shown.
            holder.currentHash = "";
            if (holder.staticThumbnail != null) {
                holder.staticThumbnail.setVisibility(View.VISIBLE);
            }
        }

        // opens the sample once its download has finished
        FileCallback cb = new FileCallback() {
            @Override public Unit onFileReady(CmsSampleProjectUnit sampleProject, File cacheFile) {
                if (cacheFile != null && cacheFile.exists()) {
                    openProject(sampleProject);
                    return null;
                }
                return null;
            }
        };

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clicks within 700 ms of the last accepted one, or while any download runs, are
                // ignored.
                if (checkClickThrottle() || downloadDialog.isDownloading()) {
                    return;
                }

                if (unit.isDownloadNeeded()) {
                    if (SampleProjectAdapter.this.activity != null) {
                        // The dialog holds the activity only weakly.
                        downloadDialog.setActivityRef(new WeakReference<>(SampleProjectAdapter.this.activity));
                    }
                    // After the download, CacheFileCallback hands the file to cb, which opens the
                    // sample only if the file exists.
                    downloadDialog.download(unit, new CacheFileCallback(cb, unit), false, deeplinkHelper.getExecutor());
                } else {
                    openProject(unit);
                }
            }
        });
    }

    @Override public SampleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // With viewType 2 but no adLayout, a normal sample cell is inflated instead.
        if (viewType == 2 && adLayout != null) {
            return new SampleViewHolder(adLayout, true);
        }

        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_sample_project_launcher_item, viewGroup, false);
        return new SampleViewHolder(view, false);
    }

    public class SampleViewHolder extends RecyclerView.ViewHolder {

        public ImageView staticThumbnail;

        public ImageView animatedThumbnail;

        public String currentHash = "";

        public SampleViewHolder(View itemView, boolean isAdView) {
            super(itemView);
            // Ad holders leave both image views null; the methods below check for null before
            // using them.
            if (!isAdView) {
                staticThumbnail = (ImageView) itemView.findViewById(R.id.staticThumbnail);
                animatedThumbnail = (ImageView) itemView.findViewById(R.id.animatedThumbnail);
            }
        }

        public void setAnimatedThumbnail(File previewVideo) {
            // update hash
            if (previewVideo == null || !previewVideo.exists() || animatedThumbnail == null) {
                return;
            }

            try {
                // The MD5 of the file skips redecoding when the same preview is bound again, so a
                // running animation is not restarted; if hashing fails, currentHash is left as is
                // and decoding goes ahead.
                String newHash = FileUtils.computeDigest(MessageDigest.getInstance("MD5"), previewVideo);
                if (newHash.equals(currentHash)) {
                    return;
                }
                currentHash = newHash;
            } catch (Exception ignore) {
            }

            // ImageDecoder and AnimatedImageDrawable need API 28, so on older versions the views
            // are left as they were.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                ImageDecoder.Source source = ImageDecoder.createSource(previewVideo);
                Drawable drawable;
                try {
                    drawable = ImageDecoder.decodeDrawable(source, new ImageDecoder.OnHeaderDecodedListener() {
                        @Override public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                        }
                    });
                    // Only an animated result replaces the static thumbnail; a still image or a
                    // decode failure shows the static one.
                    if (drawable instanceof AnimatedImageDrawable) {
                        animatedThumbnail.clearAnimation();
                        animatedThumbnail.setVisibility(View.VISIBLE);
                        animatedThumbnail.setImageDrawable(drawable);
                        AnimatedImageDrawable animatedDrawable = (AnimatedImageDrawable) drawable;
                        animatedDrawable.start();
                        if (staticThumbnail != null) {
                            staticThumbnail.setVisibility(View.GONE);
                        }
                    } else {
                        animatedThumbnail.setVisibility(View.GONE);
                        if (staticThumbnail != null) {
                            staticThumbnail.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (IOException e) {
                    animatedThumbnail.setVisibility(View.GONE);
                    if (staticThumbnail != null) {
                        staticThumbnail.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        public void loadThumbnail(File thumbnail, int w, int h) {
            if (thumbnail != null && thumbnail.exists() && staticThumbnail != null) {
                // The signature uses the file's last-modified time, so Glide's cached image is
                // dropped once the file is rewritten; a missing file or view loads nothing.
                com.bumptech.glide.Glide.with(staticThumbnail.getContext())
                        .load(thumbnail)
                        .signature(new ObjectKey(String.valueOf(thumbnail.lastModified())))
                        .override(w, h)
                        .centerInside()
                        .into(staticThumbnail);
            }
        }
    }

    public interface SampleCallback {
        void onComplete();
    }

    public void setAdLayout(boolean hasAd, LauncherNativeAdLayout adLayout) {
        this.showAd = hasAd;
        this.adLayout = adLayout;
    }

    /**
     * Runs in two phases. The cached load runs first on the executor, and the sync task is queued
     * once its previews arrive or it fails. Each result replaces the whole list.
     */
    public void loadSampleProjects() {
        Log.e(TAG, "addSampleProjectUnits");
        SampleProjectLoader.ResultListener resultListener = new SampleProjectLoader.ResultListener() {
            @Override public void onThumbsReady(List<CmsSampleProjectUnit> list) {
                Log.e(TAG, "queryTask complete count: " + list.size());
                setSampleProjects(list);
            }

            @Override public void onPreviewsReady(List<CmsSampleProjectUnit> list) {
                Log.e(TAG, "queryTask completePreviewVideo");
                for (CmsSampleProjectUnit unit : list) {
                    // Units are flagged ready before the list swap, so binding picks up the
                    // animated preview.
                    unit.markPreviewVideoReady();
                }
                setSampleProjects(list);
            }

            @Override public void onError(TaskResult taskResult) {
            }
        };

        // The sync task is built first because the cache listener enqueues it, both when its
        // previews are ready and on error.
        final SampleProjectLoader syncTask = new SampleProjectLoader(false, resultListener);

        // request data from cache
        SampleProjectLoader.ResultListener cacheListener = new SampleProjectLoader.ResultListener() {
            @Override public void onThumbsReady(List<CmsSampleProjectUnit> list) {
                Log.e(TAG, "cacheTask complete count: " + list.size());
                setSampleProjects(list);
            }

            @Override public void onPreviewsReady(List<CmsSampleProjectUnit> list) {
                Log.e(TAG, "cacheTask completePreviewVideo");
                for (CmsSampleProjectUnit unit : list) {
                    unit.markPreviewVideoReady();
                }
                setSampleProjects(list);
                ApiManager.getInstance().enqueueTask(syncTask);
            }

            @Override public void onError(TaskResult taskResult) {
                ApiManager.getInstance().enqueueTask(syncTask);
            }
        };

        SampleProjectLoader preLoadTask = new SampleProjectLoader(true, cacheListener);

        try {
            // A rejected submission, as after the executor is shut down, means no samples load.
            executor.submit(preLoadTask::run);
        } catch (RejectedExecutionException ignore) {
        }

    }

    public void loadSamples(boolean preLoad) {
        // With preLoad the load starts about 10 seconds later from a background thread, back on
        // the main thread.
        if (preLoad) {
            ThreadUtils.runInBackground(this::delayedLoadSamples);
        } else {
            loadSampleProjects();
        }
    }

    private void delayedLoadSamples() {
        try {
            Thread.sleep(10 * 1000);
        } catch (Exception ignore) {
        } finally {
            // finally posts the load even when the sleep is interrupted.
            ThreadUtils.runOnMainThread(this::loadSampleProjects);
        }
    }

    public final void addSampleProjects(List<CmsSampleProjectUnit> sampleProjects) {
        // Appends without removing duplicates; setSampleProjects clears first.
        this.sampleProjects.addAll(sampleProjects);
    }

    public final void openProject(CmsSampleProjectUnit sampleProject) {
        DeeplinkHelper.GuidType type = deeplinkHelper.resolveGuidType(sampleProject.getGuid());
        // The editor Intent arrives through LaunchIntentCallback, which routes it to
        // startActivityFromCallback.
        deeplinkHelper.openSampleAsync(activity, sampleProject.getDownloadFile(), null, new LaunchIntentCallback(this), type, false);
    }

    public Unit startActivityFromCallback(Intent editorIntent) {
        postStartActivity(editorIntent);
        return null;
    }

    private Unit postStartActivity(final Intent editorIntent) {
        // Starting the activity is posted to the main thread, whichever thread delivers the
        // Intent.
        ThreadUtils.runOnMainThread(() -> startIntentSafely(editorIntent));
        return null;
    }

    private void startIntentSafely(Intent intent) {
        // A null Intent or a finishing or destroyed activity drops the start; the download dialog
        // is closed only after a real start.
        if (intent == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.startActivity(intent);
        downloadDialog.cancelDownload();
    }

    public final void setSampleProjects(List<CmsSampleProjectUnit> sampleProjects) {
        // Clears and refills in place, so the list instance is kept; the adapter is not notified
        // here, only callback.onComplete is called.
        this.sampleProjects.clear();
        addSampleProjects(sampleProjects);
        callback.onComplete();
    }

    public final boolean checkClickThrottle() {
        long curClickTime = System.currentTimeMillis();
        // abs also throttles when the clock moves backwards; e.g. a click at 1000 then 1500 ms
        // returns true and leaves lastClickTime at 1000, so the throttle is measured from the last
        // accepted click.
        if (Math.abs(curClickTime - lastClickTime) < 700) {
            return true;
        }
        lastClickTime = curClickTime;
        return false;
    }

    public boolean isAdShowing() {
        // Type 2 at position 1 needs showAd, an adLayout and at least one sample.
        return getItemViewType(1) == 2;
    }

    public interface FileCallback {
        Unit onFileReady(CmsSampleProjectUnit sampleProject, File cacheFile);
    }

    /** Redraws the samples already held; a new fetch comes only from loadSamples. */
    public void reload() {
        notifyDataSetChanged();
    }
}
