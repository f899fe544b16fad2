/*
 * Shows the advanced export settings screen: output location, bitrate, transition and image
 * durations, and the Ken Burns switch. initViews fills each row's subtitle from stored values and
 * wires the row clicks. Three rows open a dialog whose callback is an inner-class object, created
 * once and reused each time the dialog is shown. Dialog callbacks write each change straight to
 * AppSettings or ProduceSettings, then call an empty hook that the subclasses in this package
 * override to refresh the row subtitle. The location subtitle is rebuilt on every onResume, which
 * may also reset an invalid custom location or create the output folder.
 */
package com.en.creative.video.editing.page.setting.advance;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.setting.LocationSettingActivity;

import app.settings.AppSettings;
import app.dialog.AlertDialogs;
import app.ui.base.BaseActivity;
import app.core.editor.ui.StorageLocation;
import app.export.settings.QualityLevel;
import app.export.settings.ProduceSettings;

import java.util.Locale;

public class SettingAdvanceActivity extends BaseActivity {

    public SwitchCompat kenBurnsSwitch;
    public BitrateDialog bitrateDialog;
    public TransitionDurationDialog transitionDurationDialog;
    public ImageDurationDialog imageDurationDialog;
    /**
     * The current quality, shared by the bitrate dialog's radio buttons and its listener.
     * initViews replaces this default with the stored level before any dialog can open.
     */
    public QualityLevel bitrate = QualityLevel.MEDIUM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_advance);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume so that the row shows the new path after returning from
        // LocationSettingActivity.
        updateLocationSubtitle();
    }

    private void openLocationSettings(View view) {
        Context context = getApplicationContext();
        Intent settingIntent = new Intent(context, LocationSettingActivity.class);
        startActivity(settingIntent);
    }

    private void showBitrateDialog(View view) {
        // A new dialog is built on every click, but the same callback object is passed each time.
        // Its onViewReady therefore rebinds its view fields to the newest dialog's views.
        new AlertDialogs.CustomViewDialog(this, R.layout.view_bitrate_setting_dialog, bitrateDialog).showOnUiThread();
    }

    private void showTransitionDurationDialog(View view) {
        new AlertDialogs.CustomViewDialog(this, R.layout.view_transition_duration_dialog, transitionDurationDialog).showOnUiThread();
    }

    private void showImageDurationDialog(View view) {
        new AlertDialogs.CustomViewDialog(this, R.layout.view_image_duration_dialog, imageDurationDialog).showOnUiThread();
    }

    private void toggleKenBurns(View view) {
        kenBurnsSwitch.toggle();
    }

    /**
     * Uses the chosen tree URI, or the default one when none is chosen, and returns silently when
     * neither exists. The folder is created only when the tree exists and no child of that name is
     * found, so repeated calls do not add more folders.
     */
    public final void ensureOutputFolder() {
        Uri treeUri = StorageLocation.getTreeUri();
        if (treeUri == null) {
            treeUri = StorageLocation.getDefaultUri();
        }
        if (treeUri == null) {
            return;
        }

        // create the "Creative Video Editing" folder if it doesn't exist yet
        DocumentFile doc = DocumentFile.fromTreeUri(this, treeUri);
        if (doc != null && doc.exists()) {
            DocumentFile existDir = doc.findFile("Creative Video Editing");
            if (existDir == null) {
                doc.createDirectory("Creative Video Editing");
            }
        }
    }

    public final void updateLocationSubtitle() {
        TextView subtitleView = (TextView) findViewById(R.id.settingProduceLocationSubTitle);

        String path;

        // Three cases. The default movies location shows its file path. A custom location that no
        // longer resolves is reset to the default before its path is read. A valid custom location
        // gets its output folder ensured before the output path is read.
        if (StorageLocation.getCurrent().getId() == StorageLocation.EXTERNAL_MOVIES.getId()) {
            path = StorageLocation.getCurrent().getFile().getPath();
        } else if (!StorageLocation.isCustomLocationValid()) {
            // custom path cannot be found, switch to default location
            new ProduceSettings().storage.setValue(StorageLocation.EXTERNAL_MOVIES.getId());
            // Reads the location again after the reset above, so the path shown is the default
            // location's path.
            path = StorageLocation.getCurrent().getFile().getPath();
        } else {
            // Runs before getOutputPath so the folder the path points into exists by then.
            ensureOutputFolder();
            path = StorageLocation.getOutputPath();
        }

        int lableId;
        // Only EXTERNAL_MOUNTED gets the SD-card label; every other location, including
        // EXTERNAL_MOVIES, is labelled as local storage.
        if (StorageLocation.getCurrent().getId() == StorageLocation.EXTERNAL_MOUNTED.getId()) {
            lableId = R.string.setting_location_sd_card;
        } else {
            lableId = R.string.setting_location_local;
        }
        // Produces the label followed by the path in parentheses, for example "<label>
        // (/storage/emulated/0/Movies)".
        String sublabe = getResources().getString(lableId) + " (" + path + ")";

        subtitleView.setText(sublabe);
    }

    /**
     * Dialog callback for the bitrate row. It reads and writes the activity's bitrate field and
     * saves each change through bitrateStore.
     */
    public class BitrateDialog implements AlertDialogs.CustomViewDialog.ViewCallback {
        public ProduceSettings bitrateStore = new ProduceSettings();

        @Override
        public void onViewReady(View view, AlertDialog alertDialog) {
            RadioGroup optionGroup = (RadioGroup) view.findViewById(R.id.bitRateRadioOptionGroup);
            RadioButton bitRateHigh = (RadioButton) view.findViewById(R.id.bitRateHigh);
            RadioButton bitRateMedium = (RadioButton) view.findViewById(R.id.bitRateMedium);
            RadioButton bitRateLow = (RadioButton) view.findViewById(R.id.bitRateLow);

            // Exactly one button ends up checked when the stored level is HIGH, MEDIUM or LOW,
            // because each button is compared with the same bitrate value.
            setRadioChecked(QualityLevel.HIGH, bitRateHigh);
            setRadioChecked(QualityLevel.MEDIUM, bitRateMedium);
            setRadioChecked(QualityLevel.LOW, bitRateLow);

            // The listener is attached after the initial checks, so setting those checks neither
            // saves anything nor changes the subtitle.
            optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.bitRateHigh) {
                        bitrate = QualityLevel.HIGH;
                    } else if (checkedId == R.id.bitRateMedium) {
                        bitrate = QualityLevel.MEDIUM;
                    } else {
                        bitrate = QualityLevel.LOW;
                    }

                    // Saves the level's numeric value, not the enum, so it can be read back later.
                    bitrateStore.bitrate.setValue(bitrate.getValue());

                    setSubtitle(getString(bitrate.getLabelRes()));
                }
            });
        }

        /**
         * Checks the button only when its level has the same numeric value as the current bitrate.
         * Otherwise it unchecks the button.
         */
        public final void setRadioChecked(QualityLevel bitrateValue, RadioButton view) {
            boolean isChecked = bitrate.getValue() == bitrateValue.getValue();
            view.setChecked(isChecked);
        }

        /**
         * Empty hook; BitrateSubtitleUpdater overrides it to update the row subtitle.
         */
        public void setSubtitle(String text) {
        }
    }

    /**
     * Dialog callback for the transition duration. Seek-bar positions map to 0.1 s steps, so
     * position p stands for (p + 1) × 100,000 µs.
     */
    public class TransitionDurationDialog implements AlertDialogs.CustomViewDialog.ViewCallback {
        public TextView durationText;
        public SeekBar durationSeekBar;

        @Override
        public void onViewReady(View view, AlertDialog alertDialog) {
            durationText = (TextView) view.findViewById(R.id.settingDialogTxDurationText);
            durationSeekBar = (SeekBar) view.findViewById(R.id.settingDialogTxDurationSeekBar);

            // The duration is read from AppSettings in microseconds.
            long startDuration = getDuration();

            // Fills the dialog text and the subtitle before the listener is attached. The
            // setProgress call below therefore does not save the value again.
            updateDuration(startDuration);
            // Inverse of the mapping in onProgressChanged. For example, 1,500,000 µs / 100,000 =
            // 15, minus 1 gives position 14. Integer division drops any part below 0.1 s.
            int startIndex = (int) (startDuration / (secondMicros / 10) - 1);
            durationSeekBar.setProgress(startIndex);

            durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The int position is multiplied by a long, so the product is computed in
                    // long. Position 14 gives 15 × 100,000 = 1,500,000 µs.
                    long txDuration = (progress + 1) * (secondMicros / 10);

                    // Saved on every change, whether or not it came from the user.
                    new AppSettings().setTransitionDuration(txDuration);

                    updateDuration(txDuration);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        public long getDuration() {
            return new AppSettings().getTransitionDuration();
        }

        /**
         * Converts microseconds to seconds with one decimal; 1,500,000 gives "1.5". Locale.US
         * keeps the decimal point as a dot in every locale.
         */
        public String formatDuration(long duration) {
            return String.format(Locale.US, "%.1f", (duration * 1.0 / secondMicros));
        }

        /**
         * Requires durationText, so it may be called only after onViewReady has bound the dialog
         * views.
         */
        public final void updateDuration(long duration) {
            durationText.setText(formatDuration(duration));
            onDurationChanged(duration);
        }

        /**
         * Empty hook; TransitionDurationSubtitleUpdater overrides it to update the row subtitle.
         */
        public void onDurationChanged(long timeMicros) {
        }
    }

    /**
     * Same seek-bar mapping and flow as TransitionDurationDialog, but it reads and saves the photo
     * duration and uses the photo dialog's views.
     */
    public class ImageDurationDialog implements AlertDialogs.CustomViewDialog.ViewCallback {
        public TextView durationText;
        public SeekBar durationSeekBar;

        @Override
        public void onViewReady(View view, AlertDialog alertDialog) {
            durationText = (TextView) view.findViewById(R.id.settingDialogPhotoDurationText);
            durationSeekBar = (SeekBar) view.findViewById(R.id.settingDialogPhotoDurationSeekBar);

            long startDuration = getDuration();

            updateDuration(startDuration);
            int startIndex = (int) (startDuration / (secondMicros / 10) - 1);
            durationSeekBar.setProgress(startIndex);

            durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    long txDuration = (progress + 1) * (secondMicros / 10);

                    new AppSettings().setPhotoDuration(txDuration);

                    updateDuration(txDuration);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        public long getDuration() {
            return new AppSettings().getPhotoDuration();
        }

        public String formatDuration(long duration) {
            return String.format(Locale.US, "%.1f", (duration * 1.0 / secondMicros));
        }

        public final void updateDuration(long duration) {
            durationText.setText(formatDuration(duration));
            onDurationChanged(duration);
        }

        public void onDurationChanged(long timeMicros) {
        }
    }

    /**
     * Must run after setContentView, since every row is looked up by id here.
     */
    public final void initViews() {
        setupToolbar(R.string.activity_setting_advanced_title);

        // location
        // location label will be set in onResume()
        findViewById(R.id.settingProduceLocation).setOnClickListener(view -> openLocationSettings(view));

        TextView subtitle_bitrate = (TextView) findViewById(R.id.settingProduceBitrateSubTitle);
        // Loaded before the dialog is created and before the label is set. The dialog's radio
        // buttons and this subtitle both read this field.
        bitrate = QualityLevel.load();
        bitrateDialog = new BitrateSubtitleUpdater(this, subtitle_bitrate);
        findViewById(R.id.settingProduceBitrate).setOnClickListener(view -> showBitrateDialog(view));

        // Passes the string resource id directly, and TextView resolves it.
        subtitle_bitrate.setText(bitrate.getLabelRes());

        // transition duration
        TextView txDurationSubTitle = (TextView) findViewById(R.id.settingTxDurationSubTitle);
        transitionDurationDialog = new TransitionDurationSubtitleUpdater(this, txDurationSubTitle);
        // Calls the hook directly instead of updateDuration, because the dialog's durationText is
        // still null until the dialog is first shown.
        transitionDurationDialog.onDurationChanged(transitionDurationDialog.getDuration());
        findViewById(R.id.settingTxDuration).setOnClickListener(view -> showTransitionDurationDialog(view));

        // Image default duration
        TextView photoDurationSubTitle = (TextView) findViewById(R.id.settingImageDurationSubTitle);
        imageDurationDialog = new ImageDurationSubtitleUpdater(this, photoDurationSubTitle);
        imageDurationDialog.onDurationChanged(imageDurationDialog.getDuration());
        findViewById(R.id.settingImageDuration).setOnClickListener(view -> showImageDurationDialog(view));

        // ken burns
        kenBurnsSwitch = (SwitchCompat) findViewById(R.id.settingImageKenBurnsSwitch);

        boolean isKenBurnsEffect = new AppSettings().isKenBurnsEffect();

        kenBurnsSwitch.setChecked(isKenBurnsEffect);
        // The switch listener saves every change. This includes changes made by toggleKenBurns
        // when the whole row is tapped.
        kenBurnsSwitch.setOnCheckedChangeListener((v, isChecked) -> new AppSettings().setKenBurnsEffect(isChecked));

        findViewById(R.id.settingImageKenBurns).setOnClickListener(view -> toggleKenBurns(view));
    }

    // time unit conversions
    public final long secondMicros = 1_000_000;
    /**
     * Milliseconds per second, next to secondMicros. The inner dialogs use secondMicros through
     * the outer instance.
     */
    public final long secondMillis = 1_000;
}
