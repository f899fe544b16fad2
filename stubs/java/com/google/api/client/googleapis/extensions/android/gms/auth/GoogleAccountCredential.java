package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

/**
 * Stand-in for the Google API client's GoogleAccountCredential: the signed-in account and the
 * OAuth scopes the local Drive is used with.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
    private final String scope;
    private Account account;

    private GoogleAccountCredential(String scope) {
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential("oauth2:" + String.join(" ", scopes));
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        this.account = account;
        return this;
    }

    public String getSelectedAccountName() {
        return account == null ? null : account.name;
    }

    public String getScope() {
        return scope;
    }
}
