package com.google.android.gms.common.api;

/** Stand-in for Play services' Scope: an OAuth scope URI. */
public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
