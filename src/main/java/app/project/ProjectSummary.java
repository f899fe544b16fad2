/*
 * Holds project metadata: file, name, cover, timestamps, duration and aspect ratio. Gson
 * serializes it under the names in SerializedName, and a Parcel carries it in a fixed field order.
 * createDefault stamps the version and all three timestamps from a single clock reading. Setting
 * modified also overwrites sorted, so the sort key follows the latest modification unless
 * setSorted is called afterwards. equals and hashCode both cover all ten fields.
 */
package app.project;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class ProjectSummary implements Parcelable {

    @SerializedName("version")
    private long version;
    @SerializedName("file")
    public String file;
    @SerializedName("name")
    private String name;
    @SerializedName("cover")
    private String cover;
    @SerializedName("modified")
    private long modified;
    @SerializedName("created")
    private long created;
    @SerializedName("sorted")
    private long sorted;
    @SerializedName("duration")
    private long duration;

    @SerializedName("ratioWidth")
    private int ratioWidth = 0;
    @SerializedName("ratioHeight")
    private int ratioHeight = 0;



    /**
     * All three times share one currentTimeMillis reading, so a new summary has created ==
     * modified == sorted. file, name and cover stay null, and the ratio stays 0 by 0.
     */
    public static ProjectSummary createDefault() {
        ProjectSummary projectSummary = new ProjectSummary();
        long now = System.currentTimeMillis();
        projectSummary.setVersion(20220926L);
        projectSummary.setModified(now);
        projectSummary.setCreated(now);
        projectSummary.setSorted(now);
        projectSummary.setDuration(0L);
        return projectSummary;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public long getModified() {
        return modified;
    }

    /**
     * Order matters here: call setSorted after setModified if sorted should hold a different
     * value, because this call overwrites it.
     */
    public void setModified(long modified) {
        this.modified = modified;
        setSorted(modified);
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails the instanceof check and returns false.
        if (!(other instanceof ProjectSummary)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        ProjectSummary anotherSummary = (ProjectSummary) other;
        // Strings are compared with TextUtils.equals, which treats two nulls as equal, so two
        // summaries with a null file and name can still be equal.
        return TextUtils.equals(file, anotherSummary.file)
                && version == anotherSummary.version
                && TextUtils.equals(name, anotherSummary.name)
                && TextUtils.equals(cover, anotherSummary.cover)
                && modified == anotherSummary.modified
                && created == anotherSummary.created
                && sorted == anotherSummary.sorted
                && duration == anotherSummary.duration
                && ratioHeight == anotherSummary.ratioHeight
                && ratioWidth == anotherSummary.ratioWidth;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal summaries get equal hashes.
        // Changing any field changes the hash, so a summary must not be mutated while it is stored
        // in a HashSet or used as a HashMap key.
        return Objects.hash(file, version, name, cover, modified, created, sorted, duration,
                ratioHeight, ratioWidth);
    }

    @Override
    public String toString() {
        // Returns only the file path, which is null until setFile is called.
        return file;
    }

    public int getRatioHeight() {
        return ratioHeight;
    }

    public void setRatioHeight(int height) {
        this.ratioHeight = height;
    }

    public int getRatioWidth() {
        return ratioWidth;
    }

    public void setRatioWidth(int width) {
        this.ratioWidth = width;
    }


    public long getSorted() {
        return sorted;
    }

    public void setSorted(long sorted) {
        this.sorted = sorted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, field by
        // field. A new field has to be added at the same position in both places, or every later
        // field is read wrong.
        dest.writeString(file);
        dest.writeLong(version);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeLong(modified);
        dest.writeLong(created);
        dest.writeLong(sorted);
        dest.writeLong(duration);
        dest.writeInt(ratioHeight);
        dest.writeInt(ratioWidth);
    }

    public static final Creator<ProjectSummary> CREATOR = new Creator<ProjectSummary>() {
        @Override
        public ProjectSummary createFromParcel(Parcel source) {
            // Android calls this to rebuild a summary from a Parcel, going through the Parcel
            // constructor.
            return new ProjectSummary(source);
        }

        @Override
        public ProjectSummary[] newArray(int size) {
            return new ProjectSummary[size];
        }
    };

    /**
     * Leaves every field at its Java default, with a ratio of 0 by 0.
     */
    public ProjectSummary() {
        super();
    }

    public ProjectSummary(Parcel in) {
        super();
        // Reads fields in exactly the order that writeToParcel wrote them.
        file = in.readString();
        version = in.readLong();
        name = in.readString();
        cover = in.readString();
        modified = in.readLong();
        created = in.readLong();
        sorted = in.readLong();
        duration = in.readLong();
        ratioHeight = in.readInt();
        ratioWidth = in.readInt();
    }
}
