/*
 * Runs the app's home screen, which stays mostly empty until consent and storage access are
 * settled. Accepting consent sets up the SDKs once per process, then either opens the intro
 * dialog, whose result comes back through onActivityResult, or asks for storage straight away. The
 * storage grant sets storageGranted and runs the action from createPostIntroAction, which binds
 * the views and builds the project, produced video, sample and tutorial lists. Those lists report
 * back through adapter observers, and once all three ready flags are set the help overlay is
 * considered once. onResume, back handling and the refresh methods act only after the grant,
 * because the views and adapters they use are created by that action.
 */
package com.en.creative.video.editing.page.launcher;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.mediapicker.MediaPickerActivity;
import com.en.creative.video.editing.page.notice.NoticeActivity;
import com.en.creative.video.editing.page.preview.PreviewFragment;
import com.en.creative.video.editing.page.project.ProjectsActivity;
import com.en.creative.video.editing.page.setting.SettingActivity;
import com.en.creative.video.editing.page.tutorial.TutorialActivity;
import com.en.creative.video.editing.page.videolister.VideoListerActivity;
import com.en.creative.video.editing.page.webstore.WebStoreActivity;
import com.en.creative.video.editing.widget.IAPDetailDialog;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.en.creative.video.editing.widget.LauncherNativeAdLayout;
import com.en.creative.video.editing.widget.LeaveAppDialogFragment;
import com.en.creative.video.editing.widget.OpeningTutorialDialog;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.image.FileUtils;
import app.image.ThreadUtils;
import app.gdpr.GdprManager;
import app.res.drawable.DevFlags;
import app.sydevel.SydeVelManager;
import analytics.FlurryAgentUtils;
import analytics.EventName;
import analytics.ParamName;
import app.download.ApiManager;
import app.audio.recorder.AppPreferences;
import app.core.ListenerRegistry;
import app.core.NoticeTracker;
import app.core.PurchaseEvents;
import app.core.PurchaseManager;
import app.video.editor.core.StorageTasks;
import d.c.a.e0.debug.DebugInfoPanel;
import app.analytics2.Analytics;
import app.dialog.AlertDialogs;
import app.dialog.InAppPurchaseCallbacks;
import app.drive.DriveManager;
import app.capability.MediaProbe;
import app.music.MediaItemInfo;
import app.music.ItemInfo;
import app.notification.DeepLinkParams;
import app.ui.base.PurchaseActivity;
import app.launcher.LauncherAdAdapter;
import app.launcher.LauncherGridAdapter;
import app.launcher.LauncherHelp;
import app.launcher.LauncherProjectAdapter;
import app.launcher.LauncherVideoAdapter;
import app.launcher.NewProjectDialog;
import app.launcher.SampleProjectAdapter;
import app.movie.controller.AspectRatio;
import app.notice.list.PickerHelper;
import app.store.web.WebStoreUrlHolder;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.promotion.rule.LauncherPromotionRule;
import app.promotion.rule.BasePromotionRule;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.audio.recorder.Callback;
import app.audio.recorder.Toaster;
import app.audio.recorder.permission.PermissionCallback;
import app.audio.recorder.permission.PermissionHelper;
import app.audio.recorder.permission.PermissionType;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implemented listener interfaces let the API manager, the new-project dialog, the adapters,
 * the preview fragment and ListenerRegistry call back into this activity; onCreate and the SDK
 * setup attach it, and onDestroy detaches both registrations.
 */
public class LauncherActivity extends PurchaseActivity implements
        ApiManager.ChangeListener,
        NewProjectDialog.ProjectCreateListener,
        LauncherVideoAdapter.VideoClickListener,
        LauncherAdAdapter.AdClickListener,
        LauncherAdAdapter.AdLayoutListener,
        PreviewFragment.MediaHost,
        ListenerRegistry.Listener {
    public static final String TAG = LauncherActivity.class.getSimpleName();
    /**
     * Static, so the 700 ms click throttle is shared by every instance and by all buttons here;
     * volatile makes a write visible to any thread that reads it.
     */
    public static volatile long lastClickTime = 0L;
    /**
     * Set once the SDK setup in initializeApp has run; being static it survives activity
     * recreation within the process, and nothing in this class resets it.
     */
    public static boolean initialized = false;
    /**
     * Every override forwards to the matching Logs helper and passes this logger as the
     * first argument.
     */
    public static Logger2 logger = new Logger2() {
        @Override
        public String formatTime(String format, long time) {
            return Logs.formatTime(this, format, time);
        }

        @Override
        public void info(String message) {
            Logs.info(this, message);
        }

        @Override
        public void error(String format, Object... args) {
            Logs.error(this, format, args);
        }

        @Override
        public void error(String message) {
            Logs.error(this, message);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public void debug(String message) {
            Logs.debug(this, message);
        }

        @Override
        public void warn(String message, Throwable throwable) {
            Logs.warn(this, message, throwable);
        }

        @Override
        public void info(String format, Object... args) {
            Logs.info(this, format, args);
        }

        @Override
        public String format(String format, Object... args) {
            return Logs.format(this, format, args);
        }

        @Override
        public void debug(String format, Object... args) {
            Logs.debug(this, format, args);
        }

        @Override
        public void warn(String message) {
            Logs.warn(this, message);
        }

        @Override
        public void warn(String format, Object... args) {
            Logs.warn(this, format, args);
        }

        @Override
        public void error(String message, Throwable throwable) {
            Logs.error(this, message, throwable);
        }

        @Override
        public String formatDate(String format, Date date) {
            return Logs.formatDate(this, format, date);
        }
    };
    /**
     * Guards showSnowOverlay so the animated background is decoded at most once while shown;
     * hiding the overlay clears it so a later call decodes again.
     */
    public boolean snowOverlayShown;
    /**
     * Round-tripped through the instance state bundle under one key so it survives recreation.
     */
    public Uri savedUri;
    public LeaveAppDialogFragment leaveAppDialog;
    public LauncherPromotionRule cartHelper;
    public View premiumStateView;
    public ImageView cartIcon;
    public View tutorialSeeAllView;
    public View launcherStoreView;
    public View addProjectView;
    public View previewFrameView;
    public View noProjectDetectLine;
    /**
     * Set when the tutorial adapter reports a ready ad layout and null before that;
     * refreshPremiumState passes whether it exists to loadAd.
     */
    public LauncherNativeAdLayout nativeAdLayout;
    public ViewGroup hasProjectSection;
    public ViewGroup noProjectSection;
    public RecyclerView projectItemRecycler;
    public RecyclerView sampleProjectRecycler;
    public RecyclerView produceVideoRecycler;
    public RecyclerView tutorialRecycler;
    /**
     * These adapters are null until their build step runs: the tutorial one in onCreate, the
     * others in the post-storage action, the project one only when storage was granted; several
     * methods check for null first.
     */
    public LauncherAdAdapter tutorialAdapter;
    public LauncherProjectAdapter projectAdapter;
    public LauncherVideoAdapter producedVideoAdapter;
    public SampleProjectAdapter sampleProjectAdapter;
    /**
     * Set from the incoming intent and consumed once by bindCartClickListener, which then triggers
     * a cart tap.
     */
    public boolean pendingNoticeOpen;
    /**
     * False until the storage request is granted; resume and back handling return early while it
     * is false, because the views they touch are bound only after the grant.
     */
    public boolean storageGranted;
    /**
     * True once the settings page has been offered after a refusal for good; it stops the dialog's
     * dismissal from asking again, and the settings result under request code 30006 clears it
     * before asking again.
     */
    public boolean storagePermissionPending;
    /**
     * These three ready flags are set by adapter observers; showIntroDialogIfReady waits for all
     * three.
     */
    public boolean projectsReady;
    public boolean producedReady;
    public boolean tutorialReady;
    /**
     * Set when the native ad layout is placed into the project list.
     */
    public boolean adShown;
    /**
     * Set when the intro dialog is launched; handleDeferredDialog checks it together with
     * iapShown.
     */
    public boolean introShown = false;
    public boolean iapShown = false;
    /**
     * These are the defaults until onCreateProject overwrites both. openMediaPicker sends whatever
     * values are current.
     */
    public AspectRatio projectAspectRatio = AspectRatio.SIXTEEN_NINE;
    public String projectName = ProjectManager.currentDateString();
    public boolean bannerShown = false;
    public boolean firstLaunch = true;
    /**
     * Makes the help overlay check run once per activity instance, even though every full adapter
     * change calls showIntroDialogIfReady.
     */
    public boolean dialogChecked = false;
    public final long animationIntervalMs;
    public boolean christmasCartToggle;
    /**
     * Main-looper handler that runs the cart blinker; onPause, onDestroy and bindPremiumCart
     * remove the blinker from it.
     */
    public final Handler uiHandler;
    public final Runnable christmasCartBlinker;
    public ProjectSeeAllListener projectSeeAllListener;
    public GdprManager.ConsentListener gdprListener;
    /**
     * Set by handleDeferredDialog; if that runs before the help check, showIntroDialogIfReady
     * posts it again later.
     */
    public boolean deferredDialogPending;
    public boolean sampleLoaded;
    /**
     * Keeps showPreview from opening a second preview; dismissPreviewIfShown clears it.
     */
    public boolean previewShowing;

    public LauncherActivity() {
        animationIntervalMs = 600L;
        christmasCartToggle = false;
        // Runnables posted here run on the main thread, so the blinker can touch cartIcon
        // directly.
        uiHandler = new Handler(Looper.getMainLooper());
        // Alternates the two Christmas cart icons while the promotion is active.
        christmasCartBlinker = new Runnable() {
            @Override
            public void run() {
                // Rescheduling first keeps the blinker running every 600 ms until removeCallbacks
                // stops it; since the toggle starts false, three ticks show the second icon, then
                // the first, then the second.
                uiHandler.postDelayed(this, 600L);
                if (christmasCartToggle) {
                    cartIcon.setImageDrawable(getResources().getDrawable(R.drawable.launcher_cart_christmas1, null));
                } else {
                    cartIcon.setImageDrawable(getResources().getDrawable(R.drawable.launcher_cart_christmas2, null));
                }
                christmasCartToggle = !christmasCartToggle;
            }
        };
        // Used by the project adapter's see-all entry; it opens the project list behind the
        // storage check.
        projectSeeAllListener = new ProjectSeeAllListener() {
            @Override
            public void onSeeAll() {
                openProjectList();
            }
        };
        gdprListener = new GdprManager.ConsentListener() {
            @Override
            public void onAccept() {
                // Consent is stored before setup; refreshPremiumState later reads this same key to
                // decide whether ads may load.
                AppPreferences.putBoolean("GDRP_ACCEPTED", Boolean.TRUE, getApplicationContext());
                initializeApp();
                // The new-user flag defaults to true and is written false after the first accept,
                // so the new-user event is logged only on that accept and the intro is told
                // whether the user is new.
                boolean isNewUser = AppPreferences.getBoolean("IS_NEW_USER", true, getApplicationContext());
                if (isNewUser) {
                    FlurryAgentUtils.logNewUser();
                    AppPreferences.putBoolean("IS_NEW_USER", Boolean.FALSE, getApplicationContext());
                }
                showOpeningTutorial(isNewUser);
            }

            @Override
            public void onDecline() {}
        };
        deferredDialogPending = false;
        sampleLoaded = false;
        previewShowing = false;
    }

    // ---------- Lifecycle ----------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_launcher);
        // The intent is read before any view is bound, so pendingNoticeOpen is ready when
        // bindPremiumCart runs; projectAdapter is still null here, so the editor-return toast is
        // skipped on a fresh start.
        handleIncomingIntent(getIntent());
        // The consent listener is set before setupFeedbackSdk starts the consent manager, so it is
        // in place by the time the manager starts.
        GdprManager.setListener(gdprListener);
        setupFeedbackSdk();
        // storageGranted is always false in a new instance, so this builds only the empty-state
        // section; the full project list comes from the post-storage action.
        if (!storageGranted) initProjectSection(false);
        // The tutorial list is built before storage with the 4-tile limit, since no produced
        // videos are known yet.
        initTutorialList(false);
        ListenerRegistry.addListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once storage is granted, every returning activity refreshes the project list, and this
        // happens before the cancel filter below.
        if (storageGranted) refreshProjectSection();
        // Cancelled results are dropped except for the settings-page request, so returning from
        // the settings page always asks for storage again; a cancelled intro dialog under 30004
        // therefore does not ask.
        if (resultCode == RESULT_CANCELED && requestCode != 30006) return;
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // The sign-in result goes to the drive client only on success, after the
                    // client is pointed at this activity.
                    DriveManager client = DriveManager.getInstance();
                    client.setActivity(this);
                    client.handleSignInResult(data);
                }
                break;
            case 30004:
                // The intro dialog finished, so continue to the storage request that builds the
                // launcher.
                requestStorageThen(createPostIntroAction());
                break;
            case 30005:
            case 60004:
                Toaster.show(this, R.string.launcher_draft_project_saved);
                break;
            case 30006:
                // Clearing the flag first lets the dismissal path of the next refusal ask again.
                storagePermissionPending = false;
                requestStorageThen(createPostIntroAction());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Before storage is granted, back presses are swallowed.
        if (!storageGranted) return;
        // An open preview is closed first and the press is consumed.
        if (dismissPreviewIfShown()) return;
        // When the fragment back stack is not empty, back goes to the home screen instead of finishing this
        // activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (PurchaseManager.isNotPremium()) {
            // The leave-app dialog carries an ad: it is for users who see ads.
            androidx.fragment.app.DialogFragment previous = (androidx.fragment.app.DialogFragment) getSupportFragmentManager().findFragmentByTag("leaveAppDialogTag");
            if (previous != null) {
                previous.dismissAllowingStateLoss();
            }
            leaveAppDialog = new LeaveAppDialogFragment();
            leaveAppDialog.show(getSupportFragmentManager(), "leaveAppDialogTag");
            leaveAppDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {}
            });
        } else if (getHandler().hasMessages(79001)) {
            // Second back press within the delay leaves the app.
            getHandler().removeMessages(79001);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            // Message 79001 is a 2-second marker: the first press posts it and shows the toast,
            // and a second press while it is still queued goes home; presses at 0 and 1500 ms
            // leave, while presses at 0 and 2500 ms only rearm it.
            getHandler().sendEmptyMessageDelayed(79001, 2000L);
            Toaster.show(this, R.string.tap_back_again_to_exit);
        }
    }

    @Override
    public void onDestroy() {
        // Both listener registrations are undone, and the blinker and the pending sample load are
        // cancelled, so none of them call back into a destroyed activity.
        ApiManager.getInstance().removeListener(this);
        ListenerRegistry.removeListener(this);
        uiHandler.removeCallbacks(christmasCartBlinker);
        SampleProjectAdapter sampleAdapter = this.sampleProjectAdapter;
        if (sampleAdapter != null) {
            sampleAdapter.cancelPendingLoad();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch into the existing instance gets the same notice and editor-return handling as
        // onCreate.
        handleIncomingIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The blinker stops while paused; onResume rebinds the cart and restarts it if the
        // promotion still applies.
        uiHandler.removeCallbacks(christmasCartBlinker);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The URI is restored only when it was saved, so a missing key leaves the field as it was.
        if (savedInstanceState.containsKey("com.en.creative.video.editing.cc")) {
            savedUri = savedInstanceState.getParcelable("com.en.creative.video.editing.cc");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until storage is granted, the views these refreshes touch are not bound.
        if (!storageGranted) return;
        refreshPremiumState();
        bindPremiumCart();
        updateDebugAndFeatures();
        // Sections are rebuilt on every resume, so videos or projects changed elsewhere show up on
        // return.
        refreshSections();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Uri uri = savedUri;
        if (uri != null) {
            outState.putParcelable("com.en.creative.video.editing.cc", uri);
        }
        super.onSaveInstanceState(outState);
    }

    // ---------- Intent handling ----------

    public final void handleIncomingIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        DeepLinkParams notificationParams = (DeepLinkParams) intent.getParcelableExtra("EXTRA_NOTIFICATION_DATA");
        boolean openFromNotice = intent.getBooleanExtra("EXTRA_NOTICE_DATA", false);
        // && binds tighter than ||, so the flag is true when the notification data asks to open
        // the notice, or when the plain notice extra is true.
        pendingNoticeOpen = notificationParams != null && notificationParams.shouldOpenNotice() || openFromNotice;
        // Show toast if returned from the editor after saving a project
        boolean fromEditor = intent.getBooleanExtra("EXTRA_FROM_EDITOR_PAGE", false);
        // projectAdapter exists only after storage was granted, so the saved toast appears only
        // once the launcher is built.
        if (fromEditor && projectAdapter != null) {
            refreshProjectSection();
            Toaster.show(this, R.string.launcher_draft_project_saved);
        }
    }

    public void verifyPurchaseThen(String productId, Runnable afterPurchase) {
        // An empty or null product ID returns without starting a purchase or running
        // afterPurchase.
        if (TextUtils.isEmpty(productId)) return;
        PurchaseManager.getInstance().startPurchase(this,
                new PurchaseManager.PurchaseListener() {
                    // Shared finish path that rebinds the cart, refreshes ad state, then runs the
                    // follow-up action if one was given; cancel and error both end here.
                    public final void onDone() {
                        bindPremiumCart();
                        refreshPremiumState();
                        if (afterPurchase != null) afterPurchase.run();
                    }

                    @Override
                    public void onCancelled() {
                        FlurryAgentUtils.logIapPurchasePage(11);
                        onDone();
                    }

                    @Override
                    public void onError(int code) {
                        onDone();
                    }

                    @Override
                    public void onPurchased(String id) {
                        // A completed purchase is only logged in this callback.
                        PurchaseEvents.logPurchaseEvent(this, id);
                    }
                }, productId, true, 10001);
    }

    @Override
    public boolean hasMedia() {
        // The preview fragment is always told that the launcher holds no media.
        return false;
    }

    @Override
    public void onClose() {
        // Closing from inside the preview uses the same removal as the back button.
        dismissPreviewIfShown();
    }

    // Called when a project was saved elsewhere.
    @Override
    public void onUpdate() {
        Toaster.show(this, R.string.launcher_draft_project_saved);
        refreshProjectSection();
    }

    @Override
    public void onAdClick(View view, String url) {
        // The throttle is checked before the tutorial video at the tapped URL opens.
        if (throttleClick()) return;
        TutorialActivity.openVideo(this, url);
    }

    // Called by the tutorial adapter when a native ad layout is ready.
    @Override
    public void onAdLayoutReady(LauncherNativeAdLayout layout) {
        if (projectAdapter.getItemViewType(1) == 4) return;
        adShown = true;
        nativeAdLayout = layout;
        // The ad goes into the project list and is turned off in the sample, produced and tutorial
        // lists; then position 1 is announced as inserted and the other lists are redrawn.
        projectAdapter.setAdLayout(true, layout);
        if (sampleProjectAdapter.getItemCount() > 0) {
            sampleProjectAdapter.setAdLayout(false, layout);
            producedVideoAdapter.setAdLayout(false, layout);
            tutorialAdapter.setAdEnabled(false);
        } else if (producedVideoAdapter.getItemCount() > 0) {
            sampleProjectAdapter.setAdLayout(false, layout);
            producedVideoAdapter.setAdLayout(false, layout);
            tutorialAdapter.setAdEnabled(false);
        } else {
            sampleProjectAdapter.setAdLayout(false, layout);
            producedVideoAdapter.setAdLayout(false, layout);
            tutorialAdapter.setAdEnabled(false);
        }
        projectAdapter.notifyItemInserted(1);
        sampleProjectAdapter.notifyDataSetChanged();
        producedVideoAdapter.notifyDataSetChanged();
        tutorialAdapter.notifyDataSetChanged();
    }

    private void showIapDetailDialog(View view) {
        IAPDetailDialog dialog = new IAPDetailDialog();
        dialog.show(getSupportFragmentManager(), "IAPDetailDialog");
    }

    public final void openProjectList() {
        PermissionHelper.request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                // Request code 30005 makes onActivityResult show the draft-saved toast when the
                // list returns with a result other than cancel.
                startActivityForResult(new Intent(getApplicationContext(), ProjectsActivity.class), 30005);
            }

            @Override
            public void onDenied(boolean rationale) {
                showPermissionDenied(rationale);
            }
        }, PermissionType.STORAGE);
    }

    // Returns the view's bounds in screen coordinates.
    public final RectF getViewScreenRect(View view) {
        // A null view gives an empty rect at the origin.
        if (view == null) return new RectF();
        Rect rect = new Rect();
        int[] location = new int[2];
        // The hit rect gives the size and the screen location gives the corner, so a 200x50 view
        // at screen (100, 300) yields (100, 300, 300, 350).
        view.getHitRect(rect);
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + rect.width(), location[1] + rect.height());
    }

    public final void toggleProjectSection(boolean show) {
        // Does nothing until initProjectSection has bound both sections.
        if (hasProjectSection == null || noProjectSection == null) return;
        // After each call, exactly one of the two sections is visible.
        if (show) {
            hasProjectSection.setVisibility(View.VISIBLE);
            noProjectSection.setVisibility(View.GONE);
        } else {
            hasProjectSection.setVisibility(View.GONE);
            noProjectSection.setVisibility(View.VISIBLE);
        }
    }

    public final boolean dismissPreviewIfShown() {
        PreviewFragment preview = getPreviewFragment();
        // A preview counts as shown only when the fragment exists and its frame is visible; the
        // method returns true only when it removed one, which tells back and onClose that the
        // event was handled.
        boolean showing = preview != null && previewFrameView.getVisibility() == View.VISIBLE;
        if (!showing) return false;
        if (preview == null) return false;
        androidx.fragment.app.FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        txn.remove(preview);
        txn.commit();
        // Hiding the frame and clearing previewShowing lets showPreview open the next item.
        previewFrameView.setVisibility(View.GONE);
        previewShowing = false;
        return true;
    }

    private boolean onSettingsLongClick(View v) {
        return true;
    }

    public final void showOpeningTutorial(boolean isNewUser) {
        // The stored intro marker is compared with "15" and written right after the dialog is
        // launched, so the intro opens once per marker and later accepts go straight to the
        // storage request.
        if (!AppPreferences.getString("OPEN_INTRO_VERSION_KEY", getApplicationContext()).equals("15")) {
            Intent intent = new Intent(this, OpeningTutorialDialog.class);
            intent.putExtra("INTENT_EXTRA_NEW_USER", isNewUser);
            // The dialog's result arrives under request code 30004 and continues to the storage
            // request.
            startActivityForResult(intent, 30004);
            AppPreferences.putString("OPEN_INTRO_VERSION_KEY", "15", getApplicationContext());
            introShown = true;
        } else {
            requestStorageThen(createPostIntroAction());
        }
    }

    public final PreviewFragment getPreviewFragment() {
        // Whatever fragment is in the preview container; anything that is not a PreviewFragment
        // counts as none.
        Fragment result = getSupportFragmentManager().findFragmentById(R.id.mediaPickerPreviewFrame);
        if (result instanceof PreviewFragment) return (PreviewFragment) result;
        return null;
    }

    // Builds the whole launcher once storage access is granted.
    public final ProjectPickListener createPostIntroAction() {
        return new ProjectPickListener() {
            @Override
            public void onReady() {
                bindDebugLayout();
                // Reached from the grant callback, storageGranted is true here, so this time the
                // full project list is built.
                initProjectSection(storageGranted);
                setupProducedList();
                bindMediaPickerPreviewFrame();
                bindAddProjectButton();
                bindScrollDetect();
                bindNewProjectButton();
                bindMyProjectSeeAll();
                initSampleProjects();
                bindProducedSeeAll();
                bindTutorialSeeAll();
                bindSettings();
                bindNotification();
                bindStore();
                bindPremiumCart();
                bindJetpackLayout();
                bindPromotionSection();
                refreshPremiumState();
                bindIapDetail();
                checkAppUpdate();
                // Storage-dependent background tasks start only after the grant.
                StorageTasks.onStorageGranted();
                int sdk = Build.VERSION.SDK_INT;
                // On SDK 14 to 19 the security provider is updated; any failure is ignored and
                // startup continues.
                if (sdk <= 19 && sdk >= 14) {
                    try {
                        com.google.android.gms.security.ProviderInstaller.installIfNeeded(LauncherActivity.this);
                    } catch (Exception ignore) {}
                }
            }
        };
    }

    public final void bindMediaPickerPreviewFrame() {
        // Must run before showPreview or dismissPreviewIfShown read this frame's visibility.
        previewFrameView = findViewById(R.id.mediaPickerPreviewFrame);
    }

    public final int setupProducedList() {
        // Without storage nothing is bound and 0 is reported.
        if (!storageGranted) {
            return 0;
        }
        produceVideoRecycler = findViewById(R.id.produce_video_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        produceVideoRecycler.setLayoutManager(layoutManager);
        // The file list is read before the adapter is created, and the returned count is that
        // list's size.
        List<File> videos = VideoListerActivity.listVideoFiles(VideoListerActivity.getSearchDirectories());
        producedVideoAdapter = new LauncherVideoAdapter(videos, this);
        producedVideoAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                producedReady = true;
                showIntroDialogIfReady();
            }
        });
        produceVideoRecycler.setAdapter(producedVideoAdapter);
        return videos.size();
    }

    public final void initProjectSection(boolean storageExists) {
        hasProjectSection = findViewById(R.id.hasProjectSection);
        noProjectSection = findViewById(R.id.noProjectSection);
        // The empty-state grid is built on every call, with or without storage, and its add tile
        // opens the new-project dialog.
        RecyclerView recycler = findViewById(R.id.noProjectRecyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recycler.setAdapter(new LauncherGridAdapter(this, new LauncherGridAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                if (throttleClick()) return;
                showPromoDialog();
            }
        }));
        // Without storage the project adapter is never created, so projectAdapter stays null and
        // the empty-state section shows.
        if (!storageExists) {
            toggleProjectSection(false);
            return;
        }
        projectItemRecycler = findViewById(R.id.projectItemRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        projectItemRecycler.setLayoutManager(layoutManager);
        projectAdapter = new LauncherProjectAdapter(this, projectSeeAllListener::onSeeAll);
        projectAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // projectsReady follows isLoaded on each full change, so a later change can set it
                // back to false.
                toggleProjectSection(projectAdapter.getItemCount() > 0);
                projectsReady = projectAdapter.isLoaded();
                showIntroDialogIfReady();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Range inserts and removes only flip the section and leave the ready flag alone.
                toggleProjectSection(projectAdapter.getItemCount() > 0);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                toggleProjectSection(projectAdapter.getItemCount() > 0);
            }
        });
        projectItemRecycler.setAdapter(projectAdapter);
    }

    public final void bindDebugLayout() {
        ViewGroup container = findViewById(R.id.debugLayout);
        // The panel is kept in a static field so updateDebugAndFeatures can show it against the
        // test server; each call replaces it.
        DebugInfoPanel.instance = new DebugInfoPanel(container);
    }

    public final void initTutorialList(boolean hasProduced) {
        tutorialRecycler = findViewById(R.id.tutorial_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        // The limit is 2 tiles when produced videos exist and 4 otherwise; refreshSections applies
        // the same rule later.
        int limit = hasProduced ? 2 : 4;
        tutorialAdapter = new LauncherAdAdapter(getApplicationContext(), TutorialActivity.getTutorialItems(), limit, this, this);
        tutorialAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Any full change marks the tutorial list ready, whatever its contents.
                tutorialReady = true;
                showIntroDialogIfReady();
            }
        });
        tutorialRecycler.setLayoutManager(layoutManager);
        tutorialRecycler.setAdapter(tutorialAdapter);
    }

    public final void bindNotification() {
        findViewById(R.id.launcher_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (throttleClick()) return;
                Intent intent = new Intent(getApplicationContext(), NoticeActivity.class);
                startActivity(intent);
            }
        });
    }

    public final void bindMyProjectSeeAll() {
        findViewById(R.id.my_project_see_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (throttleClick()) return;
                openProjectList();
            }
        });
    }

    public final void bindSettings() {
        View settings = findViewById(R.id.launcher_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (throttleClick()) return;
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
            }
        });
        settings.setOnLongClickListener(v -> onSettingsLongClick(v));
    }

    public final void setupFeedbackSdk() {
        // All consent manager settings are applied before start is called.
        GdprManager.setProduct("Creative Video Editing Mobile for Android");
        GdprManager.setOrientation(GdprManager.Orientation.Portrait);
        GdprManager.setAppName(getString(R.string.app_name));
        GdprManager.setExtraInfo(getString(R.string.launcher_item_4_description));
        GdprManager.setPosition(GdprManager.Alignment.Top);
        GdprManager.setLogo(R.drawable.acda);
        GdprManager.start(this);
    }

    public final void bindTutorialSeeAll() {
        tutorialSeeAllView = findViewById(R.id.tutorial_see_all);
        tutorialSeeAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (throttleClick()) return;
                startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
            }
        });
    }

    @Override
    public void onPurchaseHook() {
        // When offline and not on hold, the deferred dialog check is posted; when offline in
        // either case, purchases are not queried.
        boolean offline = !ApiManager.isNetworkConnected();
        boolean onHold = SydeVelManager.INSTANCE.isOnHold();
        if (offline && !onHold) {
            postDelayedRefresh();
        }
        if (offline) return;
        boolean noSubscription = !PurchaseManager.hasSubscription();
        // Online, the purchase list is queried with a listener that overrides nothing.
        PurchaseManager.getInstance().queryPurchases(this, new PurchaseManager.QueryListener() {});
    }

    public final void bindProducedSeeAll() {
        findViewById(R.id.produced_see_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (throttleClick()) return;
                openVideoListerWithPermission();
            }
        });
    }

    public final void bindPremiumCart() {
        premiumStateView = findViewById(R.id.premium_state);
        cartIcon = findViewById(R.id.cart_icon);
        // The remote flag forces the holiday cart; otherwise a fixed date window decides.
        Boolean christmasCart = RemoteConfig.getBoolean(RemoteConfigKey.CHRISTMAS_LAUNCHER_SHOPPING_CART);
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date endDate = null;
        Date startDate = null;
        // A parse failure leaves the bounds null, and the window then counts as closed.
        try {
            startDate = dateFormat.parse("15/12/2021");
            endDate = dateFormat.parse("28/12/2021");
        } catch (ParseException ignore) {
        }
        // Without the remote flag the Christmas cart is shown only inside the holiday window.
        if (!christmasCart) {
            // Both bounds are exclusive, so a time exactly on the start or end instant does not
            // count.
            christmasCart = startDate != null && endDate != null && currentDate.after(startDate) && currentDate.before(endDate);
        }
        // The snow overlay follows the same flag whether or not the user is subscribed.
        showSnowOverlay(christmasCart);
        // Subscribers get the premium badge instead of the cart, and the badge opens the
        // subscription page.
        if (PurchaseManager.hasSubscription()) {
            cartIcon.setVisibility(View.GONE);
            premiumStateView.setVisibility(View.VISIBLE);
            premiumStateView.setOnClickListener(v -> onPremiumStateClick(v));
        } else {
            if (christmasCart) {
                // Removing before posting keeps a single blinker even though this runs on every
                // resume.
                uiHandler.removeCallbacks(christmasCartBlinker);
                uiHandler.postDelayed(christmasCartBlinker, 600L);
                showSnowOverlay(true);
            } else {
                uiHandler.removeCallbacks(christmasCartBlinker);
                cartIcon.setImageDrawable(getResources().getDrawable(R.drawable.launcher_cart));
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (throttleClick()) return;
                    FlurryAgentUtils.logIapDialogTrigger(7);
                    showPurchaseDialog(3, new InAppPurchaseDialog.PurchaseCallback() {
                        @Override
                        public void onError(int code) {
                            // Only error code 2 runs the completion refresh; other errors leave
                            // the views as they are.
                            if (code == 2) {
                                onComplete();
                            }
                        }

                        @Override
                        public void onComplete() {
                            FlurryAgentUtils.logIapPurchasePage(7);
                            // After the dialog, the cart and badge are re-evaluated from the
                            // subscription state, so a new subscriber sees the badge at once.
                            cartIcon.setVisibility(PurchaseManager.hasSubscription() ? View.GONE : View.VISIBLE);
                            premiumStateView.setVisibility(PurchaseManager.hasSubscription() ? View.VISIBLE : View.GONE);
                            refreshPremiumState();
                        }

                        @Override
                        public void onDismiss2() {
                            InAppPurchaseCallbacks.onDismiss(this);
                        }

                        @Override
                        public void onCancel2() {
                            InAppPurchaseCallbacks.onCancel(this);
                        }

                        @Override
                        public void onRestoreStart() {
                            InAppPurchaseCallbacks.onRestoreStart(this);
                        }

                        @Override
                        public void onRetry() {
                            InAppPurchaseCallbacks.onRetry(this);
                        }
                    });
                }
            };
            // Visibility and the click listener are applied in a post, after the view has been
            // laid out.
            cartIcon.post(() -> bindCartClickListener(onClickListener));
        }
    }

    private void bindCartClickListener(View.OnClickListener listener) {
        cartIcon.setVisibility(PurchaseManager.hasSubscription() ? View.GONE : View.VISIBLE);
        premiumStateView.setVisibility(PurchaseManager.hasSubscription() ? View.VISIBLE : View.GONE);
        cartIcon.setOnClickListener(listener);
        // Opened from a notice: jump straight into the purchase dialog.
        if (pendingNoticeOpen) {
            // callOnClick runs the same listener, throttle included, and clearing the flag makes
            // this happen once.
            cartIcon.callOnClick();
            pendingNoticeOpen = false;
        }
    }

    public final void bindNewProjectButton() {
        findViewById(R.id.new_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (throttleClick()) return;
                showPromoDialog();
            }
        });
    }

    // Shows the floating add button while the new-project button is scrolled out of view.
    public final void bindScrollDetect() {
        View newProjectDetectLine = findViewById(R.id.new_project_btn_detect_line);
        NestedScrollView scrollView = findViewById(R.id.contentScrollView);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Which marker line is tested depends on the visible section; the no-project line
                // is looked up on first use.
                if (hasProjectSection.getVisibility() == View.VISIBLE) {
                    RectF lineRect = getViewScreenRect(newProjectDetectLine);
                    // contains needs the line fully inside the scroll view's screen rect: with the
                    // scroll view at (0, 200, 1080, 2000) and the line at (0, 150, 1080, 151), the
                    // line is outside, so the floating add button appears.
                    boolean contains = getViewScreenRect(scrollView).contains(lineRect);
                    addProjectView.setVisibility(!contains ? View.VISIBLE : View.INVISIBLE);
                } else {
                    if (noProjectDetectLine == null) {
                        noProjectDetectLine = findViewById(R.id.no_project_btn_detect_line);
                    }
                    RectF lineRect = getViewScreenRect(noProjectDetectLine);
                    boolean contains = getViewScreenRect(scrollView).contains(lineRect);
                    addProjectView.setVisibility(!contains ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    public final void showPromoDialog() {
        AlertDialogs.showCustomDialog(this, new NewProjectDialog());
    }

    public final void bindAddProjectButton() {
        addProjectView = findViewById(R.id.add_project);
        addProjectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (throttleClick()) return;
                showPromoDialog();
            }
        });
    }

    public final void refreshPremiumState() {
        // Nothing happens until all four adapters exist, which is after the post-storage action
        // has run.
        if (projectAdapter == null || tutorialAdapter == null || producedVideoAdapter == null || sampleProjectAdapter == null) return;
        if (PurchaseManager.isNotPremium()) {
            // Ads load only for non-premium users who accepted consent.
            boolean adAccept = AppPreferences.getBoolean("GDRP_ACCEPTED", false, getApplicationContext());
            if (adAccept) tutorialAdapter.setAdEnabled(true);
            // The tile asks for its ad on the first call; a tile already placed keeps its ad.
            if (adAccept) tutorialAdapter.loadAd(nativeAdLayout != null);
        } else {
            tutorialAdapter.setAdEnabled(false);
            // Premium users lose the ad in every list, and the sample and produced lists are
            // redrawn at once.
            sampleProjectAdapter.setAdLayout(false, nativeAdLayout);
            sampleProjectAdapter.notifyDataSetChanged();
            producedVideoAdapter.setAdLayout(false, nativeAdLayout);
            producedVideoAdapter.notifyDataSetChanged();
        }
        // The project list re-evaluates its ad slot in both cases.
        projectAdapter.refreshAdLayout();
    }

    public final void registerSdkListeners() {
        // The listener is added after initialize. onChanged then sets the badge from the
        // current state before refresh fetches new data.
        ApiManager.getInstance().retryInit();
        ApiManager.getInstance().addListener(this);
        onChanged();
        ApiManager.getInstance().fetchNoticeStatus();
    }

    public final void checkAppUpdate() {
        com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(getApplicationContext());
        // The flag is read now and captured, so the dialog uses the value from call time rather
        // than from when the update info arrives.
        boolean shouldShowDialog = RemoteConfig.getBoolean(RemoteConfigKey.ALLOW_TO_SHOW_UPGRADE_DIALOG);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> handleUpdateInfo(shouldShowDialog, appUpdateInfo));
    }

    private void handleUpdateInfo(boolean shouldShowDialog, com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == 2 && shouldShowDialog) {
            showUpgradeHint();
        }
    }

    // Shows the help overlay once the project, produced video and tutorial lists have loaded.
    public final void showIntroDialogIfReady() {
        // All three flags must be set and the check must not have run yet; the first call that
        // meets this does the whole check.
        if (projectsReady && tutorialReady && producedReady && !dialogChecked) {
            dialogChecked = true;
            LauncherHelp.HelpState state = new LauncherHelp.HelpState();
            // The state comes from counts: 3 produced videos, 0 samples and 0 projects give
            // sampleFlagC true, hasSampleFlag false, sampleFlagD false and noProjectMode true.
            state.sampleFlagC = producedVideoAdapter.getItemCount() > 0;
            state.hasSampleFlag = sampleProjectAdapter.getItemCount() > 0;
            state.sampleFlagD = producedVideoAdapter.getItemCount() == 0 && !state.hasSampleFlag;
            state.noProjectMode = projectAdapter.getItemCount() == 0;
            LauncherHelp helper = new LauncherHelp(state);
            boolean show = helper.showIfNeeded(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The transparent cover is removed when the help shows, or right away when it
                    // does not.
                    findViewById(R.id.transparentView).setVisibility(View.GONE);
                }
            });
            if (!show) findViewById(R.id.transparentView).setVisibility(View.GONE);
        }
        // This runs on every call, so a deferred request is posted again on each later adapter
        // change while the flag stays set.
        if (deferredDialogPending) postDelayedRefresh();
    }

    public final void requestStorageThen(ProjectPickListener pendingAction) {
        PermissionHelper.request(this, new PermissionCallback() {
            private void grantAndRun() {
                storagePermissionPending = true;
            }

            private void runIfNotPending(ProjectPickListener action) {
                if (!storagePermissionPending) {
                    requestStorageThen(action);
                }
            }

            private void runPending(ProjectPickListener action) {
                requestStorageThen(action);
            }

            @Override
            public void onGranted() {
                // The flag is set before the action runs, so the initProjectSection call inside it
                // builds the full list.
                storageGranted = true;
                pendingAction.onReady();
            }

            @Override
            public void onDenied(boolean rationale) {
                // Refused for good: onSettingsShown marks the request pending, a dismissal asks
                // again only when nothing is pending, and the settings result asks again via
                // 30006. Plain refusal: OK asks again and cancel stops.
                dispatchRequestPermission(rationale, () -> grantAndRun(), () -> runIfNotPending(pendingAction), () -> {}, () -> runPending(pendingAction), 30006);
            }
        }, PermissionType.STORAGE);
    }

    public final void ensureCartHelper() {
        // Created on first use and reused after that.
        if (cartHelper == null) cartHelper = new LauncherPromotionRule(this);
    }

    public final void handleDeferredDialog() {
        // The request is recorded first; before the help check has run it stays pending, and
        // showIntroDialogIfReady posts it later.
        deferredDialogPending = true;
        if (!dialogChecked) return;
        // The promotion is considered only when neither the intro nor a purchase dialog was shown,
        // there is no subscription, and SydeVelManager is neither on hold nor paused.
        if (!introShown && !iapShown && !PurchaseManager.hasSubscription()) {
            SydeVelManager sydeVel = SydeVelManager.INSTANCE;
            if (!sydeVel.isOnHold() && !sydeVel.isPaused()) {
                ensureCartHelper();
                BasePromotionRule rule = cartHelper;
                if (rule != null) {
                    rule.shouldShow();
                }
            }
        }
    }

    public final void refreshProjectSection() {
        if (projectAdapter == null) return;
        projectAdapter.reloadProjects(new Callback<Void, ProjectError>() {
            @Override
            public void onSuccess(Void result) {
                // After a successful reload, a newly added project scrolls the list back to its
                // start.
                boolean hasNewProject = projectAdapter.hasNewProject();
                if (hasNewProject && projectItemRecycler != null) {
                    projectItemRecycler.scrollToPosition(0);
                }
                toggleProjectSection(projectAdapter.getItemCount() > 0);
            }

            @Override
            public void onFailure(ProjectError error) {
                // A failed reload still matches the sections to whatever the adapter holds.
                toggleProjectSection(projectAdapter.getItemCount() > 0);
            }
        });
    }

    // Ignores clicks that follow the previous one too closely.
    public final boolean throttleClick() {
        long now = System.currentTimeMillis();
        // Math.abs also rejects clicks after the clock moves back by less than 700 ms. With the
        // last click at 10000, a click at 10500 is ignored and leaves the mark unchanged, while
        // one at 10800 passes and becomes the new mark.
        if (Math.abs(now - lastClickTime) < 700L) return true;
        lastClickTime = now;
        return false;
    }

    public final void postDelayedRefresh() {
        // The deferred check runs on the main thread, whatever thread the caller is on.
        ThreadUtils.runOnMainThread(() -> scheduleDeferredDialog());
    }

    private void scheduleDeferredDialog() {
        handleDeferredDialog();
    }

    public final void bindIapDetail() {
        findViewById(R.id.launcherIAPDetail).setOnClickListener(v -> showIapDetailDialog(v));
    }

    /**
     * On grant this opens the media picker with no target item. onCreateProject sets the name and
     * ratio before calling it.
     */
    public final void requestShareAccess() {
        PermissionHelper.request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                // null means there is no item to jump to.
                openMediaPicker(null);
            }

            @Override
            public void onDenied(boolean rationale) {
                showPermissionDenied(rationale);
            }
        }, PermissionType.STORAGE);
    }

    @Override
    public void onMediaSelected(MediaItemInfo mediaItem) {
        File mediaFile = new File(mediaItem.getFilePath());
        // A missing file ends here with nothing shared.
        if (!mediaFile.exists()) return;
        // The file is scanned to get a content URI for sharing, and a null URI stops the share.
        FileUtils.scanFile(mediaFile, this, new FileUtils.Callback<Uri>() {
            @Override
            public void onResult(Uri contentUri) {
                if (contentUri == null) return;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                try {
                    // The share event is logged only when the chooser started; a missing handler
                    // only prints the stack trace.
                    startActivity(Intent.createChooser(shareIntent, App.getAppString(R.string.share_intent_title)));
                    Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();
                    params.put(ParamName.TARGET_NAME, "Other");
                    FlurryAgentUtils.logEvent(EventName.SHARE_VIDEO, params);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public final void openMediaPicker(MediaItemInfo mediaItem) {
        Intent intent = new Intent(getApplicationContext(), MediaPickerActivity.class);
        intent.putExtra("mediapicker.Show_Storyboard", true);
        if (mediaItem != null) {
            intent.putExtra("mediapicker.Navigate_to_media_item", mediaItem);
        }
        // These carry the name and ratio from the last onCreateProject, or the constructor
        // defaults.
        intent.putExtra("mediapicker.Project_aspect_ratio", projectAspectRatio.toJson());
        intent.putExtra("mediapicker.Project_name", projectName);
        // Request code 30005 brings the draft-saved toast on a return that is not cancelled.
        startActivityForResult(intent, 30005);
    }

    public final void showPreview(MediaItemInfo mediaItem) {
        // A second call while a preview is up returns at once; only dismissPreviewIfShown clears
        // the flag.
        if (previewShowing) return;
        previewShowing = true;
        // Probe videos whose duration is not known yet.
        if (mediaItem.getMediaType() == 1L && mediaItem.getDuration() < 0) {
            MediaProbe.MediaType expected = MediaProbe.MediaType.VIDEO;
            // The probe result is applied to the item before it goes into the fragment arguments.
            ItemInfo.applyEditParams(mediaItem, MediaProbe.probe(mediaItem.getFilePath(), expected));
        }
        Bundle args = new Bundle();
        Fragment fragment = new PreviewFragment();
        args.putParcelable("Preview_MediaItem", mediaItem);
        args.putBoolean("Share_Video", true);
        fragment.setArguments(args);
        PreviewFragment curFragment = getPreviewFragment();
        androidx.fragment.app.FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        // The fragment is added when the container is empty and replaces the existing preview
        // otherwise.
        if (curFragment == null) {
            txn.add(R.id.mediaPickerPreviewFrame, fragment);
        } else {
            txn.replace(R.id.mediaPickerPreviewFrame, fragment);
        }
        txn.commit();
        // The frame is shown right after commit, which the fragment manager runs asynchronously.
        previewFrameView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoClick(MediaItemInfo mediaItem) {
        // The existence check comes before the throttle, so taps on missing files do not use up
        // the click window.
        if (mediaItem != null && new File(mediaItem.getFilePath()).exists()) {
            if (throttleClick()) return;
            showPreview(mediaItem);
        }
    }

    private void onPremiumStateClick(View v) {
        if (throttleClick()) return;
        showSubscriptionPage();
    }

    public final void showSnowOverlay(boolean visible) {
        // Below API 28 or when not wanted, the overlay is hidden and the flag reset so a later
        // call decodes again; ImageDecoder first appeared in API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !visible) {
            ImageView overlay = findViewById(R.id.launcher_background_overlay);
            overlay.setVisibility(View.INVISIBLE);
            snowOverlayShown = false;
            return;
        }
        ImageView overlay = findViewById(R.id.launcher_background_overlay);
        // Already showing, so there is no second decode.
        if (snowOverlayShown) return;
        snowOverlayShown = true;
        overlay.setVisibility(View.VISIBLE);
        ImageDecoder.Source source = ImageDecoder.createSource(getResources(), R.drawable.bg_animated_snow_9_16);
        Drawable drawable;
        try {
            drawable = ImageDecoder.decodeDrawable(source, new ImageDecoder.OnHeaderDecodedListener() {
                @Override
                public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                    // A sample size of 2 decodes at half width and half height, which is a quarter
                    // of the pixels.
                    decoder.setTargetSampleSize(2);
                }
            });
            // Only an animated result is set and started; any other drawable is left unused.
            if (drawable instanceof AnimatedImageDrawable) {
                overlay.setImageDrawable(drawable);
                ((AnimatedImageDrawable) drawable).start();
            }
        } catch (IOException ignore) {}
    }

    public final void initializeApp() {
        // The static flag limits the SDK setup to once per process, even if consent is accepted
        // again in a new instance; such an instance only registers itself as change listener.
        if (initialized) {
            ApiManager.getInstance().removeListener(this);
            ApiManager.getInstance().addListener(this);
            onChanged();
            return;
        }
        initialized = true;
        Analytics.enableCrashReporting(getApplicationContext());
        FlurryAgentUtils.init(getApplicationContext());
        registerSdkListeners();
        onInitComplete(true);
    }

    @Override
    public void onCreateProject(String name, AspectRatio aspectRatio) {
        // The name and ratio are stored before the permission request, because the media picker
        // reads them only once access is granted.
        this.projectName = name;
        this.projectAspectRatio = aspectRatio;
        requestShareAccess();
    }

    public final void initSampleProjects() {
        sampleProjectRecycler = findViewById(R.id.sample_project_list);
        // The layout has two vertical staggered columns. The samples load at once, and a
        // completed load refreshes every section.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
        sampleProjectRecycler.setLayoutManager(layoutManager);
        sampleProjectAdapter = new SampleProjectAdapter(new SampleProjectAdapter.SampleCallback() {
            @Override
            public void onComplete() {
                // A finished sample load rebuilds all sections, so sample visibility follows the
                // loaded count.
                refreshSections();
            }
        }, this);
        sampleProjectRecycler.setAdapter(sampleProjectAdapter);
        sampleProjectAdapter.loadSamples(false);
    }

    public final void bindStore() {
        launcherStoreView = findViewById(R.id.launcher_store);
        launcherStoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (throttleClick()) return;
                // The store opens only after storage access is granted; a refusal goes to the
                // shared denial handling.
                PermissionHelper.request(LauncherActivity.this, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(getApplicationContext(), WebStoreActivity.class);
                        intent.putExtra("RedirectUrl", WebStoreUrlHolder.getStoreUrl());
                        intent.putExtra("KEY_ENTRY_TYPE", 0);
                        intent.putExtra("KEY_USER_AGENT", true);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied(boolean rationale) {
                        showPermissionDenied(rationale);
                    }
                }, PermissionType.STORAGE);
            }
        });
    }

    public final void showUpgradeHint() {
        new AlertDialogs.MessageDialogBuilder(this, getString(R.string.upgrade_hint_message))
                .setTitle(getString(R.string.upgrade_hint_title))
                .setPositiveText(getString(R.string.upgrade_hint_get_it_now))
                .setNegativeText(getString(R.string.upgrade_hint_next_time))
                .setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        String packageName = getPackageName();
                        try {
                            // The store app's scheme is tried first; if no activity handles it,
                            // the store's web page opens instead.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException ex) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                }).showOnUiThread();
    }

    public final void openVideoListerWithPermission() {
        PermissionHelper.request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(getApplicationContext(), VideoListerActivity.class);
                startActivity(intent);
            }

            @Override
            public void onDenied(boolean rationale) {
                showPermissionDenied(rationale);
            }
        }, PermissionType.STORAGE);
    }

    public final void refreshSections() {
        // Runs only once the produced, tutorial and sample adapters exist; before that nothing
        // changes.
        if (producedVideoAdapter != null && tutorialAdapter != null) {
            SampleProjectAdapter sampleAdapter = this.sampleProjectAdapter;
            if (sampleAdapter != null) {
                // Samples are reloaded and counted, and hasSample then drives the sample section's
                // visibility.
                sampleAdapter.reload();
                boolean hasSample = this.sampleProjectAdapter.getItemCount() > 0;
                if (hasSample && adShown) {
                    PurchaseManager.isNotPremium();
                }
                this.sampleProjectAdapter.setAdLayout(false, nativeAdLayout);
                // The produced list is cleared and refilled from disk, so new or deleted videos
                // show.
                producedVideoAdapter.clear();
                producedVideoAdapter.setVideos(VideoListerActivity.listVideoFiles(VideoListerActivity.getSearchDirectories()));
                boolean hasProduced = producedVideoAdapter.getItemCount() > 0;
                if (hasProduced && adShown) {
                    PurchaseManager.isNotPremium();
                }
                producedVideoAdapter.setAdLayout(false, nativeAdLayout);
                tutorialAdapter.reload();
                if (!hasProduced) {
                    PurchaseManager.isNotPremium();
                }
                // Same limit rule as initTutorialList: 2 tiles with produced videos, 4 without.
                tutorialAdapter.setMaxCount(hasProduced ? 2 : 4);
                tutorialAdapter.setAdEnabled(false);
                producedVideoAdapter.notifyDataSetChanged();
                // The visibility changes are posted so they run after the change notifications
                // above.
                produceVideoRecycler.post(() -> showProducedSection(hasProduced));
                this.sampleProjectAdapter.notifyDataSetChanged();
                sampleProjectRecycler.post(() -> showSampleSection(hasSample));
            }
        }
    }

    private void showProducedSection(boolean visible) {
        ViewGroup section = findViewById(R.id.produce_section);
        section.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The tutorial list is redrawn once its section visibility and limit have changed.
        tutorialAdapter.notifyDataSetChanged();
    }

    private void showSampleSection(boolean visible) {
        ViewGroup section = findViewById(R.id.sample_project_section);
        section.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChanged() {
        // ApiManager calls this on changes; registerSdkListeners and initializeApp also call it
        // directly to set the badge from the current state.
        updateNoticeBadge();
    }

    public final void updateNoticeBadge() {
        View image = findViewById(R.id.launcher_notice_new_icon);
        NoticeTracker.NoticeType type = NoticeTracker.NoticeType.NoticeItem;
        // When notice items are ready, the new-notice icon is handed to PickerHelper; otherwise it
        // is hidden.
        if (PickerHelper.isReady(type)) {
            PickerHelper.showViewWhenReady(this, image, type);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    public final void updateDebugAndFeatures() {
        DebugInfoPanel panel = DebugInfoPanel.instance;
        // The debug panel exists only after bindDebugLayout and shows only against the test
        // server.
        if (panel != null) panel.setVisible(ApiManager.isTestServer());
        View rdFeatures = findViewById(R.id.launcher_RD_Features);
        // The launcher_RD_Features view shows only for internal users.
        rdFeatures.setVisibility(DevFlags.isInternalUser() ? View.VISIBLE : View.GONE);
    }

    public final void bindJetpackLayout() {}

    public final void bindPromotionSection() {}

    public final void onInitComplete(boolean iapEnabled) {}

    /**
     * A refusal for good can only be undone in the system settings, so that page is offered; after
     * a plain refusal the next tap asks again.
     */
    private void showPermissionDenied(boolean neverAsk) {
        if (neverAsk) {
            showStoragePermissionDialog();
        }
    }

    /**
     * After a storage refusal. Refused for good: the settings dialog, onSettingsShown before the
     * settings page opens (its result comes back under requestCode), onDismissed when the dialog
     * closes. Otherwise the reason again, with onRetry on OK and onCancel on cancel.
     */
    private void dispatchRequestPermission(boolean neverAsk, Runnable onSettingsShown, Runnable onDismissed,
                                           Runnable onCancel, Runnable onRetry, int requestCode) {
        if (neverAsk) {
            showStoragePermissionDialogWithCallbacks(onSettingsShown, onDismissed, requestCode);
        } else {
            showMessageDialogWithCancel(getString(R.string.dialog_storage_permission), onRetry, onCancel);
        }
    }

    public interface ProjectSeeAllListener {
        /**
         * Called by the project adapter's see-all entry.
         */
        void onSeeAll();
    }

    public interface ProjectPickListener {
        /**
         * Run once storage access is granted; createPostIntroAction supplies the launcher build.
         */
        void onReady();
    }
}
