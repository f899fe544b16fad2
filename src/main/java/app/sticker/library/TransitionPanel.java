/*
 * Drives the transition picker. Three horizontal RecyclerViews (a main transition list, a recent
 * list and a secondary list) all report selections back to this panel, and its public methods
 * select, scroll and reload them. It also starts one background thread per process. On devices
 * with enough memory, that thread renders 32 preview frames for each transition not yet ready,
 * writes an animationList.xml that plays them, and then asks the main adapter on the UI thread to
 * enable that thumbnail. The constructor builds the views before starting the thread, because the
 * thread captures a weak reference to the main adapter.
 */
package app.sticker.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.audio.recorder.FileUtils;
import app.capability.CapabilityDetector;
import app.core.AnimationAssets;
import app.dialog.ThumbnailGenerator;
import app.download.ApiManager;
import app.effect.loader.EffectManager;
import app.effect.model.TransitionItem;
import app.recycler.RecyclerProvider;
import app.timeline.ClipEffect;

import kotlin.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class TransitionPanel implements TransitionAdapter.OnTransitionSelectedListener {
    public static final String TAG;
    /**
     * Shared by every panel. Only the first panel to start it supplies the adapter it reports to,
     * because startThumbnailThread never replaces it.
     */
    public static ThumbnailGeneratorThread thumbnailThread;
    public LinearLayoutManager layoutManager;
    /**
     * Provider over mainView, used by selectPage for page scrolling.
     */
    public RecyclerProvider mAnimResPro;
    public TransitionAdapter mainAdapter;
    public RecyclerView mainView;
    public LinearLayoutManager thumbLayoutManager;
    /**
     * Adapter for the recent list shown in transitionThumbView.
     */
    public RecentTransitionPanel transitionAdapter;
    /**
     * Adapter for transitionAdjustView; its reloadTransitions fills it with the single item from
     * TransitionItem.createNone.
     */
    public SecondaryAdapter transitionAdjustAdapter;
    public RecyclerView transitionAdjustView;
    public RecyclerView transitionThumbView;

    public static class ThumbnailGeneratorThread extends Thread {
        public final boolean DEBUG = true;
        public WeakReference<TransitionAdapter> adapterRef;
        public long delayMS;
        /**
         * Set at the start of run and cleared at its end. It is volatile so that interrupt, called
         * on another thread, sees the current generator to abort.
         */
        public volatile ThumbnailGenerator generator;
        /**
         * Checked between transitions; interrupt sets it and also aborts the generator mid-render.
         */
        public volatile boolean interrupted;
        /**
         * Path and category pairs for items that had no settings effect, processed once after the
         * main pass.
         */
        public List<Pair<String, String>> pending;

        public ThumbnailGeneratorThread(WeakReference<TransitionAdapter> weakReference) {
            this.interrupted = false;
            this.delayMS = 3000L;
            this.adapterRef = weakReference;
            this.pending = new ArrayList<>();
        }

        /**
         * Failures of any kind are logged so a single transition cannot end the whole run.
         */
        public final void generateAnimationThumbnail(String transitionName, String category) {
            if (this.interrupted) {
                logError("ThumbnailGeneratorThread was interrupted!");
                return;
            }
            if (transitionName == null || category == null) {
                return;
            }
            // Transitions that are already ready are skipped, so a later run renders only what is
            // missing.
            if (TransitionItem.isDownloaded(transitionName)) {
                logVerbose("  generateAnimationThumbnail, category: " + category + ", transition: " + transitionName + " had been ready!");
                return;
            }
            try {
                File animationDir = new File(App.getAnimationThumbnailPath(transitionName));
                File thumbnailsDir = new File(animationDir.getAbsolutePath(), "thumbnails");
                // Old frames are deleted before rendering so that no stale files from an earlier
                // run remain.
                if (thumbnailsDir.exists()) {
                    FileUtils.deleteRecursively(thumbnailsDir);
                }
                FileUtils.createDirectory(thumbnailsDir);
                File transitionDir = new File(App.getTransitionPath(transitionName));
                // A .nomedia marker is placed in the transition, animation and thumbnails folders
                // so media scanners skip the generated images.
                if (!new File(transitionDir.getAbsolutePath(), ".nomedia").exists()) {
                    FileUtils.createNoMediaFile(transitionDir);
                }
                if (!new File(animationDir.getAbsolutePath(), ".nomedia").exists()) {
                    FileUtils.createNoMediaFile(animationDir);
                }
                if (!new File(thumbnailsDir.getAbsolutePath(), ".nomedia").exists()) {
                    FileUtils.createNoMediaFile(new File(thumbnailsDir.getAbsolutePath()));
                }
                long xmlStartMillis = System.currentTimeMillis();
                logVerbose("  generateAnimationThumbnailXML, category: " + category + ", transition: " + transitionName + " -->");
                // The XML is written before the frames it names exist; both live under the
                // animation thumbnail path.
                writeAnimationXml(category, transitionName);
                logVerbose("  generateAnimationThumbnailXML costMS: " + (System.currentTimeMillis() - xmlStartMillis));
                long renderStartMillis = System.currentTimeMillis();
                logVerbose("  generateAnimationThumbnail, category: " + category + ", transition: " + transitionName + " -->");
                generateThumbnails(category, transitionName, "thumb", thumbnailsDir);
                logVerbose("  generateAnimationThumbnail costMS: " + (System.currentTimeMillis() - renderStartMillis));
                // The readiness check is repeated after rendering, and the adapter is told only
                // when it now passes.
                if (!TransitionItem.isDownloaded(transitionName)) {
                    logVerbose("  generateAnimationThumbnail finished but transition: " + transitionName + " missing, why?");
                    return;
                }
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter may have been collected by the time this runs, in which case
                        // nothing is enabled.
                        if (ThumbnailGeneratorThread.this.adapterRef.get() == null) {
                            return;
                        }
                        ((TransitionAdapter) ThumbnailGeneratorThread.this.adapterRef.get()).maybeEnableThumbnail(transitionName);
                    }
                });
            } catch (Exception e) {
                logError("  generateAnimationThumbnail failed, exception msg: " + e.getMessage());
            } catch (Throwable throwable) {
                logError("  generateAnimationThumbnail failed, throwable msg: " + throwable.getMessage());
            }
        }

        /**
         * Renders 32 frames from the category's
         * A.jpg and B.jpg, and that count must match the 32 in writeAnimationXml. A failed decode
         * passes null.
         */
        public final void generateThumbnails(String category, String transitionName, String prefix, File dir) {
            // Needs the generator built in run. The effect is looked up by name under the
            // Transition type.
            this.generator.setEffect(new ClipEffect(EffectManager.getEffect("Transition", transitionName)).effect);
            // The A and B images are chosen per category, not per transition, so every transition
            // in a category previews over the same pair.
            this.generator.render(Bitmap.CompressFormat.JPEG, dir.getAbsolutePath(), prefix, 32, loadAssetBitmap("Effects/Transition/category_AB_Frame/" + category + "/A.jpg"), loadAssetBitmap("Effects/Transition/category_AB_Frame/" + category + "/B.jpg"));
        }

        public final void logError(String message) {
            Log.e("[ThumbnailGenerator]", message);
        }

        public final void logVerbose(String message) {
            Log.v("[ThumbnailGenerator]", message);
        }

        /**
         * Each call rechecks the interrupted flag, so after an interrupt the remaining entries
         * return at once.
         */
        public final void processPending() {
            for (Pair<String, String> entry : this.pending) {
                generateAnimationThumbnail(entry.getFirst(), entry.getSecond());
            }
        }

        public final Bitmap loadAssetBitmap(String assetPath) {
            // The stream is closed by try-with-resources. BitmapFactory returns null for data it
            // cannot decode, and this method also returns null for a missing asset.
            try (InputStream inputStream = App.getAppResources().getAssets().open(assetPath)) {
                return BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Any existing list is deleted first,
         * and an IOException is logged, which may leave a partial file.
         */
        public final void writeAnimationXml(String category, String transitionName) {
            File file = new File(App.getAnimationThumbnailPath(transitionName), "animationList.xml");
            if (file.exists()) {
                file.delete();
            }
            // Per-frame time is the total length minus 1000 ms, split over 32 frames with integer
            // division: 5000 gives 4000 / 32 = 125 ms, and 3000 gives 2000 / 32 = 62 ms.
            long duration = ((TransitionAdapter.isTransitionName(transitionName) ? 5000L : 3000L) - 1000L) / 32L;
            FileOutputStream fileOutputStream = null;
            try {
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\"?>\n");
                outputStreamWriter.append((CharSequence) sb.toString());
                outputStreamWriter.append((CharSequence) ("<list>\n"));
                // The list has 34 items: thumb_00 held for 500 ms, frames 00 to 15, thumb_16 held
                // for 500 ms, then frames 16 to 31. The two 500 ms holds supply the 1000 ms
                // subtracted above, so the 5000 ms case totals 500 + 500 + 32 × 125 = 5000 ms.
                outputStreamWriter.append((CharSequence) ("\t<item drawable=\"thumbnails/thumb_" + String.format("%02d", 0) + ".jpg\" duration=\"500\" />\n"));
                int i = 0;
                for (int frame = 0; frame < 16; frame++) {
                    outputStreamWriter.append((CharSequence) ("\t<item drawable=\"thumbnails/thumb_" + String.format("%02d", Integer.valueOf(frame)) + ".jpg\" duration=\"" + duration + "\" />\n"));
                    i = frame;
                }
                // i is 15 after the loop, so this hold shows thumb_16. The while loop then
                // increments before writing, so it starts again at 16.
                outputStreamWriter.append((CharSequence) ("\t<item drawable=\"thumbnails/thumb_" + String.format("%02d", Integer.valueOf(i + 1)) + ".jpg\" duration=\"500\" />\n"));
                while (true) {
                    i++;
                    if (i < 32) {
                        outputStreamWriter.append((CharSequence) ("\t<item drawable=\"thumbnails/thumb_" + String.format("%02d", Integer.valueOf(i)) + ".jpg\" duration=\"" + duration + "\" />\n"));
                    } else {
                        outputStreamWriter.append((CharSequence) "</list>");
                        // Closing the writer flushes its buffered text into the file stream.
                        outputStreamWriter.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        return;
                    }
                }
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        public void interrupt() {
            // The flag is set before the generator is aborted and before Thread.interrupt, which
            // wakes the sleep in run so pending work is skipped.
            this.interrupted = true;
            ThumbnailGenerator generator = this.generator;
            if (generator != null) {
                generator.setAborted(true);
            }
            super.interrupt();
        }

        @Override
        public void run() {
            // Low-memory devices stop here without rendering anything; on the test server a toast
            // says so.
            if (!TransitionPanel.isThumbnailEnabled()) {
                if (ApiManager.isTestServer()) {
                    App.showLongToast("Do not enable transition animation thumbnail for low-end device");
                    return;
                }
                return;
            }
            boolean isArcDevice = CapabilityDetector.isArcDevice();
            boolean isTvDevice = CapabilityDetector.isTvDevice();
            // Frame size is 160 by 90, or 192 by 108 on ARC or TV devices; both are 16:9.
            int width = !isArcDevice && !isTvDevice ? 160 : 192;
            int height = !isArcDevice && !isTvDevice ? 90 : 108;
            this.generator = new ThumbnailGenerator(width, height);
            logVerbose("ThumbnailGenerator start -->");
            // The folder from getTransitionPath(null) is created and marked with .nomedia before
            // any transition is processed.
            File file = new File(App.getTransitionPath(null));
            FileUtils.createDirectory(file);
            if (!new File(file.getAbsolutePath(), ".nomedia").exists()) {
                FileUtils.createNoMediaFile(file);
            }
            TransitionItem.clearLoadedNames();
            long startMillis = System.currentTimeMillis();
            // Items with a settings effect render immediately under that effect's name.
            // Those without an effect but with a path and category are queued, and items without
            // settings are skipped.
            for (TransitionItem transitionItem : TransitionAdapter.createTransitions()) {
                if (this.interrupted) {
                    logError("ThumbnailGeneratorThread was interrupted!");
                    break;
                } else if (transitionItem.getSettings() != null) {
                    if (transitionItem.getSettings().effect == null) {
                        if (transitionItem.getPath() != null && transitionItem.getCategory() != null) {
                            this.pending.add(new Pair<>(transitionItem.getPath(), transitionItem.getCategory()));
                        }
                    } else {
                        generateAnimationThumbnail(transitionItem.getSettings().effect.getName(), transitionItem.getCategory());
                    }
                }
            }
            logVerbose("ThumbnailGenerator done, costMS: " + (System.currentTimeMillis() - startMillis));
            // Queued items wait delayMS (3000 ms by default) after the main pass, and an interrupt
            // during that wait skips them.
            if (this.pending.size() > 0) {
                try {
                    Thread.sleep(this.delayMS);
                    processPending();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Dropping the generator lets interrupt see that no render is running.
            this.generator = null;
        }
    }

    static {
        TAG = "d.c.a.y.s.t0";
    }

    /**
     * Thumbnails need both memory checks to pass; when either fails, the thread's run exits
     * without rendering.
     */
    public static boolean isThumbnailEnabled() {
        if (AnimationAssets.hasEnoughMemory()) {
            return CapabilityDetector.hasLargeMemory();
        }
        return false;
    }

    /**
     * initViews must run first, because startThumbnailThread wraps mainAdapter in a weak reference
     * and would otherwise capture null.
     */
    public TransitionPanel(RecyclerView mainView, RecyclerView transitionThumbView, RecyclerView transitionAdjustView) {
        this.mainView = mainView;
        this.transitionThumbView = transitionThumbView;
        this.transitionAdjustView = transitionAdjustView;
        initViews();
        startThumbnailThread();
    }

    public void clearEffectSelection() {
        // -1 clears the highlight in the secondary list.
        this.transitionAdjustAdapter.setSelectedIndex(-1);
    }

    public void clearSelections() {
        this.mainAdapter.setSelectedIndex(-1);
        this.transitionAdapter.setSelectedIndex(-1);
    }

    /**
     * This method and the two after it delegate to the main list only; the recent list is not
     * consulted.
     */
    public int indexOfTransition(String transitionName) {
        return this.mainAdapter.indexOfTransition(transitionName);
    }

    public String transitionNameAt(int position) {
        return this.mainAdapter.getTransitionName(position);
    }

    public String currentTransitionName() {
        return this.mainAdapter.getSelectedTransitionName();
    }

    public void scrollToCenterStart() {
        // The offset, (screen width minus the t73dp dimension) / 2, puts a view of that width in
        // the middle; for a 1080 px screen and a 200 px dimension it is 440 px. This scrolls the
        // thumb list, not the main one.
        this.thumbLayoutManager.scrollToPositionWithOffset(0, (int) (App.getContextSource().getScreenWidth() - App.getAppResources().getDimension(R.dimen.t73dp)) / 2);
    }

    /**
     * When centered is true the item is centred using the same offset as scrollToCenterStart. Otherwise
     * it scrolls only as far as needed.
     */
    public void scrollTo(int position, boolean preview, boolean centered) {
        if (centered) {
            this.layoutManager.scrollToPositionWithOffset(position, (int) (App.getContextSource().getScreenWidth() - App.getAppResources().getDimension(R.dimen.t73dp)) / 2);
        } else {
            this.layoutManager.scrollToPosition(position);
        }
    }

    public void addScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        this.mainView.addOnScrollListener(onScrollListener);
    }

    /**
     * Pages 0 and 1 both map to page 0, and any later page maps to page - 1 (for example 3 goes to
     * 2).
     */
    public void selectPage(int page) {
        if (page == 0 || page == 1) {
            this.mAnimResPro.scrollToPage(0);
        } else {
            this.mAnimResPro.scrollToPage(page - 1);
        }
    }

    public void setTransitions(List<TransitionItem> list) {
        // The given list is handed to the recent list to save, and the main list is untouched.
        this.transitionAdapter.saveRecent(list);
    }

    /**
     * A null effect selects index 0 of the secondary list and clears both other lists. Otherwise
     * the secondary selection is cleared and the main list is centred on the effect's index. An
     * index below zero means the effect was not found, and nothing scrolls.
     */
    public void selectItem(ClipEffect clipEffect, boolean preview) {
        if (clipEffect == null) {
            this.transitionAdjustAdapter.setSelectedIndex(0);
            clearSelections();
        } else {
            clearEffectSelection();
            int index = this.mainAdapter.findTransitionIndex(clipEffect);
            if (index >= 0) {
                scrollTo(index, preview, true);
            }
            this.transitionAdapter.findTransitionIndex(clipEffect);
        }
    }

    public void refreshThumbnailList() {
        this.transitionAdapter.reloadTransitions(true);
    }

    public void refreshMainList() {
        this.mainAdapter.reloadTransitions(true);
    }

    public final void startThumbnailThread() {
        // Only one thread is created per process, and later panels reuse it; nothing in this class
        // resets the field.
        if (thumbnailThread != null) {
            return;
        }
        Log.e(TAG, "create new ThumbnailGeneratorThread");
        thumbnailThread = new ThumbnailGeneratorThread(new WeakReference<>(this.mainAdapter));
        thumbnailThread.start();
    }

    public final void initViews() {
        this.mainAdapter = new TransitionAdapter(0, this, this.mainView);
        // All three lists use horizontal, non-reversed LinearLayoutManagers; orientation 0 is
        // horizontal.
        this.layoutManager = new LinearLayoutManager(this.mainView.getContext(), 0, false);
        this.mainView.setLayoutManager(this.layoutManager);
        this.mainView.setAdapter(this.mainAdapter);
        // Only the main list drops its item animator, so selection redraws there are not animated.
        this.mainView.setItemAnimator(null);
        this.mAnimResPro = new RecyclerProvider() {
            @Override
            public RecyclerView getRecyclerView() {
                return TransitionPanel.this.mainView;
            }
        };
        // All three adapters start with selected index 0 and report selections to this panel.
        this.transitionAdapter = new RecentTransitionPanel(0, this, this.transitionThumbView);
        this.thumbLayoutManager = new LinearLayoutManager(this.transitionThumbView.getContext(), 0, false);
        this.transitionThumbView.setLayoutManager(this.thumbLayoutManager);
        this.transitionThumbView.setAdapter(this.transitionAdapter);
        this.transitionAdjustAdapter = new SecondaryAdapter(0, this, this.transitionAdjustView);
        this.transitionAdjustView.setLayoutManager(new LinearLayoutManager(this.transitionAdjustView.getContext(), 0, false));
        this.transitionAdjustView.setAdapter(this.transitionAdjustAdapter);
    }
}
