/*
 * Editor panel that lets the user tune or remove stabilization on a single media clip while
 * previewing it. The host must call setClip before the view is created. onAttach captures the
 * PanelController, and onViewCreated attaches the clip, seeks to the start, then wires the widgets
 * through bindViews and initSeekBar. The motion-level slider writes a cut level into the clip's
 * existing stabilization effect. Every remove, apply or purchase outcome hands the clip back
 * through applyTrack, and a second slider follows and drives the controller's playback position.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.InAppPurchaseLiteDialog;

import analytics.FlurryAgentUtils;
import app.audio.recorder.Toaster;
import app.core.PremiumFeatures;
import app.core.PurchaseManager;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.stabilizer.StabilizeController;
import app.timeline.CutLevelEffect;
import app.timeline.MediaClip;
import app.timeline.TimelineUnit;

public class StabilizePanel extends EditorFragment {

    /**
     * Static and volatile, so one debounce timestamp is shared by every panel instance and across
     * threads.
     */
    public static volatile long lastClickTime;

    /**
     * Null until setClip receives a unit whose clip is a MediaClip; most handlers return early
     * while it is null.
     */
    public MediaClip clip;
    public TimelineUnit clipRef;
    public PanelController panelController;

    /**
     * When true, onViewCreated leaves ready false so the preview does not start on its own.
     */
    public boolean startPaused;
    public Activity activity;

    public SeekBarProgress progressListener;

    public TextView premiumView;
    public TextView currentTimeView;
    public TextView durationView;
    public TextView motionLevelView;

    public ImageView removeStabilizeView;
    public SeekBar playbackSeekBar;
    public SeekBar motionLevelSeekBar;

    public long duration;
    /**
     * Scales playback-slider steps: one step per 100000 units of duration, with at least maxSteps
     * steps in total.
     */
    public final long timeStep = 100000L;
    public final int maxSteps = 1000;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the remove handler can show its toast with this activity as context.
        this.activity = activity;
        //设置控制器
        this.panelController = (PanelController) getController();
    }

    public void setClip(TimelineUnit clipRef, boolean paused) {
        // Any other input, including null, leaves the previous clip, reference and paused flag
        // unchanged.
        if (clipRef != null && clipRef.getClip() != null
                && (clipRef.getClip() instanceof MediaClip)) {
            this.clip = (MediaClip) clipRef.getClip();
            this.clipRef = clipRef;
            this.startPaused = paused;
        }
    }

    public final void refreshMotionLevel() {
        if (clip == null) return;

        // With no stabilization effect the slider shows 0; otherwise it shows the effect's cut
        // level on a fixed 0–100 range.
        int level = 0;
        CutLevelEffect effect = clip.getStabilization();
        if (effect != null) {
            level += effect.getCutLevel();
        }

        motionLevelSeekBar.setMax(100);
        motionLevelSeekBar.setProgress(level);
        String text = String.valueOf(level);
        motionLevelView.setText(text);
    }

    public View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the effect removes stabilization; applyTrack then pushes the changed clip
            // back to the controller before the user is told.
            if (panelController == null) return;
            if (clip == null) return;
            clip.setStabilization(null);

            panelController.applyTrack(clip);
            Toaster.show(activity, R.string.removed_stabilizer);
        }
    };

    public SeekBar.OnSeekBarChangeListener motionLevelChangeListener =
            new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes, such as the one in refreshMotionLevel, are ignored here; only
            // user drags update the label live.
            if (!fromUser) return;
            motionLevelView.setText(String.valueOf(0 + progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (clip == null) return;

            CutLevelEffect cutEffect = clip.getStabilization();
            // Releasing the slider only edits an existing effect; a clip without stabilization is
            // left unchanged.
            if (cutEffect == null) return;

            int cutLevel = 0 + seekBar.getProgress();
            cutEffect.setCutLevel(cutLevel);

            // Re-seeks the track with -1 rather than a concrete position, then sets the inherited
            // ready flag.
            seekPlayback(-1);
            ready = true;
        }
    };

    public InAppPurchaseLiteDialog.RejectListener iapListener =
            new InAppPurchaseLiteDialog.RejectListener() {
        @Override
        public void onRejected() {
            // Declining the purchase still applies the clip, but the premium badge stays visible.
            premiumView.setVisibility(View.VISIBLE);
            if (panelController != null && clip != null) {
                panelController.applyTrack(clip);
            }
        }

        @Override
        public void onComplete() {
            //使用数据统计
            FlurryAgentUtils.logIapPurchasePage(29);

            premiumView.setVisibility(View.INVISIBLE);
            if (panelController != null && clip != null) {
                panelController.applyTrack(clip);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a clip the method returns before bindViews, so every view field stays null and
        // only the loading state is shown.
        if (clip == null || clipRef == null) {
            ready = false;
            panelController.showLoading();
            return;
        }

        panelController.attachClip(clipRef);

        //特效预览
        ready = !startPaused;
        // ready must be set before this seek so the controller starts in the requested paused or
        // playing state.
        seekPlayback(0);

        bindViews();
        initSeekBar();
    }

    /**
     * Returns true for a second click within 700 ms. A rejected click does not move the timestamp:
     * clicks at 1000, 1500 and 1800 ms give false, true, then false, because 1800 is measured from
     * 1000. Math.abs also treats a clock that steps backward as a near click.
     */
    public static boolean isRapidClick() {
        long current = System.currentTimeMillis();
        //根据单击时间间隔来判断是否连续快速单击
        if (Math.abs(current - lastClickTime) < 700L) return true;
        lastClickTime = current;
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The superclass result is ignored; only the apply item is reported as handled.
        super.onOptionsItemSelected(menuItem);

        int id = menuItem.getItemId();
        if (id == R.id.editorMenuApply) {
            if (isRapidClick()) return true;

            // The purchase dialog appears only when the remote flag is on and the clip is
            // premium-locked. Otherwise, or when the flag is off, the clip is applied directly.
            if (RemoteConfig.getBoolean(RemoteConfigKey.SHOW_IAPLITE_PAGE) && isPremiumLocked()) {
                InAppPurchaseLiteDialog dialog = new InAppPurchaseLiteDialog();
                Bundle args = new Bundle();
                args.putString("EXTRA_CONTENT", getResources().getString(
                        R.string.panel_stabilizer_toolbar_title));
                args.putBoolean("HIDE_FEATURE_VIEW", true);
                args.putInt("EXTRA_LAUNCH_IAP_REASON", 29);
                dialog.setArguments(args);

                dialog.setPurchaseFlow(panelController);
                dialog.setListener(iapListener);
                dialog.show(getFragmentManager(), "InAppPurchaseLiteDialog");
            } else {
                panelController.applyTrack(clip);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isEditingEnabled() {
        // Resets the editor through the controller as a side effect of this query, which always
        // answers false.
        panelController.resetEditor();
        return false;
    }

    @Override
    public Class<? extends EditorController> getControllerClass() {
        return PanelController.class;
    }

    //返回适合此选项卡界面的资源文件
    @Override
    public int getLayoutId() {
        return R.layout.fragment_stabilize_panel;
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_stabilizer_toolbar_title;
    }

    @Override
    public int getPanelIndex() {
        return R.layout.editor_stabilizer_subpanel;
    }

    /**
     * Does nothing until both the clip and the controller are present.
     */
    public final void seekPlayback(long timeUs) {
        if (clip != null && panelController != null) {
            panelController.seekTrack(clip, timeUs);
        }
    }

    /**
     * The base class receives the duration captured when initSeekBar runs. The override only adds
     * a time label using the base class's progress value.
     */
    public final ui.editor.playback.ProgressSeekListener createSeekListener() {
        return (new ui.editor.playback.ProgressSeekListener(panelController, duration) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                //设置拖动条时间显示
                if (currentTimeView != null) {
                    currentTimeView.setText(StabilizePanel.this.formatTime(this.progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                super.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                super.onStopTrackingTouch(seekBar);
            }
        });
    }

    public final void attachProgressListener(SeekBar seekBar) {
        // Every callback delegates to the base class except onComplete, which does nothing.
        // getPlaybackListener returns null until this has run.
        progressListener = new SeekBarProgress(seekBar) {

            @Override
            public void onProgress(long progress, long duration) {
                super.onProgress(progress, duration);
            }

            @Override
            public void onSeek(long progress, long duration) {
                super.onSeek(progress, duration);
            }

            @Override
            public void onBuffer(long progress, long duration) {
                super.onBuffer(progress, duration);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSpeedChanged(int speed) {
                super.onSpeedChanged(speed);
            }
        };
    }

    /**
     * The controller obtained in onAttach; it adds clip attachment to the stabilize callbacks used
     * for seeking, applying and querying position.
     */
    public interface PanelController extends StabilizeController.StabilizeCallback {
        void attachClip(TimelineUnit clip);
    }

    public final void bindViews() {
        // Resolves every widget by id from the panel's layout; the listeners attached here depend
        // on these fields being set.
        premiumView = (TextView) findViewById2(R.id.premiumContentUsedView);
        currentTimeView = (TextView) findViewById2(R.id.currentTimeTextView);
        durationView = (TextView) findViewById2(R.id.durationTimeTextView);
        motionLevelView = (TextView) findViewById2(R.id.motionLevelProgress);

        playbackSeekBar = (SeekBar) findViewById2(R.id.playbackSeekBar);
        motionLevelSeekBar = (SeekBar) findViewById2(R.id.motionLevelSeekBar);

        removeStabilizeView = (ImageView) findViewById2(R.id.removeStabilize);
        removeStabilizeView.setOnClickListener(removeClickListener);

        // Fills the slider before its listener is attached, so the initial value is not handled as
        // a user change.
        refreshMotionLevel();
        motionLevelSeekBar.setOnSeekBarChangeListener(motionLevelChangeListener);

        attachProgressListener(playbackSeekBar);
    }

    //初始化拖动条
    public final void initSeekBar() {
        duration = panelController.getDuration();
        long progress = panelController.getPosition();
        currentTimeView.setText(formatTime(progress));
        durationView.setText(formatTime(duration));
        playbackSeekBar.setOnSeekBarChangeListener(createSeekListener());

        // Example: a duration of 30000000 gives 300 steps, raised to the 1000 minimum; a duration
        // of 200000000 gives 2000 steps.
        int dialRange = (int) Math.max(duration / timeStep, maxSteps);
        playbackSeekBar.setMax(dialRange);
        // Maps position to a slider step proportionally: position 15000000 of 30000000 over 1000
        // steps gives 500.
        playbackSeekBar.setProgress(Math.round(progress * 1.0f / duration * dialRange));
    }

    public final boolean isPremiumLocked() {
        // Subscribers are never locked; for other users PremiumFeatures decides using the canvas
        // size and the selected index.
        return !PurchaseManager.isSubscribed() && PremiumFeatures.toggleTransitionClipIndex(
                panelController.getCanvasSize(), panelController.getSelectedIndex());
    }

    @Override
    public PlaybackCallback getPlaybackListener() {
        return progressListener;
    }
}
