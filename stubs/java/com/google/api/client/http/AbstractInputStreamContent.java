package com.google.api.client.http;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the Google API client's AbstractInputStreamContent: an upload's bytes and type. */
public abstract class AbstractInputStreamContent {
    private final String type;

    protected AbstractInputStreamContent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract long getLength() throws IOException;
}
