/*
 * Lets the user adjust brightness, contrast, saturation, hue and sharpness of the host's current
 * clip. Slider edits show in the preview as they happen, and each finished drag is recorded as an
 * undoable command. onViewCreated takes the clip and installs this panel's own effect holders on
 * it, seeded from any existing effects. It then snapshots a baseline copy, builds the five slider
 * rows and the movie scrub bar, and creates the command keeper last. Rows write visual values into
 * the holders' effect parameters and notify the host. On release they build before/after snapshots
 * into an AdjustmentCommand, which apply and cancel redo or undo through the keeper.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.MarkedSeekBar;

import app.timeline.EffectHolder;
import app.timeline.MediaClip;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import ui.editor.playback.ProgressSeekListener;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect.loader.EffectManager;
import app.undo.AdjustmentCommand;
import app.undo.CommandKeeper;

import java.util.ArrayList;

public class AdjustmentPanel extends EditorFragment implements PanelCallbacks {
    /**
     * Set in onAttach by casting getController and cleared in onDestroyView; the undo/redo
     * callbacks built in commitChange check it for null before touching the view.
     */
    public AdjustmentHost host;
    /**
     * The clip being edited; after the init methods run, its color-adjust, hue and sharpness
     * holders are the three working holders below, so every slider write reaches the preview.
     */
    public MediaClip previewClip;
    /**
     * Each of these three holds the holder the clip carried before initialization, or a freshly
     * created default holder when the clip had none.
     */
    public EffectHolder colorAdjState;
    public EffectHolder hueState;
    public EffectHolder sharpnessState;
    /**
     * Working holders that sliders write into; when the clip already had the effect, the holder's
     * effect is replaced with the result of copying that effect, otherwise it keeps the default
     * effect created here.
     */
    public EffectHolder colorAdjParam = new EffectHolder(EffectManager.getEffect("private_", "ColorAdj"));
    public EffectHolder hueParam = new EffectHolder(EffectManager.getEffect("private_", "Hue"));
    public EffectHolder sharpnessParam = new EffectHolder(EffectManager.getEffect("private_", "Sharpness"));
    public SeekBar movieSeekBar;
    public ProgressSeekListener movieSeekListener;
    public TextView moviePositionView;
    public TextView movieDurationView;
    /**
     * Returned as the playback listener; stays null until setupMoviePanel runs.
     */
    public SeekBarProgress seekBarHelper;
    /**
     * Created at the end of onViewCreated, so getCommandKeeper returns null before then.
     */
    public CommandKeeper tracker;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the brightness, contrast, saturation and hue rows; whichever row was clicked last
     * owns its listener and range.
     */
    public MarkedSeekBar markedSeekBar;
    public SeekBar sharpnessSeekBar;
    /**
     * Copy of previewClip taken after the working holders are installed, used as the "before"
     * snapshot when no AdjustmentCommand exists yet.
     */
    public MediaClip baseClip;
    /**
     * Filled in the order brightness, contrast, saturation, hue, sharpness; highlightType and
     * undo/redo walk this list.
     */
    public ArrayList<AdjustParam> paramSliders;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        host = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the apply item is consumed; it hands the edited previewClip to the host, and every
        // other item returns false.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.editorMenuApply) {
            host.applyTrack(previewClip);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public CommandKeeper getCommandKeeper() {
        return tracker;
    }

    /**
     * Reads the clip's holder: if absent, colorAdjState gets a new default and colorAdjParam keeps
     * its own default effect; if present, colorAdjParam takes a copy of its effect. In both cases
     * colorAdjParam is then installed on the clip. initHue and initSharpness follow the same
     * pattern for their holders.
     */
    public final void initColorAdjust() {
        colorAdjState = previewClip.getColorAdj();
        if (colorAdjState == null) {
            colorAdjState = new EffectHolder(EffectManager.getEffect("private_", "ColorAdj"));
        } else {
            colorAdjParam.effect = colorAdjState.effect.copy();
        }
        previewClip.setColorAdj(colorAdjParam);
    }

    public final void initHue() {
        hueState = previewClip.getHue();
        if (hueState == null) {
            hueState = new EffectHolder(EffectManager.getEffect("private_", "Hue"));
        } else {
            hueParam.effect = hueState.effect.copy();
        }
        previewClip.setHue(hueParam);
    }

    public final void initSharpness() {
        sharpnessState = previewClip.getSharpness();
        if (sharpnessState == null) {
            sharpnessState = new EffectHolder(EffectManager.getEffect("private_", "Sharpness"));
        } else {
            sharpnessParam.effect = sharpnessState.effect.copy();
        }
        previewClip.setSharpness(sharpnessParam);
    }


    /**
     * Builds one AdjustParam per adjustable value, reading starting values from the working
     * holders, so it must run after the three init methods. Each constructor also reads and
     * displays the row's value.
     */
    public final void buildParamSliders() {
        paramSliders = new ArrayList<>();
        paramSliders.clear();

        LinearLayout brightnessLayout = (LinearLayout) findViewById2(R.id.brightness_layout);
        markedSeekBar = (MarkedSeekBar) findViewById2(R.id.adjustPanelSeekBar);
        sharpnessSeekBar = (SeekBar) findViewById2(R.id.sharpnessSeekBar);
        AdjustParam brightnessParam = new AdjustParam(brightnessLayout,
                (TextView) findViewById2(R.id.brightness_param_value),
                (TextView) findViewById2(R.id.brightness_param_name),
                getBrightnessParamFromState(colorAdjParam),
                AdjustParamType.BRIGHTNESS, markedSeekBar);

        LinearLayout contrastLayout = (LinearLayout) findViewById2(R.id.contrast_layout);
        AdjustParam contrastParam = new AdjustParam(contrastLayout,
                (TextView) findViewById2(R.id.contrast_param_value),
                (TextView) findViewById2(R.id.contrast_param_name),
                getContrastParamFromState(colorAdjParam),
                AdjustParamType.CONTRAST, markedSeekBar);

        LinearLayout saturationLayout = (LinearLayout) findViewById2(R.id.saturation_layout);
        AdjustParam saturationParam = new AdjustParam(saturationLayout,
                (TextView) findViewById2(R.id.saturation_param_value),
                (TextView) findViewById2(R.id.saturation_param_name),
                getSaturationParamFromState(colorAdjParam),
                AdjustParamType.SATURATION, markedSeekBar);

        LinearLayout hueLayout = (LinearLayout) findViewById2(R.id.hue_layout);
        // This local shadows the hueParam field, which is why the field is reached through
        // AdjustmentPanel.this; the sharpness row below does the same.
        AdjustParam hueParam = new AdjustParam(hueLayout,
                (TextView) findViewById2(R.id.hue_param_value),
                (TextView) findViewById2(R.id.hue_param_name),
                getHueParamFromState(AdjustmentPanel.this.hueParam),
                AdjustParamType.HUE, markedSeekBar);

        LinearLayout sharpnessLayout = (LinearLayout) findViewById2(R.id.sharpness_layout);
        // Unlike the other four rows, sharpness drives its own seek bar.
        AdjustParam sharpnessParam = new AdjustParam(sharpnessLayout,
                (TextView) findViewById2(R.id.sharpness_param_value),
                (TextView) findViewById2(R.id.sharpness_param_name),
                getSharpnessParamFromState(AdjustmentPanel.this.sharpnessParam),
                AdjustParamType.SHARPNESS, sharpnessSeekBar);

        paramSliders.add(brightnessParam);
        paramSliders.add(contrastParam);
        paramSliders.add(saturationParam);
        paramSliders.add(hueParam);
        paramSliders.add(sharpnessParam);

        // Fires the brightness row's click listener, so the panel opens with brightness selected,
        // highlighted and bound to the shared bar.
        brightnessLayout.callOnClick();
    }

    /**
     * The FromClip helpers return null when the clip is null or has no such holder; the FromState
     * helpers require a non-null holder and return null only when it has no effect.
     */
    public static EffectParam getBrightnessParamFromClip(MediaClip clip) {
        EffectHolder state = getColorAdjStateFromClip(clip);
        if (state == null)
            return null;
        return getBrightnessParamFromState(state);
    }

    public static EffectParam getBrightnessParamFromState(EffectHolder state) {
        Effect effect = state.effect;
        if (effect == null)
            return null;
        return effect.getParameter("IDS_Co_Param_Brightness_Name");
    }

    public static EffectHolder getColorAdjStateFromClip(MediaClip clip) {
        if (clip == null)
            return null;
        return clip.getColorAdj();
    }

    public static EffectParam getContrastParamFromClip(MediaClip clip) {
        EffectHolder state = getColorAdjStateFromClip(clip);
        if (state == null)
            return null;
        return getContrastParamFromState(state);
    }

    public static EffectParam getContrastParamFromState(EffectHolder state) {
        Effect effect = state.effect;
        if (effect == null)
            return null;
        return effect.getParameter("IDS_Co_Param_Contrast_Name");
    }

    public static EffectParam getHueParamFromClip(MediaClip clip) {
        EffectHolder state = getHueStateFromClip(clip);
        if (state == null)
            return null;
        return getHueParamFromState(state);
    }

    /**
     * Hue and sharpness both look up the parameter named IDS_Vi_Param_Degree_Name, each within its
     * own effect.
     */
    public static EffectParam getHueParamFromState(EffectHolder state) {
        Effect effect = state.effect;
        if (effect == null)
            return null;
        return effect.getParameter("IDS_Vi_Param_Degree_Name");
    }

    public static EffectHolder getHueStateFromClip(MediaClip clip) {
        if (clip == null)
            return null;
        return clip.getHue();
    }

    public static EffectParam getSaturationParamFromClip(MediaClip clip) {
        EffectHolder state = getColorAdjStateFromClip(clip);
        if (state == null)
            return null;
        return getSaturationParamFromState(state);
    }

    public static EffectParam getSaturationParamFromState(EffectHolder state) {
        Effect effect = state.effect;
        if (effect == null)
            return null;
        return effect.getParameter("IDS_Co_Param_Saturation_Name");
    }

    public static EffectParam getSharpnessParamFromClip(MediaClip clip) {
        EffectHolder state = getSharpnessStateFromClip(clip);
        if (state == null)
            return null;
        return getSharpnessParamFromState(state);
    }

    public static EffectParam getSharpnessParamFromState(EffectHolder state) {
        Effect effect = state.effect;
        if (effect == null)
            return null;
        return effect.getParameter("IDS_Vi_Param_Degree_Name");
    }

    public static EffectHolder getSharpnessStateFromClip(MediaClip clip) {
        if (clip == null)
            return null;
        return clip.getSharpness();
    }

    /**
     * One adjustable row: it ties an effect parameter to its name and value labels, its layout and
     * the seek bar it drives.
     */
    public class AdjustParam {
        public final EffectParam effect;
        public final TextView valueText;
        public final TextView nameText;
        public final LinearLayout layout;
        public final AdjustParamType type;
        /**
         * Visual range and value read from the parameter; slider progress is value minus minValue,
         * e.g. min -100 and max 100 give a bar max of 200, and value 0 sits at progress 100.
         */
        public int currentValue;
        public int minValue;
        public int maxValue;
        public final SeekBar seekBar;

        public AdjustParam(LinearLayout layout, TextView valueText, TextView nameText,
                    EffectParam effect, AdjustParamType type, SeekBar seekbar) {
            this.effect = effect;
            this.valueText = valueText;
            this.nameText = nameText;
            this.layout = layout;
            this.type = type;
            seekBar = seekbar;
            // Reading values here lets the value label show the starting value before the row is
            // ever clicked.
            readParamValues();
            // A click rereads the parameter, since undo or redo may have changed it, rebinds the
            // seek bar to this row and highlights the row.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readParamValues();
                    setupSeekBar();
                    highlightType(type);
                }
            });
        }

        /**
         * Reads all five values from the given clip through the static helpers. Saturation is read
         * only when it is a FloatParam and the others only when they are IntParam; a missing or
         * differently typed parameter leaves that snapshot field at its default.
         */
        public final AdjustmentCommand.AdjustmentParam buildSnapshot(MediaClip clip) {
            AdjustmentCommand.AdjustmentParam result = new AdjustmentCommand.AdjustmentParam();
            EffectParam tmpEffect = getSharpnessParamFromClip(clip);
            if (tmpEffect instanceof IntParam) {
                result.sharpness = ((IntParam) tmpEffect).getVisualValue();
            }
            tmpEffect = getBrightnessParamFromClip(clip);
            if (tmpEffect instanceof IntParam) {
                result.brightness = ((IntParam) tmpEffect).getVisualValue();
            }
            tmpEffect = getContrastParamFromClip(clip);
            if (tmpEffect instanceof IntParam) {
                result.contrast = ((IntParam) tmpEffect).getVisualValue();
            }
            tmpEffect = getHueParamFromClip(clip);
            if (tmpEffect instanceof IntParam) {
                result.hue = ((IntParam) tmpEffect).getVisualValue();
            }
            tmpEffect = getSaturationParamFromClip(clip);
            if (tmpEffect instanceof FloatParam) {
                result.saturation = ((FloatParam) tmpEffect).getVisualValue();
            }
            return result;
        }

        public final void commitChange() {
            // The "before" state is the redo parameter of the command tracker.findCommand returns,
            // or the baseline clip's snapshot when there is none; the "after" state is the live
            // preview.
            AdjustmentCommand lastRecord = tracker.findCommand(AdjustmentCommand.class);
            AdjustmentCommand.AdjustmentParam currentParam = buildSnapshot(previewClip);
            AdjustmentCommand.AdjustmentParam previousParam = lastRecord == null ? buildSnapshot(baseClip) : lastRecord.getRedoParam();
            // The row's type is passed for both type arguments of the command.
            final AdjustmentCommand adjustmentCommand = new AdjustmentCommand(type, type, previousParam, currentParam) {
                @Override
                public void redo() {
                    adjustment(getRedoParam(), false);
                }

                @Override
                public void undo() {
                    adjustment(getUndoParam(), true);
                }

                // Restores only this row's value. It takes the value for this type from the
                // snapshot and writes it through applyProgress, then clicks the matching row to
                // reread, rebind and highlight. It does nothing if the host is gone, the snapshot
                // is null or the rows were never built.
                public final void adjustment(AdjustmentParam param, boolean undo) {
                    if (AdjustmentPanel.this.host == null) {
                        return;
                    }
                    if (param == null) {
                        return;
                    }
                    if (AdjustmentPanel.this.paramSliders == null) {
                        return;
                    }
                    // The loop matches the row whose type equals this row's type, so the row
                    // clicked is this same row, and it stops at the first match.
                    for (AdjustParam p : AdjustmentPanel.this.paramSliders) {
                        if (AdjustParam.this.type.equals(p.type)) {
                            int value = param.getValue(AdjustParam.this.type);
                            AdjustParam.this.applyProgress(value, false);
                            p.clickLayout();
                            break;
                        }
                    }
                    // Localized label for the hint; it stays empty only for a type not listed
                    // below.
                    String name = "";
                    if (AdjustParam.this.type == AdjustParamType.BRIGHTNESS) {
                        name = AdjustmentPanel.this.getString(R.string.panel_ca_brightness);
                    } else if (AdjustParam.this.type == AdjustParamType.CONTRAST) {
                        name = AdjustmentPanel.this.getString(R.string.panel_ca_contrast);
                    } else if (AdjustParam.this.type == AdjustParamType.SATURATION) {
                        name = AdjustmentPanel.this.getString(R.string.panel_ca_saturation);
                    } else if (AdjustParam.this.type == AdjustParamType.HUE) {
                        name = AdjustmentPanel.this.getString(R.string.panel_ca_hue);
                    } else if (AdjustParam.this.type == AdjustParamType.SHARPNESS) {
                        name = AdjustmentPanel.this.getString(R.string.panel_sharpness);
                    }
                    // The hint reads as the undo or redo label, a colon, then the adjustment name.
                    if (undo) {
                        AdjustmentPanel.this.showHint(AdjustmentPanel.this.getString(R.string.undo_string) + ":" + name);
                    } else {
                        AdjustmentPanel.this.showHint(AdjustmentPanel.this.getString(R.string.redo_string) + ":" + name);
                    }

                    AdjustmentPanel.this.ready = true;
                }
            };
            host.onSelectEffect(adjustmentCommand);
        }

        /**
         * Shows the sharpness bar only for the sharpness row and the shared marked bar for the
         * rest, then binds listener and range for this row.
         */
        public final void setupSeekBar() {
            if (type.equals(AdjustParamType.SHARPNESS)) {
                sharpnessSeekBar.setVisibility(View.VISIBLE);
                markedSeekBar.setVisibility(View.GONE);
            } else {
                sharpnessSeekBar.setVisibility(View.GONE);
                markedSeekBar.setVisibility(View.VISIBLE);
            }
            switch (type) {
                case BRIGHTNESS:
                case CONTRAST:
                case SATURATION:
                case HUE:
                    // Setting a new listener replaces the one from the previously selected color
                    // row, so drags reach only the selected row.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                ready = true;
                            }
                            // snap to the neutral middle position when dragged close to it
                            if (Math.abs(progress - seekBar.getMax() / 2) <= 5 &&
                                    fromUser) {
                                // Example: with a bar max of 200 the center is 100, so a user drag
                                // landing anywhere from 95 to 105 is pulled to 100.
                                resetToCenter(fromUser);
                            } else {
                                if (fromUser) {
                                    // Progress is offset back into the visual range, so with min
                                    // -100 progress 130 writes 30.
                                    applyProgress(minValue + progress, fromUser);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // One command is committed per drag, when the finger is lifted.
                            commitChange();
                        }
                    });

                    // Max is set before progress because SeekBar clamps progress to the current
                    // max, which may still be another row's range.
                    seekBar.setMax(maxValue - minValue);
                    seekBar.setProgress(currentValue - minValue);

                    ((MarkedSeekBar) seekBar).setBaseProgress(seekBar.getMax() / 2);
                    ((MarkedSeekBar) seekBar).setupProgressDrawable();
                    break;
                // Sharpness uses the same range mapping but snaps to progress 0, the minimum, when
                // a drag comes within the snap range.
                case SHARPNESS:
                    seekBar.setMax(maxValue - minValue);
                    seekBar.setProgress(currentValue - minValue);
                    new SnapSeekListener();
                    // Snap value 0 with range 5: progress 0 to 4 is treated as 0, which writes
                    // minValue.
                    SeekBar.OnSeekBarChangeListener listener = new SnapSeekListener(0, 5);
                    seekBar.setOnSeekBarChangeListener(listener);
                    break;
                default:
                    break;
            }

        }

        /**
         * Both parameter kinds are read into the same int fields; for any other kind the error is
         * logged and the fields keep their previous values, which are 0 on first read.
         */
        public final void readParamValues() {
            if (effect instanceof IntParam) {
                IntParam param = (IntParam) effect;

                minValue = param.getVisualMin();
                maxValue = param.getVisualMax();
                currentValue = param.getVisualValue();

            } else if (effect instanceof FloatParam) {
                FloatParam param = (FloatParam) effect;
                minValue = param.getVisualMin();
                maxValue = param.getVisualMax();
                currentValue = param.getVisualValue();
            } else {
                logError("Unexpected argument: " + effect);
            }

            valueText.setText(String.valueOf(currentValue));

        }

        /**
         * performClick runs the click listener set in the constructor, the same path as a user
         * tap.
         */
        public final void clickLayout() {
            if (layout == null) {
                return;
            }
            layout.performClick();
        }

        /**
         * The center is max / 2 with integer division, e.g. max 201 gives progress 100 and value
         * minValue + 100.
         */
        public final void resetToCenter(boolean active) {
            int zeroIndex = seekBar.getMax() / 2;
            seekBar.setProgress(zeroIndex);
            applyProgress(minValue + zeroIndex, active);
        }

        /**
         * Colors the selected row's labels blue and every other row's labels white, iterating over
         * all rows in paramSliders.
         */
        public final void highlightType(AdjustParamType type) {
            for (int i = 0; i < paramSliders.size(); i++) {
                AdjustParam p = paramSliders.get(i);
                if (type.equals(p.type)) {
                    p.valueText.setTextColor(getResources().getColor(R.color.adjustment_selected_blue));
                    p.nameText.setTextColor(getResources().getColor(R.color.adjustment_selected_blue));
                } else {
                    p.valueText.setTextColor(getResources().getColor(R.color.white_color));
                    p.nameText.setTextColor(getResources().getColor(R.color.white_color));
                }
            }

        }

        /**
         * Writes the visual value into the parameter and label, then tells the host that
         * previewClip changed. Sharpness goes through notifySession, and every other type goes
         * through notifyEffectChanged.
         */
        public final void applyProgress(int value, boolean commit) {
            if (effect instanceof IntParam) {
                ((IntParam) effect).setVisualValue(value);
            } else if (effect instanceof FloatParam) {
                ((FloatParam) effect).setVisualValue(value);
            }

            valueText.setText(String.valueOf(value));
            if (this.type == AdjustParamType.SHARPNESS) {
                host.notifySession(previewClip);
            } else {
                host.notifyEffectChanged(previewClip);
            }
        }

        // Snaps the progress to a fixed value when it comes within the given range of it.
        public class SnapSeekListener implements SeekBar.OnSeekBarChangeListener {

            /**
             * Progress value that nearby drags snap to.
             */
            public final int mSnapValue;
            /**
             * Distance below which progress is pulled to the snap value; the comparison is strict,
             * so range 5 snaps within 4 steps.
             */
            public final int mSnapRange;

            /**
             * Defaults to snapping at progress 80 within range 5.
             */
            public SnapSeekListener() {
                this(80, 5);
            }

            public SnapSeekListener(int snapValue, int snapRange) {
                mSnapValue = snapValue;
                mSnapRange = snapRange;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inside the range the snap value is applied even for changes not made by the
                // user, while outside it only user changes are applied and mark the panel ready.
                if (Math.abs(progress - mSnapValue) < mSnapRange) {
                    if (fromUser) {
                        seekBar.setProgress(mSnapValue);
                    }
                    applyProgress(minValue + mSnapValue, fromUser);
                } else {
                    if (fromUser) {
                        applyProgress(minValue + progress, fromUser);
                        ready = true;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Commits one command per drag, as the color rows do.
                commitChange();

            }
        }
    }

    /**
     * Host contract this panel needs beyond the base controller; getControllerClass reports it,
     * and onAttach casts the controller to it.
     */
    public interface AdjustmentHost extends EditorFragment.EditorController {
        void notifyEffectChanged(MediaClip clip);

        void notifySession(MediaClip clip);

        void beginEditing();
    }

    /**
     * Apply redoes through the keeper and cancel undoes through it; both do nothing before the
     * keeper exists or after the host has been cleared.
     */
    @Override
    public void apply() {
        if (host != null) {
            if (tracker != null) {
                tracker.redo();
            }
        }
    }

    @Override
    public Class<? extends EditorFragment.EditorController> getControllerClass() {
        return AdjustmentHost.class;
    }

    @Override
    public void cancel() {
        if (host != null) {
            if (tracker != null) {
                tracker.undo();
            }
        }
    }

    @Override
    public PlaybackCallback getPlaybackListener() {
        return seekBarHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the controller does not implement AdjustmentHost.
        host = (AdjustmentHost) getController();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_adjustment_panel;
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_adjustment_toolbar_title;
    }

    /**
     * Sets up the scrub bar, its position and duration labels and their barrier copies, and the
     * playback helper. It needs host, so it runs after onAttach.
     */
    public final void setupMoviePanel() {
        movieSeekBar = (SeekBar) findViewById2(R.id.adjustmentPanelMovieSeekBar);
        moviePositionView = (TextView) findViewById2(R.id.adjustmentPanelMoviePosition);
        movieDurationView = (TextView) findViewById2(R.id.adjustmentPanelMovieDuration);
        TextView moviePositionBarrierView = (TextView) findViewById2(R.id.moviePositionBarrier);
        TextView movieDurationBarrierView = (TextView) findViewById2(R.id.movieDurationBarrier);
        long position = host.getPosition();
        long duration = host.getDuration();
        // The cast applies before the division, so the value is narrowed to int first; e.g. a
        // duration of 65000 gives a bar max of 65.
        movieSeekBar.setMax((int) duration / 1000);
        movieSeekBar.setProgress((int) position / 1000);
        moviePositionView.setText(formatTime(position));
        movieDurationView.setText(formatTime(duration));
        moviePositionBarrierView.setText(formatTime(position));
        movieDurationBarrierView.setText(formatTime(duration));
        seekBarHelper = new SeekBarProgress(movieSeekBar);
        // The listener lets the base class handle seeking first, then shows that listener's own
        // progress field as the position label.
        movieSeekListener = new ProgressSeekListener(host, duration) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                moviePositionView.setText(AdjustmentPanel.this.formatTime(this.progress));
            }
        };
        movieSeekBar.setOnSeekBarChangeListener(movieSeekListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the holders are installed before the baseline copy, the sliders are built
        // after the holders exist, and the tracker is created last. Until then, getCommandKeeper
        // returns null and apply/cancel do nothing.
        previewClip = host.getCurrentTrack();
        previewClip.clearTransitions();
        initColorAdjust();
        initHue();
        initSharpness();
        // The baseline copy already carries the working holders, so the first commit's "before"
        // snapshot matches the starting slider values.
        baseClip = previewClip.copy();
        host.beginEditing();
        host.seekTrack(previewClip, -1L);

        buildParamSliders();
        setupMoviePanel();
        // Creating the keeper last keeps apply and cancel as no-ops until every view and holder is
        // ready.
        tracker = new CommandKeeper("AdjustmentPanel", this);
    }

    /**
     * Identifies each row; undo and redo use it to pick both the snapshot value to restore and the
     * hint label.
     */
    public enum AdjustParamType {
        BRIGHTNESS,
        CONTRAST,
        SATURATION,
        HUE,
        SHARPNESS
    }
}
