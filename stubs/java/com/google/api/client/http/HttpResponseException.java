package com.google.api.client.http;

import java.io.IOException;

/** Stand-in for the Google API client's HttpResponseException: a request answered with an error status. */
public class HttpResponseException extends IOException {
    private final int statusCode;
    private final String content;

    public HttpResponseException(int statusCode, String content) {
        super(statusCode + " " + content);
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
