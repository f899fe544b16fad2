package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

/** Stand-in for the Google API client's UserRecoverableAuthIOException: the user must sign in again. */
public class UserRecoverableAuthIOException extends IOException {
    public UserRecoverableAuthIOException(String message) {
        super(message);
    }
}
