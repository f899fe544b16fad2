/*
 * Models one video clip that Gson builds from API JSON, and serves its id, title and preview file
 * through the ContentData overrides. The clip_length string drives the derived values: whether it
 * is set picks which download entry supplies size and aspect ratio, and it sets getType and the
 * parsed duration. Download and display entries are matched by their name field against the code
 * strings of the Size and Quality enums.
 */
package app.api.model

import android.text.TextUtils
import com.google.gson.annotations.SerializedName

class VideoClip: ContentData {
    @SerializedName("id")
    private val videoId: String? = null

    @SerializedName("caption")
    private val caption: String? = null

    @SerializedName("title")
    private val title: String? = null

    @SerializedName("clip_length")
    private val clipLength: String? = null

    @SerializedName("display_sizes")
    private val displaySizes: List<WatermarkedContent>? = null

    @SerializedName("download_sizes")
    val downloadSizes: MutableList<MediaDetails>? = null

    var enabled: Boolean? = null

    override fun getId() = videoId

    /**
     * Returns the uri of the first display size named comp, or an empty string when the list is
     * null or has no such entry.
     */
    override fun getFileName(): String {
        val type = displaySizes?.firstOrNull {
            it.name == "comp" }
        return type?.uri ?: ""
    }

    override fun getTitle() = title

    enum class Size(val code: String) {
        X_SMALL("x_small"), SMALL("small"), MEDIUM("medium"),
        LARGE("large")
    }

    enum class Quality(val code: String) {
        WEB("lwf"), HD("hd16"), HD_WEB("hd15"), UHD("4k1")
    }

    fun findDownloadSize(size: Size): Int? {
        return downloadSizes?.firstOrNull {
            it.name == size.code }?.height
    }
    fun isClipLengthEmpty(): Boolean {
        return TextUtils.isEmpty(clipLength)
    }

    fun hasClipLength(): Boolean {
        return !TextUtils.isEmpty(clipLength)
    }

    /**
     * Fields are read by position as hours, minutes, seconds, then frames; for example 00:01:05:12
     * at 24 fps gives 60000 + 5000 + 500 = 65500, or 65120 with no frame rate. Integer.parseInt
     * throws on a non-numeric field.
     */
    fun getDurationMillis(): Long {
        var duration = 0L
        if (!TextUtils.isEmpty(clipLength)) {
            val split = clipLength!!.split(":".toRegex())
            for (i in split.indices) {
                duration += when (i) {
                    0 -> Integer.parseInt(split[i]) * 3600000L
                    1 -> Integer.parseInt(split[i]) * 60000L
                    2 -> Integer.parseInt(split[i]) * 1000L
                    else -> {
                        // remaining field is frames, converted with the first download size's frame rate, or scaled by 10 without one
                        val fps = downloadSizes?.firstOrNull()?.frameRate
                        fps?.let { split[i].toFloat() * 1000f / it.toFloat() }?.toLong() ?: (10L * Integer.parseInt(split[i]))
                    }
                }
            }
        }
        return duration
    }

    /**
     * Yields 1 only when clipLength is null or empty and 0 otherwise, since both checks test the
     * same string.
     */
    override fun getType(): Int {
        return if (hasClipLength()) 0 else
            if (isClipLengthEmpty()) 1 else 0
    }

    fun getDownloadHeight(): Int {
        // Clips with a length read the lwf entry and others the x_small entry; the result is 0
        // when the list or the entry is missing.
        val code = if (hasClipLength()) Quality.WEB.code else Size.X_SMALL.code
        return downloadSizes?.firstOrNull{
            it.name == code }?.height ?: 0
    }

    fun getDownloadWidth(): Int {
        val code = if (hasClipLength()) Quality.WEB.code else Size.X_SMALL.code
        return downloadSizes?.firstOrNull{
            it.name == code }?.width ?: 0
    }

    fun getAspectRatio(): Float {
        val code = if (hasClipLength()) Quality.WEB.code else Size.X_SMALL.code
        return downloadSizes?.firstOrNull{
            it.name == code }?.let{ it.width / it.height.toFloat() } ?: 1f
    }
}
