/*
 * Shows the screen that follows a finished video: a thumbnail of the project, share buttons for
 * installed apps, a general share button, and either cross-promotion rows or a native ad slot.
 * onCreate reads the project summary, URI and file path from the intent and stops if any is
 * missing. It then queues a thumbnail frame request, binds the views, builds the promotion and
 * share rows, and loads the cover and the ad. The intent's ratio string sets both the requested
 * frame size and the aspect constraint of the thumbnail views. The home menu item can first copy a
 * deeplinked project into a newly created saved project, and it always ends by opening the
 * launcher.
 */
package com.en.creative.video.editing.page.produce;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import com.bumptech.glide.Glide;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.player.MoviePlayerActivity;

import app.res.drawable.Intents;
import app.ads.NativeAd;
import app.ads.NativeAdLoader;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.core.PurchaseManager;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.frames.FrameCache;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.promo.CrossPromoApp;
import app.promotion.rule.AppCrossPromoteRule;
import app.timeline.Project;
import lib.common.app.ui.AdConfig;
import app.ui.base.PurchaseActivity;
import app.export.settings.RateUsPrompt;
import app.export.settings.ShareHelper;
import app.audio.recorder.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoShareActivity extends PurchaseActivity {
    public static final String TAG = VideoShareActivity.class.getSimpleName();

    public ViewGroup rootView;
    public LinearLayout scrollContent;
    public ImageView projectThumbCover;
    public ImageView projectThumb;
    public RelativeLayout saveAndShareAdContainer;
    public LinearLayout crossPromoteContainer;
    public View bottomBlankView;
    public ConstraintLayout aspectRatioThumbLayout;
    /**
     * Required extra: parseIntent finishes the activity when it is absent, so later code reads it
     * without null checks.
     */
    public ProjectSummary projectInfo;
    public Uri projectUri;
    /**
     * Required extra; a thumbnail frame is requested only when this path names an existing file,
     * as generateThumbnail returns silently otherwise.
     */
    public String projectPath;
    public boolean moveToBackground;
    /**
     * Optional; when set, it is passed on to the player, and launchLauncher clears the task and
     * finishes this activity.
     */
    public File deeplinkFolder;
    /**
     * When true, saveAndExit copies the project into a new saved project before opening the
     * launcher.
     */
    public boolean saveProjectOnDeeplink;
    /**
     * Ratio string such as "4:5", used both as a ConstraintSet dimension ratio and as the switch
     * key in getAspectRatioSize.
     */
    public String projectRatio;

    /**
     * List order is the order of the rows refreshCrossPromote adds; an entry gets a row only while
     * its rule allows it and it is not installed.
     */
    public static final List<CrossPromoApp> CROSS_PROMOTE_APPS = new ArrayList<>(Arrays.asList(
            CrossPromoApp.AD_DIRECTOR_VIDEO_SHARE,
            CrossPromoApp.POWER_DIRECTOR_VIDEO_SHARE
    ));

    /**
     * Built as a field initializer, so it exists before onCreate; list order is the on-screen
     * order of share rows, and an entry may list several packages, any of which counts as
     * installed.
     */
    public final ArrayList<ShareHelper> shareTargets = new ArrayList<>(Arrays.asList(
            new ShareHelper(this, "Instagram", R.string.video_share_instagram, R.drawable.ic_ins, Arrays.asList("com.instagram.android")),
            new ShareHelper(this, "YouTube", R.string.share_youtube, R.drawable.icon_youtube, Arrays.asList("com.google.android.youtube")),
            new ShareHelper(this, "Facebook", R.string.share_facebook, R.drawable.icon_fb, Arrays.asList("com.facebook.katana")),
            new ShareHelper(this, "Messenger", R.string.video_share_messenger, R.drawable.ic_messenger, Arrays.asList("com.facebook.orca")),
            new ShareHelper(this, "TikTok", R.string.video_share_tiktok, R.drawable.icon_tiktok, Arrays.asList("com.ss.android.ugc.aweme", "com.ss.android.ugc.trill", "com.zhiliaoapp.musically")),
            new ShareHelper(this, "Snapchat", R.string.video_share_snapchat, R.drawable.ic_snapchat, Arrays.asList("com.snapchat.android")),
            new ShareHelper(this, "Twitter", R.string.video_share_twitter, R.drawable.ic_twitter, Arrays.asList("com.twitter.android"))
    ));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share);

        // A missing required extra has already finished the activity, so no view setup or loading
        // happens.
        if (!parseIntent()) {
            return;
        }

        // The task is moved back only when asked; the platform's nonRoot flag true moves it back
        // even when this activity is not the root of its task.
        if (moveToBackground) {
            moveTaskToBack(true);
        }
        // initViews must run before the three calls after it, because they read the view fields it
        // assigns.
        initSession();
        initViews();
        refreshCrossPromote();
        loadThumbnail();
        refreshShareTargets();
    }

    public final void initSession() {
        // The prompt decides for itself whether it is due; this page only asks once per creation.
        RateUsPrompt prompt = new RateUsPrompt(this);
        if (prompt.canShow()) {
            prompt.show();
        }
    }


    private void openCrossPromoteApp(CrossPromoApp app, View view) {
        // A fixed referrer query is appended to the market URL, and a click is logged only when
        // opening the URL succeeds.
        if (Intents.openUrl(this, app.getMarketUrl() + "&referrer=utm_source%3Dcl_app_cross%26utm_campaign%3DACDA_share")) {
            FlurryAgentUtils.logCrossPromotionClick(app, 30);
        }
    }


    /**
     * Splits the vertical space between the thumbnail and the promotion container: shown gives 0.4
     * to 0.6 and hides the blank filler, hidden gives the thumbnail all the weight (1 to 0) and
     * shows the filler.
     */
    public final void layoutWithCrossPromote(boolean show) {
        if (aspectRatioThumbLayout != null && crossPromoteContainer != null) {
            if (bottomBlankView != null) {
                bottomBlankView.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            ((LinearLayout.LayoutParams) aspectRatioThumbLayout.getLayoutParams()).weight = show ? 0.4F : 1F;
            ((LinearLayout.LayoutParams) crossPromoteContainer.getLayoutParams()).weight = show ? 0.6F : 0F;
        }
    }

    /**
     * Same split as layoutWithCrossPromote but for the ad container; both touch the thumbnail
     * weight and the filler, so callers hide one before showing the other.
     */
    public final void layoutWithSaveAndShareAd(boolean show) {
        if (aspectRatioThumbLayout != null && saveAndShareAdContainer != null) {
            if (bottomBlankView != null) {
                bottomBlankView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
            ((LinearLayout.LayoutParams) aspectRatioThumbLayout.getLayoutParams()).weight = show ? 0.4F : 1F;
            ((LinearLayout.LayoutParams) saveAndShareAdContainer.getLayoutParams()).weight = show ? 0.6F : 0F;
        }
    }

    /**
     * Returns false after finishing the activity when the project info, URI or path extra is
     * missing; the other extras are optional.
     */
    public final boolean parseIntent() {
        projectInfo = getIntent().getParcelableExtra("intent.project_info");
        if (projectInfo == null) {
            finish();
            return false;
        }

        projectUri = getIntent().getParcelableExtra("INTENT_PROJECT_URI");
        if (projectUri == null) {
            finish();
            return false;
        }

        projectPath = getIntent().getStringExtra("INTENT_PROJECT_PATH");
        if (projectPath == null) {
            finish();
            return false;
        }
        // Optional extras default to false or null when absent.
        moveToBackground = getIntent().getBooleanExtra("INTENT_IS_MOVE_TO_BACKGROUND", false);
        String folderPath = getIntent().getStringExtra("intent.deeplink_folder");
        if (folderPath != null) {
            deeplinkFolder = new File(folderPath);
        }
        saveProjectOnDeeplink = getIntent().getBooleanExtra("intent.deeplink.save.project", false);

        projectRatio = getIntent().getStringExtra("INTENT_EXTRA_PROJECT_RATIO");
        // The size is computed now, on the calling thread, and captured for the deferred request
        // below.
        final int[] thumbnailSize = getAspectRatioSize();
        // Posting defers the frame request until after onCreate returns, by which time initViews
        // has set the view fields that thumbListener writes to.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Example: a project of duration 6,000,000 yields one frame at 3,000,000, sized
                // 1024 by 1280 for a "4:5" ratio.
                generateThumbnail(projectPath, getThumbnailFrames(projectInfo.getDuration()), thumbListener, projectInfo.getDuration(), thumbnailSize[0], thumbnailSize[1]);
            }
        });
        return true;
    }

    public final void initViews() {
        setupToolbar(R.string.video_share_title);
        rootView = findViewById(R.id.rootView);
        bottomBlankView = findViewById(R.id.bottom_blank_view);
        projectThumbCover = findViewById(R.id.projectThumbCover);
        projectThumb = findViewById(R.id.projectThumb);
        aspectRatioThumbLayout = findViewById(R.id.aspectRatioThumb);
        saveAndShareAdContainer = findViewById(R.id.save_and_share_ad_container);
        scrollContent = findViewById(R.id.scroll_content);
        crossPromoteContainer = findViewById(R.id.cross_promote_container);
        View shareBtn = findViewById(R.id.btn_share);
        // The ratio is applied to the cover and to the thumbnail, so whichever one is visible
        // keeps the project's shape.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(aspectRatioThumbLayout);
        constraintSet.setDimensionRatio(projectThumbCover.getId(), projectRatio);
        constraintSet.applyTo(aspectRatioThumbLayout);
        // Re-cloning picks up the first change before the second ratio is set, so applying it does
        // not undo the cover's ratio.
        constraintSet.clone(aspectRatioThumbLayout);
        constraintSet.setDimensionRatio(projectThumb.getId(), projectRatio);
        constraintSet.applyTo(aspectRatioThumbLayout);
        // Tapping the thumbnail plays the project, forwarding the deeplink folder only when one
        // was given.
        aspectRatioThumbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MoviePlayerActivity.class);
                intent.putExtra("intent.project_info", projectInfo);
                if (deeplinkFolder != null) {
                    intent.putExtra("intent.deeplink_folder", deeplinkFolder.getAbsolutePath());
                }

                startActivity(intent);
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo(projectUri);
            }
        });
    }

    /**
     * Rebuilds the promotion rows from scratch, then lets them take the space below the thumbnail;
     * with no rows, an ad container that already has children may take it instead.
     */
    public final void refreshCrossPromote() {
        if (crossPromoteContainer == null) {
            return;
        }

        // Clearing first keeps repeat calls from onCreate and onResume from stacking duplicate
        // rows.
        crossPromoteContainer.removeAllViews();
        for (CrossPromoApp crossPromoApp : CROSS_PROMOTE_APPS) {
            // Each app needs both the remote rule's approval for this placement and to be absent
            // from the device.
            boolean allowShowCrossPromote = AppCrossPromoteRule.canShowApp(
                    crossPromoApp, RemoteConfigKey.PRODUCE_CROSS_PROMOTE_SHOW_APP) && !crossPromoApp.isInstalled();
            if (allowShowCrossPromote) {
                View view = getLayoutInflater().inflate(R.layout.view_cross_promote_item, null);
                ImageView promoteIcon = view.findViewById(R.id.promoteIcon);
                TextView promoteAppName = view.findViewById(R.id.promoteAppName);
                TextView promoteDescription = view.findViewById(R.id.promoteDescription);
                ImageView promoteDownloadIcon = view.findViewById(R.id.promoteDownloadIcon);
                TextView promoteInstallText = view.findViewById(R.id.promoteInstallText);
                View installContainer = view.findViewById(R.id.installContainer);

                promoteIcon.setImageDrawable(getResources().getDrawable(crossPromoApp.iconResId));
                promoteAppName.setText(crossPromoApp.nameResId);
                promoteDescription.setText(getString(crossPromoApp.descriptionResId));
                // The install area, the name and the icon share one listener, so all three open
                // the same store page.
                View.OnClickListener onClickListener = v -> openCrossPromoteApp(crossPromoApp, v);
                installContainer.setOnClickListener(onClickListener);
                promoteAppName.setOnClickListener(onClickListener);
                promoteIcon.setOnClickListener(onClickListener);
                crossPromoteContainer.addView(view);
            }
        }

        // Cross-promotion wins over the ad slot; the ad slot is shown only when it already holds a
        // view and the user lacks purchase access, otherwise both collapse.
        if (crossPromoteContainer.getChildCount() > 0) {
            layoutWithSaveAndShareAd(false);
            layoutWithCrossPromote(true);
        } else if (saveAndShareAdContainer.getChildCount() > 0) {
            layoutWithCrossPromote(false);
            layoutWithSaveAndShareAd(shouldShowNativeAd());
        } else {
            layoutWithCrossPromote(false);
            layoutWithSaveAndShareAd(false);
        }
    }

    /**
     * Ads are shown only to users without purchase access.
     */
    public final boolean shouldShowNativeAd() {
        return !PurchaseManager.hasAccess();
    }

    public AdConfig adConfig = AdConfig.getDefault();

    /** The page's native ad, asked for by loadThumbnail. */
    public NativeAd nativeAd;

    public final void loadThumbnail() {

        // The cover is loaded only once; a drawable already in place, even the placeholder, skips
        // the reload.
        if (projectThumbCover.getDrawable() == null) {
            Glide.with(getApplicationContext())
                    .load(projectInfo.getCover())
                    .placeholder(R.drawable.thumbnail_video_default_n)
                    .centerInside()
                    .into(projectThumbCover);
        }

        // Users with purchase access never trigger an ad request.
        if(!shouldShowNativeAd()){
            return;
        }
        nativeAd.load();
    }

    /**
     * Adds a row for each target with an installed app whose prepared share intent resolves to an
     * activity; others are skipped without a row.
     */
    public final void refreshShareTargets() {
        if (shareTargets == null || scrollContent == null) {
            return;
        }
        for (ShareHelper shareHelper : shareTargets) {
            if (shareHelper == null || !shareHelper.isAnyShareAppInstalled()) {
                continue;
            }
            // The URI must be set before prepareShare so the listener and shareIntent it builds
            // carry this video.
            shareHelper.setVideoUri(projectUri);
            View view = getLayoutInflater().inflate(R.layout.view_share_item, null);
            ImageView iconView = view.findViewById(R.id.icon_share);
            TextView textView = view.findViewById(R.id.text_share);
            Drawable drawable = getResources().getDrawable(shareHelper.iconResId);
            iconView.setImageDrawable(drawable);
            textView.setText(shareHelper.titleResId);
            View.OnClickListener listener = shareHelper.prepareShare();
            view.setOnClickListener(listener);
            Intent shareIntent = shareHelper.shareIntent;
            // The row is inflated even when it will not be added; only a resolvable intent makes
            // it visible.
            if (shareIntent != null && shareIntent.resolveActivity(getPackageManager()) != null) {
                scrollContent.addView(view);
            }
        }
    }

    /**
     * Opens the system chooser for an mp4 stream of the given URI.
     */
    public final void shareVideo(Uri videoUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        try {
            startActivity(Intent.createChooser(shareIntent, App.getStringRes(R.string.share_intent_title)));
            // The share event, tagged with the target name "Other", is logged only after the
            // chooser starts without throwing.
            Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();
            params.put(ParamName.TARGET_NAME, "Other");
            FlurryAgentUtils.logEvent2(EventName.SHARE_VIDEO, params);
        } catch (ActivityNotFoundException e) {
            // When no activity can show the chooser, the error is printed and nothing is logged.
            e.printStackTrace();
        }
    }

    /**
     * Runs before onCreate, so nativeAd is already built when loadThumbnail calls load.
     */
    public VideoShareActivity() {
        // Using var keeps the anonymous type, so its own methods can be called and referenced
        // below.
        var adSettings = new Object() {
            /**
             * Loading order of ad providers
             */
            public List<String> getAdOrder() {
                return RemoteConfig.getStringList(RemoteConfigKey.AD_ORDER_PRODUCE_DIALOG);
            }

            /**
             * Facebook ad unit id resource
             */
            public int getFbAdUnitResId() {
                return R.string.KEY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE;
            }

            /**
             * AdMob ad unit id resource
             */
            public int getAdMobUnitResId() {
                return R.string.KEY_AD_MOB_UNIT_ID_PROGRESS_DIALOG_NATIVE;
            }

            /**
             * Ad container layout
             */
            public int getAdLayoutResId() {
                return R.layout.video_share_native_ad_item;
            }

            public void onAdLoadFailed(Error error, NativeAd nativeAd, int adIndex) {
                // Do nothing
            }

            // Animates the next layout change of the root view with a 300 ms decelerating bounds
            // change, and returns early while the root view is not yet bound.
            public final void animateTransition() {
                ViewGroup rootView = getRootView();
                if (rootView == null) {
                    return;
                }
                Transition fade = new ChangeBounds();
                fade.setInterpolator(new DecelerateInterpolator());
                fade.setDuration(300L);
                TransitionManager.beginDelayedTransition(getRootView(), fade);
            }
        };
        // The loader takes the remote-config ad order, the ad unit string resource and a failure
        // callback that does nothing.
        nativeAd = new NativeAdLoader(adSettings.getAdOrder(), adSettings.getAdMobUnitResId(), adSettings::onAdLoadFailed);
    }

    /**
     * Only the whole-bitmap callback is used; per-frame results are ignored.
     */
    public FrameCache.FrameListener thumbListener = new FrameCache.FrameListener() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap) {
            // Frame results may arrive off the main thread, so the view updates are posted to the
            // UI thread.
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getProjectThumb().setImageBitmap(bitmap);
                    // Hiding the cover reveals the generated frame underneath it in place of the
                    // cover image.
                    getProjectThumbCover().setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onFrameLoaded(int id, long frameRequestTimeMs, Bitmap frame) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.produce_toolbar, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the notification after the screen is gone; the cancel itself is delayed, as
        // cancelNotification shows.
        cancelNotification();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other items leaves them to default handling.
        if (item.getItemId() == R.id.produceMenuHome) {
            saveAndExit();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume re-evaluates the rule and the installed check, so rows can
        // change after the user returns from another app.
        refreshCrossPromote();
    }

    /**
     * Without the deeplink flag, this goes straight to the launcher; with it, it loads the project
     * from the deeplink folder, creates a new project and saves into it.
     */
    public final void saveAndExit() {
        if (saveProjectOnDeeplink) {
            ProjectManager.loadProject(projectInfo, deeplinkFolder, true, new Callback<Project, ProjectError>(getHandler()) {
                @Override
                public void onSuccess(Project projectToSave) {
                    // Every error along the chain also ends in launchLauncher, so the user always
                    // leaves the page whether or not the save succeeds.
                    ProjectManager.createNewProject(new Callback<ProjectSummary, ProjectError>() {
                        @Override
                        public void onSuccess(ProjectSummary projectInfo) {
                            // This parameter shadows the field, so the save targets the newly
                            // created summary, not the one from the intent.
                            ProjectManager.saveProjectAsync(projectInfo, projectToSave, new Callback<Void, ProjectError>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    launchLauncher();
                                }

                                @Override
                                public void onError(ProjectError error) {
                                    launchLauncher();
                                }
                            });
                        }

                        @Override
                        public void onError(ProjectError error) {
                            launchLauncher();
                        }
                    });
                }

                @Override
                public void onError(ProjectError error) {
                    launchLauncher();
                }
            });
        } else {
            launchLauncher();
        }
    }

    /**
     * Posts to the UI thread and cancels notification id 5203 one second later.
     */
    public final void cancelNotification() {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(5203);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Flags the launcher as opened from the editor page.
     */
    public final void launchLauncher() {
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        intent.putExtra("EXTRA_FROM_EDITOR_PAGE", true);
        if (deeplinkFolder != null) {
            // With a deeplink folder, the launcher starts a fresh task that replaces this one;
            // otherwise this activity stays on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        // Finishing matches the cleared task; without a deeplink folder the page remains for back
        // navigation.
        if (deeplinkFolder != null) {
            finish();
        }
    }

    private ViewGroup getRootView() {
        return rootView;
    }

    private ImageView getProjectThumb() {
        return projectThumb;
    }

    private ImageView getProjectThumbCover() {
        return projectThumbCover;
    }

    /**
     * Picks one frame time: half the duration when the duration is under 10,000,000, otherwise
     * 10,000,000 (a duration of 25,000,000 gives 10,000,000).
     */
    public final List<Long> getThumbnailFrames(long projectDuration) {
        return Collections.singletonList(projectDuration < 10 * 1000 * 1000 ? projectDuration / 2 : 10 * 1000 * 1000);
    }

    /**
     * Requests the frames only when the video file exists; the listener receives the resulting
     * bitmap.
     */
    public final void generateThumbnail(String videoPath, List<Long> times, FrameCache.FrameListener listener, long duration, int width, int height) {
        if (!new File(videoPath).exists()) {
            return;
        }

        // Force refresh requests a newly decoded frame at the given size.
        FrameCache.requestFrames(new FrameCache.FrameRequest(videoPath, false, 0, times, listener, true, duration).
                withSize(width, height).withForceRefresh(true));
    }

    /**
     * Maps the ratio string to a requested frame width and height, starting from 1080 by 720.
     */
    public final int[] getAspectRatioSize() {
        int[] reSize = new int[]{1080, 720};
        // A null ratio finishes the activity and returns the 1080 by 720 default.
        if (projectRatio == null) {
            finish();
            return reSize;
        }
        switch (projectRatio) {
            case "4:5":
                reSize[0] = 1024;
                reSize[1] = 1280;
                break;
            case "9:16":
                reSize[0] = 720;
                reSize[1] = 1080;
                break;
            case "1:1":
                reSize[0] = 720;
                reSize[1] = 720;
                break;
            // "16:9" and any unrecognised ratio string both get the 1080 by 720 default.
            case "16:9":
            default:
                reSize[0] = 1080;
                reSize[1] = 720;
        }
        return reSize;
    }
}
