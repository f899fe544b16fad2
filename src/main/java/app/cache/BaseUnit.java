/*
 * Describes a unit of cached work by type, size, optional name, priority and optional file, and
 * carries an optional listener that notifyListener calls once the work finishes. Subclasses choose
 * a constructor and fix the priority themselves.
 */
package app.cache;

import java.io.File;

public class BaseUnit {
    public int type;
    public int size;
    public String name;
    public int priority;
    public File file;

    public Listener listener;

    public interface Listener {
        void onFinished();
    }

    /**
     * Each constructor sets only its own fields. Here file and name stay null; in the File form
     * type stays 0 and name stays null; in the named form file stays null.
     */
    public BaseUnit(int id, int size, int prio, Listener closure) {
        type = id;
        listener = closure;
        this.size = size;
        priority = prio;
    }

    public BaseUnit(File ref, int size, int prio, Listener closure) {
        file = ref;
        listener = closure;
        this.size = size;
        priority = prio;
    }

    public BaseUnit(String name, int id, int sum, int prio, Listener closure) {
        this.name = name;
        type = id;
        listener = closure;
        size = sum;
        priority = prio;
    }

    public int getPriority() {
        return priority;
    }

    public int getType() {
        return type;
    }

    public File getFile() {
        return file;
    }

    public String getName() { return name; }

    public int getSize() {
        return size;
    }

    public void notifyListener() {
        if (listener == null)
            return;

        listener.onFinished();
    }

    public void setListener(Listener closure) {
        listener = closure;
    }
}
