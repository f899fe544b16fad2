package app.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 功能：描述整个项目文件
 *
 */
public class ProjectFile {

    /**
     * 项目名称
     */
    @SerializedName("projectName")
    private String projectName = null;

    /**
     * 项目版本号
     */
    @SerializedName("version")
    private long version;

    /**
     * 宽高比例
     */
    @SerializedName("aspectRatio")
    @Deprecated
    private int aspectRatio = 4;

    /**
     * 宽
     */
    @SerializedName("ratioWidth")
    private int ratioWidth = 0;

    /**
     * 高
     */
    @SerializedName("ratioHeight")
    private int ratioHeight = 0;

    /**
     * 是否需要使用整个声轨
     */
    @SerializedName("useWholeAudioTrack")
    private boolean useWholeAudioTrack;

    /**
     * 项目创建的时间
     */
    @SerializedName("created")
    private long created = -1;

    /**
     * 轨道列表
     */
    @SerializedName("tracks")
    private ArrayList<Track> tracks;

    /**
     * 构造函数
     *
     * @param capacity : 初始容量
     */
    public ProjectFile(int capacity) {
        // The capacity only presizes the list; it starts with no tracks.
        tracks = new ArrayList<Track>(capacity);
    }

    /**
     * 添加一个的轨道
     */
    public void addTrack(int maxClipCount) {

        tracks.add(new Track(maxClipCount));
    }

    /**
     * @return the aspectRatio
     */
    @Deprecated
    public int getAspectRatio() {
        return aspectRatio;
    }

    /**
     * @return the created
     */
    public long getCreated() {
        return created;
    }

    /**
     * 获取项目名称
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * 高
     */
    public int getRatioHeight() {
        return ratioHeight;
    }

    /**
     * 宽
     */
    public int getRatioWidth() {
        return ratioWidth;
    }

    /**
     * 获取一个轨道
     *
     * @param index 轨道索引
     * @return 指定索引的一个轨道
     */
    public Track getTrack(int index) {
        // Returns null out of range, and also for slots padded by setTrack.
        if (index >= 0 && index < tracks.size()) {
            return tracks.get(index);
        }

        return null;
    }

    /**
     * 获取轨道个数
     */
    public int getTrackCount() {
        return tracks.size();
    }

    public boolean isUseWholeAudioTrack() {
        return useWholeAudioTrack;
    }

    /**
     * @return the version
     */
    public long getVersion() {
        return version;
    }

    /**
     * @param aspectRatio the aspectRatio to set
     */
    @Deprecated
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * @param created the created to set
     */
    public void setCreated(long created) {
        // Defaults to -1 until set.
        this.created = created;
    }

    /**
     * 设置项目名称
     */
    public void setProjectName(String name) {
        this.projectName = name;
    }

    /**
     * 高
     */
    public void setRatioHeight(int ratioHeight) {
        this.ratioHeight = ratioHeight;
    }

    /**
     * 宽
     */
    public void setRatioWidth(int ratioWidth) {
        this.ratioWidth = ratioWidth;
    }

    /**
     * 设置一个轨道索引
     *
     * @param index 轨道索引
     * @param track : 轨道
     */
    public void setTrack(int index, Track track) {
        // Pads with nulls up to index. For example, size 2 with index 4 adds nulls at 2, 3 and 4,
        // then sets 4, leaving 2 and 3 null. A negative index skips padding and set throws.
        int size = tracks.size();
        for (int i = size; i <= index; i++) {
            tracks.add(null);
        }

        tracks.set(index, track);
    }

    /**
     * @param useWholeAudioTrack the useWholeAudioTrack to set
     */
    public void setUseWholeAudioTrack(boolean useWholeAudioTrack) {
        this.useWholeAudioTrack = useWholeAudioTrack;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(long version) {
        this.version = version;
    }
}
