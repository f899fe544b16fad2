package com.google.api.client.http;

/** Stand-in for the Google API client's HttpRequestInitializer (the credential is one). */
public interface HttpRequestInitializer {
}
