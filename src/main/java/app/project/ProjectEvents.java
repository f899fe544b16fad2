/*
 * Static hooks for the change and removal of a project, taking a listener and a summary. Both
 * bodies are empty, so calling them has no effect.
 */
package app.project;

public final class ProjectEvents {

    public static void onProjectChanged(final ProjectListenerRegistry.Listener listener,
                                        final ProjectSummary projectSummary) {
    }

    public static void onProjectRemoved(final ProjectListenerRegistry.Listener listener,
                                        final ProjectSummary projectSummary) {
    }
}
