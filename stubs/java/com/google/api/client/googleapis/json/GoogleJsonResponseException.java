package com.google.api.client.googleapis.json;

import com.google.api.client.http.HttpResponseException;

/** Stand-in for the Google API client's GoogleJsonResponseException: an error answer of a Google API. */
public class GoogleJsonResponseException extends HttpResponseException {
    public GoogleJsonResponseException(int statusCode, String content) {
        super(statusCode, content);
    }
}
