package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for Google Sign-In's account: the local account of this device (see
 * {@link GoogleSignIn}), named by an e-mail address.
 */
public class GoogleSignInAccount {
    public static final String ACCOUNT_TYPE = "com.google";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + email + "}";
    }
}
