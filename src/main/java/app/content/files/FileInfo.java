/*
 * Plain mutable holder pairing a file name with a date, with no checks on either value.
 */
package app.content.files;

import java.util.Date;

public final class FileInfo {
    public Date date;
    public String name;

    public final Date getDate() {
        return this.date;
    }

    public final String getName() {
        return this.name;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
