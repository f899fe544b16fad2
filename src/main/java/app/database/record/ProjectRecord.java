/*
 * Holds one project row, tied to a template, in memory and converts it into ContentValues for the
 * database layer. Fields are public and can also be set through the full constructor or the
 * setters. toContentValues reads every field at the time it is called, so changes made before that
 * call are what get written.
 */
package app.database.record;

import android.content.ContentValues;

public class ProjectRecord {
    public String templateId;
    public String globalId;
    public String projectId;
    public String itemType;
    public String title;
    public String description;
    public String folderPath;

    public String getProjectId() {
        return projectId;
    }

    public long timestamp;

    public String getFolderPath() {
        return folderPath;
    }

    public boolean isNew, isTry, isActive;

    public String getItemType() {
        return itemType;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Leaves every field at its Java default: null strings, a zero timestamp and false flags.
     */
    public ProjectRecord() {
    }

    public boolean isActive() {
        return isActive;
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

    @Override
    public String toString() {
        // Shows only the template id, project id and folder path, in that order. A null field
        // prints as "null".
        return templateId + ", " + projectId + ", " + folderPath;
    }

    public ProjectRecord(String tid, String guid, String pid, String type, String title,
                  String description, String folderPath,
                  long timestamp, boolean aNew, boolean aTry, boolean active) {
        // Arguments map in order: tid to templateId, guid to globalId and pid to projectId.
        this.templateId = tid;
        this.globalId = guid;
        this.projectId = pid;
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
     * Column names are the short forms tid, guid and pid rather than the field names. The three
     * flags are written as 1 for true and 0 for false, so isActive true gives is_active = 1.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("tid", this.templateId);
        cv.put("guid", this.globalId);
        cv.put("pid", this.projectId);
        cv.put("type", this.itemType);
        cv.put("title", this.title);
        cv.put("description", this.description);
        cv.put("folder_path", this.folderPath);
        cv.put("timestamp", this.timestamp);
        cv.put("is_new", this.isNew ? 1 : 0);
        cv.put("is_try", this.isTry ? 1 : 0);
        cv.put("is_active", this.isActive ? 1 : 0);
        return cv;
    }
}
