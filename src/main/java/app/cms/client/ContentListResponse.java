/*
 * Gson model for a content list reply: status, totalCount and a contentList of entries. Each entry
 * carries its guid, name, usage type and categories, a URL, MD5 and byte size for both its
 * thumbnail and its download, and four long time fields.
 */
package app.cms.client;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContentListResponse {

	@SerializedName("status")
	public String status;

	@SerializedName("totalCount")
	public int totalCount;

	@SerializedName("contentList")
	public List<ContentEntry> contents;

	/**
	 * Same shape as CategoryListResponse.CategoryEntry, declared again for the categories nested
	 * in each entry.
	 */
	public final class ContentCategory {

		@SerializedName("id")
		public int id;

		@SerializedName("name")
		public String name;

		@SerializedName("guid")
		public String guid;

		@SerializedName("order")
		public int order;
	}

	public final class ContentEntry {

		@SerializedName("guid")
		public String guid;

		@SerializedName("name")
		public String name;

		@SerializedName("usageType")
		public String usageType;

		@SerializedName("categories")
		public List<ContentCategory> categories;

		@SerializedName("thumbnail")
		public String thumbnail;

		@SerializedName("thumbnailMD5")
		public String thumbnailMd5;

		@SerializedName("thumbnailFileSize")
		public long thumbnailFileSize;

		@SerializedName("downloadUrl")
		public String downloadUrl;

		@SerializedName("downloadMD5")
		public String downloadMd5;

		@SerializedName("downloadFileSize")
		public long downloadFileSize;

		@SerializedName("expireDate")
		public long expireDate;

		@SerializedName("lastModified")
		public long lastModified;

		@SerializedName("promotionEndDate")
		public long promotionEndDate;

		@SerializedName("publishDate")
		public long publishDate;
	}
}
