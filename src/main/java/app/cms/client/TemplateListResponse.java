/*
 * Gson model for a template list reply: status, totalCount and a templates list whose entries
 * carry ids, type, name, thumbnail, usage type, a download URL with its checksum and size, and
 * time fields.
 */
package app.cms.client;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class TemplateListResponse {

  @SerializedName("status")
  public String status;

  @SerializedName("totalCount")
  public int totalCount;

  @SerializedName("templates")
  public List<TemplateEntry> templates;

  public final class TemplateEntry {

    @SerializedName("tid")
    public String tid;

    @SerializedName("guid")
    public String guid;

    @SerializedName("type")
    public String type;

    @SerializedName("name")
    public String name;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("expireddate")
    public String expiredDate;

    @SerializedName("lastModified")
    public long lastModified;

    @SerializedName("downloadFileSize")
    public long downloadFileSize;

    @SerializedName("promotionEndDate")
    public String promotionEndDate;

    @SerializedName("usage_type")
    public String usageType;

    @SerializedName("downloadurl")
    public String downloadUrl;

    @SerializedName("downloadchecksum")
    public String downloadChecksum;
  }
}
