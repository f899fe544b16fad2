/*
 * Static tracing entry points that take a function name and optional values, but no body reads its
 * arguments, so no trace output or state results.
 */
package app.pool;

/**
 * Tracing hooks; every call does nothing.
 */
public final class Tracer {

    public static void logValues(String functionName, Object prefix, Object middle, Object suffix) {
    }

    public static void logValue(String functionName, Object value) {
    }

    public static void log(String functionName) {
    }

    public static void flush() {
    }
}
