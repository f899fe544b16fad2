package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In. There is no Google account service here: signing in gives the
 * device's local account (named by {@link #EXTRA_EMAIL} in the sign-in screen's answer), kept in
 * the app's preferences until sign-out, so the code that runs after sign-in runs for real.
 */
public final class GoogleSignIn {
    public static final String EXTRA_EMAIL = "googleSignInAccount";
    public static final String LOCAL_ACCOUNT = "local@this.device";
    private static final String PREFS = "google_sign_in";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** The account in the sign-in screen's answer; fails when the screen answered none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Task.forException(new IllegalStateException("sign-in cancelled"));
        }
        return Task.forResult(new GoogleSignInAccount(email));
    }

    static void remember(Context context, String email) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("email", email).apply();
    }

    static void forget(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("email").apply();
    }

    /** For the sign-in screen: the device's account is now signed in. */
    public static Intent signedIn(Context context) {
        remember(context, LOCAL_ACCOUNT);
        return new Intent().putExtra(EXTRA_EMAIL, LOCAL_ACCOUNT);
    }
}
