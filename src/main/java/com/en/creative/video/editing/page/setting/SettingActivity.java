/*
 * Settings screen that wires each row of activity_setting to an action: it opens other screens,
 * toggles switches stored through AppSettings or the shared NotificationSettings, and opens
 * dialogs for bit rate, resolution, transition duration and photo duration. onCreate builds the
 * rows first, then the purchase banner, then the toolbar, and onResume refreshes the
 * storage-location subtitle. Each dialog row passes an inner binder class as the view callback;
 * the binder reads and writes the activity's bitRate and resolution fields or AppSettings, then
 * calls an empty hook that subclasses override to update the row subtitle. Purchase prompts
 * re-check PurchaseManager.hasAccess() on completion to show or hide the banner and upsell rows.
 */
package com.en.creative.video.editing.page.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import analytics.FlurryAgentUtils;
import app.ads.AdConfig;
import app.audio.recorder.Toaster;
import app.capability.CapabilityDetector;
import app.core.PurchaseManager;
import app.dialog.AlertDialogs;
import app.export.settings.ProduceSettings;
import app.export.settings.QualityLevel;
import app.export.settings.ExportPreset;
import app.image.TextShrinker;
import app.movie.controller.HelpScreen;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.settings.AppSettings;
import app.settings.NotificationSettings;
import app.ui.base.PurchaseActivity;
import app.core.editor.ui.StorageLocation;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.feedback.EditFeedbackActivity;
import com.en.creative.video.editing.page.feedback.FAQSendFeedbackActivity;
import com.en.creative.video.editing.page.notice.NoticeActivity;
import com.en.creative.video.editing.page.setting.advance.SettingAdvanceActivity;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import java.util.Locale;

public class SettingActivity extends PurchaseActivity {

    /**
     * A single static instance shared by every SettingActivity; the notification switch reads and
     * writes its notificationOn flag.
     */
    public static final NotificationSettings settings = new NotificationSettings();

    /**
     * Binders are created in setupViews and handed to dialogs as view callbacks; they stay null
     * until onCreate has run.
     */
    public TxDurationBinder txDurationBinder;
    public PhotoDurationBinder photoDurationBinder;
    public BitRateBinder bitRateBinder;
    public ResolutionBinder resolutionBinder;

    public SwitchCompat notificationSwitch;
    public SwitchCompat kenBurnsSwitch;
    public RelativeLayout removeWatermarkLayout;
    public RelativeLayout fullVersionLayout;
    public View bannerView;

    /**
     * These defaults are replaced in setupViews by QualityLevel.load() and ExportPreset.load();
     * the binders change them through setBitRate and setResolution.
     */
    public QualityLevel bitRate = QualityLevel.MEDIUM;
    public ExportPreset resolution = ExportPreset.HD;
    /**
     * Microseconds per millisecond and per second, fixed in the constructor.
     */
    public final long microsPerMillisecond;
    public final long microsPerSecond;

    public SettingActivity() {
        microsPerMillisecond = 1000L;
        microsPerSecond = 1000000L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews and setupBanner, because every findViewById
        // call in them returns null without it.
        setContentView(R.layout.activity_setting);
        setupViews();
        setupBanner();
        setupToolbar(R.string.activity_setting_title);
    }

    /**
     * Shows the purchase banner only while PurchaseManager.hasAccess() is false, enlarges it on TV
     * devices, and opens the purchase flow on click.
     */
    public final void setupBanner() {
        bannerView = findViewById(R.id.btn_banner);
        bannerView.setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);

        // On TV the background image gets a taller height, and the title container gets horizontal
        // padding from dimension resources with zero top and bottom padding.
        if (CapabilityDetector.isTvDevice()) {
            View bannerTextBkImage = findViewById(R.id.banner_text_bk_image);
            ViewGroup.LayoutParams layoutParams = bannerTextBkImage.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.t110dp);
            bannerTextBkImage.setLayoutParams(layoutParams);

            View bannerTextTitleContainer = findViewById(R.id.banner_text_title_container);
            bannerTextTitleContainer.setPadding(
                    (int) getResources().getDimension(R.dimen.t160dp),
                    0,
                    (int) getResources().getDimension(R.dimen.t55dp),
                    0);
        }

        TextView bannerTextTitle = findViewById(R.id.banner_text_title);
        // Passes the banner title to TextShrinker with a limit of 3 lines.
        TextShrinker.shrinkTextToLines(bannerTextTitle, 3);

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgentUtils.logIapDialogTrigger(2);
                // Request code 0. The callback decides visibility by calling hasAccess() again
                // instead of assuming a purchase happened, so a completion without access leaves
                // both views visible.
                requestPurchase(0, new InAppPurchaseDialog.PurchaseCallback() {
                    @Override
                    public void onError(int errorCode) {
                        // An error code of 2 is handled exactly like completion; any other code
                        // changes nothing.
                        if (errorCode == 2) {
                            onComplete();
                        }
                    }

                    @Override
                    public void onComplete() {
                        FlurryAgentUtils.logIapPurchasePage(2);
                        getRemoveWatermarkLayout().setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);
                        getBannerView().setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Binds every row. Dialog rows read their binder through a getter at click time, so each
     * binder must be assigned before the user can tap; setupViews assigns all of them before it
     * returns.
     */
    public final void setupViews() {
        // about us
        View aboutUs = findViewById(R.id.settingAbout);
        aboutUs.setOnClickListener(new AboutClickListener(this));

        // open market
        View rateMe = findViewById(R.id.settingRateMe);
        View feedback = findViewById(R.id.settingFeedback);
        // Remote config decides whether the rate row exists at all; when the flag is false the row
        // is hidden and gets no listener.
        if (RemoteConfig.getBoolean(RemoteConfigKey.SETTING_SHOW_RATE_US)) {
            rateMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the prefer-feedback flag, the user first sees a message dialog: the
                    // negative button reuses the feedback row's click listener, and the positive
                    // one opens the store page. Without the flag, the store page opens directly.
                    if (RemoteConfig.getBoolean(RemoteConfigKey.SETTING_RATE_US_PREFER_FEEDBACK)) {
                        new AlertDialogs.MessageDialogBuilder(SettingActivity.this, getString(R.string.rate_us_dialog_message))
                                .setNegativeText(getString(R.string.activity_setting_title_send_feedback))
                                .setNegativeAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This fires the listener set on the feedback row later in
                                        // setupViews; that listener is in place by the time a
                                        // dialog can be clicked.
                                        feedback.callOnClick();
                                    }
                                })
                                .setPositiveText(getString(R.string.ok))
                                .setPositiveAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        openMarket(SettingActivity.this);
                                    }
                                })
                                .showOnUiThread();
                    } else {
                        openMarket(SettingActivity.this);
                    }
                }
            });
        } else {
            rateMe.setVisibility(View.GONE);
        }

        // Subtitle visibility follows its own remote-config flag, independent of whether the rate
        // row is shown.
        if (RemoteConfig.getBoolean(RemoteConfigKey.SETTING_SHOW_RATE_US_SUBTITLE)) {
            findViewById(R.id.settingRateMeSubTitle).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settingRateMeSubTitle).setVisibility(View.GONE);
        }

        // notice
        findViewById(R.id.settingNotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NoticeActivity.class);
                // Marks this launch of the notice screen as not coming from a push notification.
                intent.putExtra("intentExtraIsPushNotification", false);
                startActivity(intent);
            }
        });

        // notification
        notificationSwitch = (SwitchCompat) findViewById(R.id.settingNotificationSwitch);
        // The switch starts from the stored flag before its listener is attached, so the initial
        // setChecked does not write back.
        notificationSwitch.setChecked(getSettings().notificationOn.isEnabled());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change, including toggles from the row click below, is written straight to
                // the shared static settings.
                getSettings().notificationOn.setEnabled(isChecked);
            }
        });

        // remove watermark
        removeWatermarkLayout = (RelativeLayout) findViewById(R.id.settingRemoveWatermark);
        // Shown only while the user lacks access; onRemoveWatermarkClick re-evaluates this after a
        // purchase flow.
        removeWatermarkLayout.setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);
        removeWatermarkLayout.setOnClickListener(this::onRemoveWatermarkClick);

        // get full version
        fullVersionLayout = findViewById(R.id.settingGetFullVersion);
        fullVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgentUtils.logIapDialogTrigger(2);
                requestPurchase(0, new InAppPurchaseDialog.PurchaseCallback() {
                    @Override
                    public void onError(int errorCode) {
                        if (errorCode == 2) {
                            onComplete();
                        }
                    }

                    @Override
                    public void onComplete() {
                        FlurryAgentUtils.logIapPurchasePage(2);
                        // Unlike the banner and watermark callbacks, this one updates the
                        // full-version row and the banner and leaves the watermark row as it was.
                        getFullVersionLayout().setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);
                        getBannerView().setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });
        // notification row toggles the switch
        View notification = findViewById(R.id.settingNotification);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle() flips the switch and fires its checked-change listener, so a click on
                // the whole row acts like a click on the switch.
                getNotificationSwitch().toggle();
            }
        });

        // desktop product
        findViewById(R.id.settingAcdPC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the desktop product web page
                try {
                    // If no app can handle this view intent, the exception is caught and the click
                    // does nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.video-suite.example/products/desktop-editor/"));
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {

                }
            }
        });

        // get advance settings
        findViewById(R.id.settingGetAdvance).setOnClickListener(this::onGetAdvanceClick);

        // get help
        findViewById(R.id.settingFaq).setOnClickListener(this::onFaqClick);

        // feedback
        findViewById(R.id.settingFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });

        // reset tips
        findViewById(R.id.settingResetTips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks all help screens through HelpScreen, turns apply tips back on, then
                // confirms with a toast.
                HelpScreen.markAllSeen();
                new AppSettings().setShowApplyTips(true);
                Toaster.showToastText(SettingActivity.this, getString(R.string.completed));
            }
        });

        View produceLocation = findViewById(R.id.settingProduceLocation);
        produceLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location is edited in another screen; onResume refreshes the subtitle when
                // the user comes back here.
                startActivity(new Intent(getApplicationContext(), LocationSettingActivity.class));
            }
        });

        // bitrate binder
        TextView bitrateText = (TextView) findViewById(R.id.settingProduceBitrateSubTitle);
        // The saved level is loaded before the binder exists, so the dialog's radio buttons and
        // the subtitle below both start from it.
        bitRate = QualityLevel.load();
        bitRateBinder = new BitRateSubtitleBinder(this, bitrateText);
        findViewById(R.id.settingProduceBitrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every click, and the same binder instance is passed
                // each time.
                new AlertDialogs.CustomViewDialog(
                        SettingActivity.this,
                        R.layout.view_bitrate_setting_dialog,
                        getBitRateBinder())
                        .showOnUiThread();
            }
        });
        // The first subtitle comes from the label resource; later updates arrive through
        // setSubtitle when the user picks a level.
        bitrateText.setText(bitRate.getLabelRes());

        // resolution
        resolution = ExportPreset.load();
        TextView resolutionText = (TextView) findViewById(R.id.settingVideoQualitySubTitle);
        // Resolution was loaded just above, before this binder exists and before any dialog can
        // read it through getResolution().
        resolutionBinder = new ResolutionSubtitleBinder(this, resolutionText);
        findViewById(R.id.settingVideoQuality).setOnClickListener(this::onVideoQualityClick);
        resolutionText.setText(resolution.getLabel());

        // transition duration
        TextView txDurationText = (TextView) findViewById(R.id.settingTxDurationSubTitle);
        txDurationBinder = new TxDurationSubtitleBinder(this, txDurationText);
        // This calls the hook directly instead of showDuration, because durationText stays null
        // until a dialog calls onViewReady.
        txDurationBinder.onDurationChanged(txDurationBinder.getSavedDuration());
        findViewById(R.id.settingTxDuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialogs.CustomViewDialog(
                        SettingActivity.this,
                        R.layout.view_transition_duration_dialog,
                        getTxDurationBinder()
                )
                        .showOnUiThread();
            }
        });

        // photo duration
        TextView photoDurationText = (TextView) findViewById(R.id.settingImageDurationSubTitle);
        photoDurationBinder = new PhotoDurationSubtitleBinder(this, photoDurationText);
        // Same pattern as the transition row: the subtitle is filled from the saved photo duration
        // without touching the dialog text view, which is still null.
        photoDurationBinder.onDurationChanged(photoDurationBinder.getSavedDuration());
        findViewById(R.id.settingImageDuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialogs.CustomViewDialog(
                        SettingActivity.this,
                        R.layout.view_image_duration_dialog,
                        getPhotoDurationBinder()
                )
                        .showOnUiThread();
            }
        });

        // kenBurns
        kenBurnsSwitch = (SwitchCompat) findViewById(R.id.settingImageKenBurnsSwitch);
        // Each read and write creates a new AppSettings. The switch state is set before its
        // listener is attached, so the initial value is not written back.
        kenBurnsSwitch.setChecked(new AppSettings().isKenBurnsEffect());
        kenBurnsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new AppSettings().setKenBurnsEffect(isChecked);
            }
        });
        findViewById(R.id.settingImageKenBurns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row click toggles the switch, which fires the listener above and stores the
                // new value.
                getKenBurnsSwitch().toggle();
            }
        });

        // debug ad network switch
        View debugAdView = findViewById(R.id.settingDebugAd);
        TextView debugAdTitle = findViewById(R.id.settingDebugAdTitle);
        // This row appears only when test ads are enabled; each click switches the ad network and
        // shows the new network's enum name.
        debugAdView.setVisibility(AdConfig.isTestAdEnabled() ? View.VISIBLE : View.GONE);
        debugAdView.setOnClickListener(v -> {
            AdConfig.switchAdNetwork();
            debugAdTitle.setText(AdConfig.getAdNetwork().name());
        });
        // The title is set once at startup, so it shows the current network before any click.
        debugAdTitle.setText(AdConfig.getAdNetwork().name());
    }

    @Override
    public void onResume() {
        // This runs on every return to this screen, so a location changed while the user was away
        // is shown.
        super.onResume();
        updateLocationText();
    }

    /**
     * Builds the location subtitle as "<label> (<path>)". If the current location is
     * EXTERNAL_MOVIES, its directory path is used. If there is no secondary external access,
     * EXTERNAL_MOVIES is stored through ProduceSettings and then the path of current() is read.
     * Otherwise the app folder is created if missing and the secondary external path is shown.
     */
    public final void updateLocationText() {
        TextView bitrateText = findViewById(R.id.settingProduceLocationSubTitle);
        String storagePath;

        StorageLocation currentLocation = StorageLocation.current();
        if (currentLocation.getId() == StorageLocation.EXTERNAL_MOVIES.getId()) {
            storagePath = StorageLocation.current().getDirectory().getPath();

        } else if (!StorageLocation.hasSecondaryExternalAccess()) {
            ProduceSettings produceSettings = new ProduceSettings();
            produceSettings.storage.setLocation(StorageLocation.EXTERNAL_MOVIES.getId());

            storagePath = StorageLocation.current().getDirectory().getPath();

        } else {
            createAppFolder();
            storagePath = StorageLocation.getSecondaryExternalPath();
        }

        // The label is chosen after the branches from the location that current() reports at that
        // point; only EXTERNAL_MOUNTED is labelled as the SD card, and every other location is
        // labelled as local.
        int stringId = StorageLocation.current().getId() == StorageLocation.EXTERNAL_MOUNTED.getId()
                ? R.string.setting_location_sd_card
                : R.string.setting_location_local;
        bitrateText.setText(
                getResources().getString(stringId) + " (" + storagePath + ")"
        );
    }

    // Creates the app folder in the secondary storage tree if it is missing.
    public final void createAppFolder() {
        // Prefers the current secondary tree URI and falls back to the historical one; when both
        // are null, nothing is created.
        Uri treeUri = StorageLocation.getSecondaryExternalUri();
        if (treeUri == null) {
            treeUri = StorageLocation.getSecondaryExternalHistoricalUri();
        }
        if (treeUri == null) {
            return;
        }

        final String APP_FOLDER_NAME = "Creative Video Editing";
        androidx.documentfile.provider.DocumentFile tree = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, treeUri);
        // fromTreeUri may return null, and a missing or non-existent tree is skipped. An existing
        // entry with the folder name is left alone, so repeated calls do not create a second
        // folder.
        if (tree != null && tree.exists()) {
            androidx.documentfile.provider.DocumentFile folder = tree.findFile(APP_FOLDER_NAME);
            if (folder == null) {
                tree.createDirectory(APP_FOLDER_NAME);
            }
        }
    }

    /**
     * Opens the store details page for this app's own package name; when no app handles the market
     * URI, a toast is shown instead.
     */
    public final void openMarketPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Toaster.showToast(SettingActivity.this, R.string.no_google_play);
        }
    }

    /**
     * Static wrapper used by the rate row's listener and by the rate dialog's positive action.
     */
    public static void openMarket(SettingActivity settingActivity) {
        settingActivity.openMarketPage();
    }

    /**
     * Returns the static instance, so every activity sees the same notification settings.
     */
    public static NotificationSettings getSettings() {
        return settings;
    }

    PhotoDurationBinder getPhotoDurationBinder() {
        return photoDurationBinder;
    }

    SwitchCompat getKenBurnsSwitch() {
        return kenBurnsSwitch;
    }

    RelativeLayout getRemoveWatermarkLayout() {
        return removeWatermarkLayout;
    }

    RelativeLayout getFullVersionLayout() {
        return fullVersionLayout;
    }

    QualityLevel getBitRate() {
        return bitRate;
    }

    /**
     * Stores the new level and returns it; BitRateBinder calls it on each radio change.
     */
    QualityLevel setBitRate(QualityLevel newVal) {
        bitRate = newVal;
        return newVal;
    }

    ExportPreset getResolution() {
        return resolution;
    }

    View getBannerView() {
        return bannerView;
    }

    ExportPreset setResolution(ExportPreset newVal) {
        resolution = newVal;
        return newVal;
    }

    SwitchCompat getNotificationSwitch() { return notificationSwitch; }

    BitRateBinder getBitRateBinder() {
        return bitRateBinder;
    }

    TxDurationBinder getTxDurationBinder() {
        return txDurationBinder;
    }

    /**
     * Starts EditFeedbackActivity from this activity; the feedback row reaches it directly, and
     * the rate dialog's negative button reaches it through that row.
     */
    public void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(this, EditFeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * The FAQ row reaches this; it starts FAQSendFeedbackActivity with the application context.
     */
    public void openFaqFeedback() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), FAQSendFeedbackActivity.class);
        startActivity(intent);
    }

    private void onGetAdvanceClick(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SettingAdvanceActivity.class);
        startActivity(intent);
    }

    private void onFaqClick(View view) {
        openFaqFeedback();
    }

    /**
     * Opens the resolution dialog with the shared ResolutionBinder as its view callback.
     */
    private void onVideoQualityClick(View view) {
        new AlertDialogs.CustomViewDialog(
                SettingActivity.this,
                R.layout.view_video_quality_setting_dialog,
                getResolutionBinder())
                .showOnUiThread();
    }

    /**
     * Same flow as the banner click: request code 0, error code 2 treated as completion, and
     * visibility recomputed from hasAccess().
     */
    private void onRemoveWatermarkClick(View view) {
        FlurryAgentUtils.logIapDialogTrigger(2);
        requestPurchase(0, new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onError(int errorCode) {
                if (errorCode == 2) {
                    onComplete();
                }
            }

            @Override
            public void onComplete() {
                FlurryAgentUtils.logIapPurchasePage(2);
                getRemoveWatermarkLayout().setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);
                getBannerView().setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);
            }
        });
    }

    private ResolutionBinder getResolutionBinder() {
        return resolutionBinder;
    }

    /**
     * Dialog callback for the transition duration. The seek bar moves in steps of 100000 µs:
     * progress p means (p + 1) * 100000 µs, so progress 0 is 0.1 s and progress 14 is 1.5 s. Each
     * change is stored immediately, not when the dialog closes.
     */
    public class TxDurationBinder implements AlertDialogs.CustomViewDialog.ViewCallback {
        public TextView durationText;
        public SeekBar seekBar;

        @Override
        public void onViewReady(View rootView, androidx.appcompat.app.AlertDialog dialog) {
            // The view fields are set only here, and showDuration needs durationText, so
            // showDuration must not be called before a dialog is ready.
            durationText = (TextView) rootView.findViewById(R.id.settingDialogTxDurationText);
            seekBar = (SeekBar) rootView.findViewById(R.id.settingDialogTxDurationSeekBar);
            long savedDuration = getSavedDuration();
            showDuration(savedDuration);
            // Reverses the step mapping with integer division: a saved 1550000 µs gives 15 - 1 =
            // 14. The listener is attached after this line, so the initial positioning stores
            // nothing.
            seekBar.setProgress((int) (savedDuration / 100000L - 1L));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Example: progress 4 gives 5 * 100000 = 500000 µs, which is shown as "0.5".
                    long duration = ((progress + 1) * 100000L);
                    new AppSettings().setTransitionDuration(duration);
                    updateDuration(duration);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }

        public long getSavedDuration() {
            return new AppSettings().getTransitionDuration();
        }

        private void updateDuration(long duration) {
            showDuration(duration);
        }

        /**
         * Empty hook called from showDuration; subclasses override it to show the value elsewhere.
         */
        public void onDurationChanged(long duration) {

        }

        /**
         * Converts microseconds to seconds with one decimal in the US locale, so the separator is
         * always a dot: 2000000 becomes "2.0".
         */
        public String formatDuration(long duration) {
            return String.format(Locale.US, "%.1f", duration * 1. / 1000000);
        }

        /**
         * Final, so every update path sets the text and then notifies the hook, in that order.
         */
        public final void showDuration(long duration) {
            durationText.setText(formatDuration(duration));
            onDurationChanged(duration);
        }
    }

    /**
     * Uses the same seek-bar mapping and immediate storing as TxDurationBinder, but reads and
     * writes the photo duration and uses the photo dialog's view ids.
     */
    public class PhotoDurationBinder implements AlertDialogs.CustomViewDialog.ViewCallback {
        public TextView durationText;
        public SeekBar seekBar;

        @Override
        public void onViewReady(View rootView, androidx.appcompat.app.AlertDialog dialog) {
            durationText = (TextView) rootView.findViewById(R.id.settingDialogPhotoDurationText);
            seekBar = (SeekBar) rootView.findViewById(R.id.settingDialogPhotoDurationSeekBar);
            long savedDuration = getSavedDuration();
            showDuration(savedDuration);
            // The listener is attached after this line, so the initial position is not stored; for
            // example, a saved 3000000 µs gives progress 29.
            seekBar.setProgress((int) (savedDuration / 100000L - 1L));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 29 maps back to 30 * 100000 = 3000000 µs.
                    long duration = ((progress + 1) * 100000L);
                    new AppSettings().setPhotoDuration(duration);
                    updateDuration(duration);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }

        public long getSavedDuration() {
            return new AppSettings().getPhotoDuration();
        }

        private void updateDuration(long duration) {
            showDuration(duration);
        }

        public void onDurationChanged(long duration) {

        }

        public String formatDuration(long duration) {
            return String.format(Locale.US, "%.1f", duration * 1. / 1000000);
        }

        public final void showDuration(long duration) {
            durationText.setText(formatDuration(duration));
            onDurationChanged(duration);
        }
    }

    /**
     * Bit-rate dialog callback: it checks the radio button that matches the activity's bitRate,
     * then on each selection change it updates bitRate, model.bitrate and the subtitle hook.
     */
    public class BitRateBinder implements AlertDialogs.CustomViewDialog.ViewCallback {

        public ProduceSettings model = new ProduceSettings();

        @Override
        public void onViewReady(View rootView, androidx.appcompat.app.AlertDialog dialog) {
             RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.bitRateRadioOptionGroup);

            // The initial checks happen before the group listener is attached, so they do not
            // count as a user choice.
            setRadioChecked(
                    QualityLevel.HIGH,
                    (RadioButton) rootView.findViewById(R.id.bitRateHigh));
            setRadioChecked(
                    QualityLevel.MEDIUM,
                    (RadioButton) rootView.findViewById(R.id.bitRateMedium));
            setRadioChecked(
                    QualityLevel.LOW,
                    (RadioButton) rootView.findViewById(R.id.bitRateLow));

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any id other than high or medium falls through to LOW.
                    if (checkedId == R.id.bitRateHigh)
                        setBitRate(QualityLevel.HIGH);
                    else if (checkedId == R.id.bitRateMedium)
                        setBitRate(QualityLevel.MEDIUM);
                    else
                        setBitRate(QualityLevel.LOW);

                    // Copies the chosen level's numeric value into the model's bitrate setting,
                    // then passes the level's label text to the subtitle hook.
                    model.bitrate.setValue(getBitRate().getValue());
                    setSubtitle(getString(getBitRate().getLabelRes()));
                }
            });
        }

        public final void setRadioChecked(QualityLevel quality, RadioButton radioButton) {
            // Levels are compared by getValue(), not by identity.
            radioButton.setChecked(getBitRate().getValue() == quality.getValue());
        }

        /**
         * Empty hook; BitRateSubtitleBinder overrides it to update the settings row.
         */
        public void setSubtitle(String val) {

        }
    }

    /**
     * ExportPreset dialog callback. There are two 2160p buttons: profile_2160p_crown is used without
     * access and profile_2160p with it. Whichever is in use is hidden when the device lacks 2160p
     * support.
     */
    public class ResolutionBinder implements AlertDialogs.CustomViewDialog.ViewCallback {

        /**
         * rootView stays null until onViewReady runs; findButtons and updateChecked return early
         * without it.
         */
        public ProduceSettings model = new ProduceSettings();
        public RadioButton uhdButton;
        public RadioButton fhdButton;
        public RadioButton hdButton;
        public RadioButton sdButton;
        public View rootView;

        @Override
        public void onViewReady(View rootView, androidx.appcompat.app.AlertDialog dialog) {
            // Stored first, because findButtons and updateChecked both read it.
            this.rootView = rootView;
            RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.produceResolutionRadioGroup);

            // Buttons are chosen and hidden before the checks are set, and the listener is
            // attached last, so the initial checks trigger neither a save nor a purchase prompt.
            findButtons();
            updateChecked();

            radioGroup.setOnCheckedChangeListener(this::onResolutionChecked);
        }

        /**
         * Sets each button's checked state from the activity's resolution; for UHD it targets the
         * crown button without access and the plain button with access. Because setButtonChecked
         * notifies the hook for the checked preset, this also refreshes the subtitle.
         */
        public final void updateChecked() {
            if (rootView == null) {
                return;
            }

            setButtonChecked(
                    ExportPreset.SD,
                    rootView.findViewById(R.id.profile_480p)
            );
            setButtonChecked(
                    ExportPreset.HD,
                    rootView.findViewById(R.id.profile_720p)
            );
            setButtonChecked(
                    ExportPreset.FHD,
                    rootView.findViewById(R.id.profile_1080p)
            );
            if (PurchaseManager.hasAccess()) {
                setButtonChecked(
                        ExportPreset.UHD,
                        rootView.findViewById(R.id.profile_2160p)
                );
            } else {
                setButtonChecked(
                        ExportPreset.UHD,
                        rootView.findViewById(R.id.profile_2160p_crown)
                );
            }
        }

        public final void findButtons() {
            if (rootView == null) {
                return;
            }

            // Starts with the crown variant. With access, that button is hidden and replaced by
            // the plain 2160p button, which is made visible. The support check runs last, so it
            // hides whichever button ended up in uhdButton.
            uhdButton = rootView.findViewById(R.id.profile_2160p_crown);
            fhdButton = rootView.findViewById(R.id.profile_1080p);
            hdButton = rootView.findViewById(R.id.profile_720p);
            sdButton = rootView.findViewById(R.id.profile_480p);

            if (PurchaseManager.hasAccess()) {
                uhdButton.setVisibility(View.GONE);
                uhdButton = rootView.findViewById(R.id.profile_2160p);
                uhdButton.setVisibility(View.VISIBLE);
            }

            if (!CapabilityDetector.deviceSupports2160p()) {
                uhdButton.setVisibility(View.GONE);
            }
        }

        /**
         * Maps the checked id to a preset. An unknown id leaves resolution unchanged, but the
         * value is still saved and reported to the hook. Example: picking 2160p without access
         * saves UHD first, then opens the purchase flow if UHD reports that it is not available.
         */
        private void onResolutionChecked(RadioGroup group, int checkedId) {
            if (checkedId == R.id.profile_480p) {
                setResolution(ExportPreset.SD);
            } else if (checkedId == R.id.profile_720p) {
                setResolution(ExportPreset.HD);
            } else if (checkedId == R.id.profile_1080p) {
                setResolution(ExportPreset.FHD);
            } else if (checkedId == R.id.profile_2160p || checkedId == R.id.profile_2160p_crown) {
                setResolution(ExportPreset.UHD);
            }
            ExportPreset.save(getResolution());
            onResolutionChanged(getResolution());
            // A purchase is requested only when the chosen preset is not available and the user
            // lacks access; the choice has already been saved above in either case.
            if (!getResolution().isAvailable() && !PurchaseManager.hasAccess()) {
                requestPurchase(0, new InAppPurchaseDialog.PurchaseCallback() {
                    @Override
                    public void onError(int errorCode) {
                        if (errorCode == 2) {
                            onComplete();
                        }
                    }

                    // Cancelling does nothing here; the preset saved above stays stored.
                    @Override
                    public void onCancel2() {
                    }

                    @Override
                    public void onComplete() {
                        FlurryAgentUtils.logIapPurchasePage(2);
                        getRemoveWatermarkLayout().setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);
                        getBannerView().setVisibility(PurchaseManager.hasAccess() ? View.GONE : View.VISIBLE);

                        // findButtons must run before updateChecked, so that after access is
                        // gained the check lands on the now-visible plain 2160p button; the preset
                        // is saved again in between.
                        findButtons();
                        ExportPreset.save(getResolution());
                        updateChecked();
                    }
                });
            }
        }

        /**
         * Empty hook that ResolutionSubtitleBinder overrides; it is called after each selection
         * and from setButtonChecked for the checked button.
         */
        public void onResolutionChanged(ExportPreset val) {

        }

        public final void setButtonChecked(ExportPreset setVal, RadioButton radioButton) {
            // Presets are compared by getValue(); for example, with resolution HD only the 720p
            // button is checked, and the hook receives HD.
            boolean isChecked = getResolution().getValue() == setVal.getValue();
            radioButton.setChecked(isChecked);
            if (isChecked) {
                onResolutionChanged(setVal);
            }
        }
    }
}
