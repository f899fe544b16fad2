/*
 * Three-call event interface: log a section/label event, flush, and stop.
 */
package app.analytics3;

public interface AnalyticsSink {
    void stop();

    void logEvent(String section, String label);

    void flush();
}
