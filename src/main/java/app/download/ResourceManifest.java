/*
 * Gson-mapped shape of a manifest response: a status string plus a list of items, each with a
 * name, URL, last-modified time and file size.
 */
package app.download;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ResourceManifest {

	@SerializedName("status")
	public String status;

	@SerializedName("items")
	public List<ManifestItem> items;

	public final class ManifestItem {
		@SerializedName("name")
		public String name;

		@SerializedName("url")
		public String url;

		@SerializedName("lastModified")
		public long lastModified;

		@SerializedName("urlFileSize")
		public long fileSize;
	}

}
