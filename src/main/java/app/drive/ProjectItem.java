/*
 * Adds three plain properties to ProjectSummary for the Drive list: a checked flag, a time and a
 * title, each with a getter and setter. checked starts false, time starts 0 and title starts null
 * until set.
 */
package app.drive;

import app.project.ProjectSummary;

public class ProjectItem extends ProjectSummary {
    public Boolean checked = false;

    public long time;

    public String title;


    public ProjectItem() {
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }


    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }
}
