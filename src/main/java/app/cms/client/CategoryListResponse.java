/*
 * Gson model for a category list reply: the status string and a categoryList whose entries each
 * carry an id, name, guid and order, each bound by its @SerializedName key.
 */
package app.cms.client;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryListResponse {

	@SerializedName("status")
	public String status;

	@SerializedName("categoryList")
	public List<CategoryEntry> categories;

	public final class CategoryEntry {

		@SerializedName("id")
		public int id;

		@SerializedName("name")
		public String name;

		@SerializedName("guid")
		public String guid;

		@SerializedName("order")
		public int order;
	}
}
