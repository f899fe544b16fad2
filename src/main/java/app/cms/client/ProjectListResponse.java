/*
 * Gson model for the sample project list that SampleProjectLoader requests: status, totalCount and
 * contentList. Each project has a guid and a usage type, a URL, MD5 and byte size for its
 * thumbnail, its downloadable project and its preview video, four long time fields and a list of
 * aspect ratio strings.
 */
package app.cms.client;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ProjectListResponse {

  @SerializedName("status")
  public String status;

  @SerializedName("totalCount")
  public int totalCount;

  @SerializedName("contentList")
  public List<ProjectContent> contents;

  public final class ProjectContent {

    @SerializedName("guid")
    public String guid;

    @SerializedName("usage_type")
    public String usageType;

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

    /**
     * SampleProjectLoader uses only the first ratio and falls back to "1:1" when the list is null
     * or empty.
     */
    @SerializedName("aspectRatioList")
    public List<String> aspectRatios;

    @SerializedName("previewvideoUrl")
    public String previewVideoUrl;

    @SerializedName("previewvideoFileSize")
    public long previewVideoFileSize;

    @SerializedName("previewvideoMD5")
    public String previewVideoMd5;
  }
}
