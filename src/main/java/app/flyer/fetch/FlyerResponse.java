/*
 * Gson model of the flyer response: groups of ad units whose items hold banner images in 4:3 and
 * 16:9 forms and an action URL. Helpers flatten the banner URLs for one aspect, read a pid from
 * the first group's items, and pick the aspect nearest the display.
 */
package app.flyer.fetch;

import android.graphics.Point;
import android.text.TextUtils;

import com.en.creative.video.editing.App;
import com.google.gson.annotations.SerializedName;

import app.movie.controller.DeviceRatioDetector;

import java.util.ArrayList;
import java.util.List;

public class FlyerResponse {

	@SerializedName("status")
	public String status = "";

	@SerializedName("result")
	public List<FlyerGroup> groups = new ArrayList<>();

	/**
	 * Walks every group, item and image, skipping null lists and empty URLs, so one image missing
	 * an aspect does not stop the others; order follows the JSON.
	 */
	public List<String> getBannerUrls(boolean is16to9) {
		List<String> items = new ArrayList<>();
		if (groups != null) {
			for (FlyerGroup group : groups) {
				if (group.adUnitItems != null) {
					for (FlyerItem item : group.adUnitItems) {
						if (item.bannerImages != null) {
							for (BannerImages images : item.bannerImages) {
								String url = is16to9 ? images.banner16to9 : images.banner4to3;
								if (TextUtils.isEmpty(url)) {
									continue;
								}
								items.add(url);
							}
						}
					}
				}
			}
		}
		return items;
	}

	/**
	 * Only the first group is consulted; a missing group, an index past the end or a null item
	 * yields an empty string instead of throwing.
	 */
	public String getPidAt(int index) {
		if (groups == null || groups.size() <= 0) {
			return "";
		}
		List<FlyerItem> flyerItems = groups.get(0).adUnitItems;
		if (flyerItems == null || flyerItems.size() <= index) {
			return "";
		}
		FlyerItem item = flyerItems.get(index);
		return item == null ? "" : item.getPid();
	}

	public boolean isCloserTo16to9() {
		Point point = App.getContextSource().getDisplaySize();
		// Width over height, so a portrait 1080x1920 display gives 0.5625, which equals the 9/16
		// target below; both targets are portrait ratios.
		double ratio = point.x * 1.0 / point.y;

		DeviceRatioDetector helper = new DeviceRatioDetector();
		double ratio16to9 = 9.0 / 16.0;
		double distance16to9 = helper.ratioDistance(ratio16to9, ratio);
		double ratio4to3 = 3.0 / 4.0;
		double distance4to3 = helper.ratioDistance(ratio4to3, ratio);
		// Ties go to 4:3 because the comparison is strict.
		return distance16to9 < distance4to3;
	}

	public static class FlyerGroup {

		@SerializedName("adUnit")
		public AdUnit adUnit;

		@SerializedName("adUnitItems")
		public List<FlyerItem> adUnitItems = new ArrayList<>();

	}

	public static class AdUnit {

		@SerializedName("maxDisplayCount")
		public int maxDisplayCount;

		@SerializedName("rotationPeriod")
		public int rotationPeriod;

		@SerializedName("adUnitID")
		public String adUnitId = "";

		@SerializedName("adUnitVersion")
		public String adUnitVersion = "";

	}

	public static class FlyerItem {

		@SerializedName("adUnitItemID")
		public String adUnitItemId = "";

		@SerializedName("adImageURL")
		public String adImageUrl = "";

		@SerializedName("bannerImageList")
		public List<BannerImages> bannerImages = new ArrayList<>();

		@SerializedName("bannerTitle")
		public String bannerTitle = "";


		@SerializedName("actionURL")
		public String actionUrl = "";

		@SerializedName("endDate")
		public long endDate;

		@SerializedName("lastModified")
		public long lastModified;

		@SerializedName("queen")
		public boolean queen;


		@SerializedName("type")
		public String type;

		@SerializedName("weight")
		public int weight;

		/**
		 * Takes everything after the first "pid=" in the action URL, so "x?pid=42" gives "42";
		 * with no marker the result is an empty string.
		 */
		public String getPid() {
			String pid = "";
			if (!TextUtils.isEmpty(actionUrl)) {
				int pindex = actionUrl.indexOf("pid=");
				if (pindex >= 0) {
					pid = actionUrl.substring(pindex + 4);
				}
			}
			return pid;
		}

	}

	public static class BannerImages {

		@SerializedName("banner_4to3")
		public String banner4to3;

		@SerializedName("banner_16to9")
		public String banner16to9;

	}

}
