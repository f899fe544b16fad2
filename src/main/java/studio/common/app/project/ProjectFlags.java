package studio.common.app.project;

import java.util.Map;
import java.util.WeakHashMap;

import app.timeline.Project;

/**
 * Marks of what an edit changed in a project: its content (clips, titles and their times) or its
 * layout (positions and sizes on the canvas). The marks live as long as the project object.
 */
public final class ProjectFlags {
    private static final int CONTENT_CHANGED = 1;
    private static final int LAYOUT_CHANGED = 2;

    private static final Map<Project, Integer> flags = new WeakHashMap<>();

    private ProjectFlags() {
    }

    public static synchronized void setContentChanged(Project project, boolean changed) {
        set(project, CONTENT_CHANGED, changed);
    }

    public static synchronized void setLayoutChanged(Project project, boolean changed) {
        set(project, LAYOUT_CHANGED, changed);
    }

    private static void set(Project project, int flag, boolean on) {
        if (project == null) {
            return;
        }
        Integer current = flags.get(project);
        int value = current == null ? 0 : current;
        flags.put(project, on ? value | flag : value & ~flag);
    }
}
