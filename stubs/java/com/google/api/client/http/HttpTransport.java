package com.google.api.client.http;

/** Stand-in for the Google API client's HttpTransport: the local Drive needs no network. */
public abstract class HttpTransport {
}
