package com.google.api.client.json.gson;

import com.google.api.client.json.JsonFactory;

/** Stand-in for the Google API client's GsonFactory. */
public class GsonFactory extends JsonFactory {
}
