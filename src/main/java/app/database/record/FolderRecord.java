/*
 * Holds one folder row in memory and converts it into ContentValues for the database layer. Fields
 * are public and can also be set through the full constructor or the setters. toContentValues
 * reads every field at the time it is called, so any change made before that call ends up in the
 * row.
 */
package app.database.record;

import android.content.ContentValues;

public class FolderRecord {
    public String globalId;
    public String parentId;
    public String itemType;
    public String title;
    public String description;
    public String folderPath;

    public String getGlobalId() {
        return globalId;
    }

    public String getFolderPath() {
        return folderPath;
    }

    /**
     * Stored unchanged as a long under the timestamp column.
     */
    public long timestamp;
    public boolean isNew, isTry, isActive;

    public String getTitle() {
        return title;
    }

    public String getItemType() {
        return itemType;
    }

    /**
     * Leaves every field at its Java default: null strings, a zero timestamp and false flags.
     */
    public FolderRecord() {
    }

    public boolean isNew() {
        return isNew;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setTry(boolean aTry) {
        isTry = aTry;
    }

    public FolderRecord(String guid, String parentId, String type, String title, String description,
                 String folderPath, long timestamp, boolean aNew,
                 boolean aTry, boolean active) {
        this.globalId = guid;
        this.parentId = parentId;
        this.itemType = type;
        this.title = title;
        this.description = description;
        this.folderPath = folderPath;
        this.timestamp = timestamp;
        this.isNew = aNew;
        this.isTry = aTry;
        this.isActive = active;

    }

    /**
     * Column names differ from field names, so a renamed column must be changed here. globalId
     * goes under guid and parentId under parent_tid.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("guid", this.globalId);
        cv.put("parent_tid", this.parentId);
        cv.put("type", this.itemType);
        cv.put("title", this.title);
        cv.put("description", this.description);
        cv.put("folder_path", this.folderPath);
        cv.put("timestamp", this.timestamp);
        // The flags are stored as integers. For example, isNew true gives is_new = 1, and false
        // gives 0.
        cv.put("is_new", this.isNew ? 1 : 0);
        cv.put("is_try", this.isTry ? 1 : 0);
        cv.put("is_active", this.isActive ? 1 : 0);
        return cv;
    }
}
