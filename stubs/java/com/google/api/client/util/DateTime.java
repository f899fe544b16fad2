package com.google.api.client.util;

/** Stand-in for the Google API client's DateTime: milliseconds since the epoch. */
public final class DateTime {
    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return java.time.Instant.ofEpochMilli(value).toString();
    }
}
