/*
 * Lists the apps that can be cross-promoted. Each has a short tag, resource ids for its icon,
 * name, description and image, and one or more package names. Several constants share a tag and
 * packages and differ only in their description text. That is why findByTag returns the first one
 * declared.
 */
package app.promo;

import android.text.TextUtils;

import com.en.creative.video.editing.R;

import app.res.drawable.Intents;

public enum CrossPromoApp
{
	AD_DIRECTOR("ADD", R.drawable.icon_add, R.string.cross_promote_name_add,            R.string.cross_promotion_add,                  R.drawable.promote_app_add, "com.torletro.addirector"),
	AD_DIRECTOR_LAUNCHER("ADD", R.drawable.icon_add, R.string.cross_promote_name_add,   R.string.cross_promotion_add_launcher,          R.drawable.promote_app_add, "com.torletro.addirector"),
	AD_DIRECTOR_VIDEO_SHARE("ADD", R.drawable.icon_add, R.string.cross_promote_name_add,   R.string.cross_promotion_interstitial_description_2, R.drawable.promote_app_add, "com.torletro.addirector"),

	POWER_DIRECTOR("PDR", R.drawable.icon_pdr, R.string.cross_promote_name_pdr,         R.string.cross_promotion_pdr,                  R.drawable.promote_app_pdr, "com.torletro.powerdirector.DRA140225_01", "com.torletro.powerdirector.DRA140414_02"),
	POWER_DIRECTOR_VIDEO_SHARE("PDR", R.drawable.icon_pdr, R.string.cross_promote_name_pdr, R.string.cross_promotion_pdr_video_share,        R.drawable.promote_app_pdr, "com.torletro.powerdirector.DRA140225_01", "com.torletro.powerdirector.DRA140414_02"),
	PHOTO_DIRECTOR("PHD", R.drawable.icon_phd, R.string.cross_promote_name_phd,         R.string.cross_promotion_phd,                  R.drawable.promote_app_phd, "com.torletro.photodirector", "com.torletro.photodirector.bundle");

	public final String   tag;
	/**
	 * Every constant gives at least one name: the first builds the store link, and isInstalled
	 * checks all of them.
	 */
	public final String[] packageNames;
	public final int      nameResId;
	public final int      descriptionResId;
	public final int      iconResId;
	public final int      imageResId;

	/**
	 * The argument order (icon, name, description, image) differs from the field declaration
	 * order, so new constants must follow this signature.
	 */
	CrossPromoApp(String tag, int iconResId, int nameResId, int descriptionResId, int imageResId, String... packageNames)
	{
		this.tag = tag;
		this.packageNames = packageNames;
		this.nameResId = nameResId;
		this.iconResId = iconResId;
		this.imageResId = imageResId;
		this.descriptionResId = descriptionResId;
	}

	public String getMarketUrl()
	{
		// Uses only the first package name; for POWER_DIRECTOR that is the first of its two names.
		return "market://details?id=" + packageNames[0];
	}

	public boolean isInstalled()
	{
		// True if any listed package is present; for example, PHOTO_DIRECTOR counts as installed
		// if either of its two packages is.
		for (String packageName : packageNames)
			if (Intents.isPackageInstalled(packageName))
				return true;

		return false;
	}

	public static CrossPromoApp findByTag(String tag)
	{
		// A null or empty tag gives null. The match ignores case, and values() runs in declaration
		// order, so "pdr" returns POWER_DIRECTOR and never POWER_DIRECTOR_VIDEO_SHARE.
		if (!TextUtils.isEmpty(tag))
			for (CrossPromoApp app : CrossPromoApp.values())
				if (app.tag.equalsIgnoreCase(tag))
					return app;
		return null;
	}

	@Override
	public String toString()
	{
		// Constants that share a tag print the same.
		return tag;
	}
}
