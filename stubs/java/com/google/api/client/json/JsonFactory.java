package com.google.api.client.json;

/** Stand-in for the Google API client's JsonFactory. */
public abstract class JsonFactory {
}
