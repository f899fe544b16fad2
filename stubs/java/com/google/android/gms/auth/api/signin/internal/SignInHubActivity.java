package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

/**
 * Stand-in for Play services' sign-in screen: it signs the device's local account in at once and
 * answers RESULT_OK with it.
 */
public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, GoogleSignIn.signedIn(this));
        finish();
    }
}
