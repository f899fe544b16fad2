/*
 * Builds a share intent that sends one MP4 to a group of target apps and returns a click listener
 * that fires it. prepareShare picks the action, with story actions when the target list matches
 * either of two story-capable packages and ACTION_SEND otherwise. configureIntent then attaches
 * videoUri, a package query pins the intent to a matching installed handler, and non-story intents
 * are wrapped in a system chooser. setVideoUri must therefore come before prepareShare. Clicks are
 * debounced through a static timestamp shared by all instances, and each fired share is logged as
 * an analytics event.
 */
package app.export.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import analytics.FlurryAgentUtils;
import analytics.EventName;
import analytics.ParamName;

import app.audio.recorder.PackageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareHelper {
	public Intent shareIntent = null;

	public Activity activity;

	public String  targetName;

	public int     titleResId;

	public int     iconResId;

	public List<String> targetPackages;

	/**
	 * Static, so a click on any instance's button debounces clicks on every other instance within
	 * 700 ms.
	 */
	public static volatile long lastClickTime = 0L;

	public final View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks do nothing until prepareShare has built shareIntent; the debounce check runs
            // last, so only clicks that pass the first two tests record a time.
            if (shareIntent != null && activity != null && !isClickDebounced()) {
                try {
                    activity.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                }

                // Logged whenever the click passes the checks, even if startActivity threw
                // ActivityNotFoundException.
                Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<FlurryAgentUtils.ParamKey, String>();
                params.put(ParamName.TARGET_NAME, targetName);
                FlurryAgentUtils.logEvent2(EventName.SHARE_VIDEO, params);
            }
        }
    };

    public static boolean isClickDebounced() {
        return checkAndMarkClick();
    }

    // Returns true if the previous click was less than 700 ms ago
    public static boolean checkAndMarkClick() {
        long currentTimeMillis = System.currentTimeMillis();
        // A duplicate does not move lastClickTime, so taps at 0, 500 and 1000 ms pass at 0 and
        // 1000 only; Math.abs also treats a clock set back by under 700 ms as a duplicate.
        boolean isDuplicated = Math.abs(currentTimeMillis - lastClickTime) < 700;

        if (!isDuplicated) {
            lastClickTime = currentTimeMillis;
        }

        return isDuplicated;
    }

	public Uri videoUri;

	public ShareHelper(Activity activity, String targetName, int titleResId, int iconResId, List<String> targetPackages) {
		this.activity = activity;
		this.targetName = targetName;
		this.titleResId = titleResId;
		this.iconResId = iconResId;
		this.targetPackages = targetPackages;
	}

	/**
	 * Prefix match: a target entry "com.foo" matches an installed package "com.foo.lite"; a null
	 * list matches nothing.
	 */
	public boolean matchesAnyTarget(String packageName) {
        if (targetPackages == null) {
            return false;
        }
        for (String pkg : targetPackages) {
            if (packageName.startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }

	public final String chooseShareAction() {

		// isTargetApp tests whether this fixed package starts with any target entry, so a target
		// list holding the first package yields that app's story action.
		if (isTargetApp("com.facebook.katana")) {
			return "com.facebook.stories.ADD_TO_STORY";
		} else if (isTargetApp("com.instagram.android")) {
			return "com.instagram.share.ADD_TO_STORY";
		} else {
			return Intent.ACTION_SEND;
		}
	}

	public View.OnClickListener prepareShare() {

		PackageManager packageManager = App.getAppContext().getPackageManager();

		String action = chooseShareAction();

		// Replaces any intent built earlier, so calling prepareShare again rebuilds it from
		// scratch.
		shareIntent = new Intent(action);

		configureIntent();

		// Queried after configureIntent, so resolution sees the MIME type and data that were just
		// set.
		List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.GET_RESOLVED_FILTER);

		// Only resolved filters that also declare ACTION_SEND can pin a package, and each match
		// overwrites setPackage, so the last match in query order wins.
		for (ResolveInfo info : resInfos) {

			if (info != null && info.filter != null && info.filter.hasAction(Intent.ACTION_SEND)) {

				String packageName = info.activityInfo.packageName;
				if (matchesAnyTarget(packageName)) {
					shareIntent.setPackage(packageName);
				}
			}
		}

		if (!isTargetApp("com.facebook.katana") && !isTargetApp("com.instagram.android")) {
			// The chooser replaces shareIntent, so the click listener launches the chooser
			// wrapping the pinned intent, while story intents launch directly.
			shareIntent = Intent.createChooser(shareIntent, activity.getString(R.string.share_intent_title));
		}

		return shareClickListener;
	}

	/**
	 * A null activity, a null or empty list, or any exception during the lookup all report false;
	 * otherwise the result is true as soon as one listed package is reported installed.
	 */
	public boolean isAnyShareAppInstalled() {

		if(activity == null){
			return false;
		}

		if(targetPackages == null || targetPackages.isEmpty()){
			return false;
		}

		try {
			for (String pkg : targetPackages) {
				if (PackageUtils.isPackageInstalled(pkg, activity.getApplicationContext()))
					return true;
			}
		}catch (Exception e){
			return false;
		}
		return false;
	}


	public final boolean isTargetApp(String targetAppPackage) {
        // Tests in the opposite direction from matchesAnyTarget: the fixed package must start with
        // a target entry.
        for (String pkg : targetPackages) {
            if (targetAppPackage.startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }

	public final void configureIntent() {
        if (isTargetApp("com.facebook.katana")
                || isTargetApp("com.instagram.android")) {

            // Story intents carry the video as data along with a read grant; setFlags replaces any
            // flags already on the intent.
            shareIntent.setDataAndType(videoUri, "video/mp4");
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Other apps receive the video as EXTRA_STREAM, with only the type set and no data.
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        }
    }

	public void setVideoUri(Uri videoUri) {
		this.videoUri = videoUri;
	}
}
