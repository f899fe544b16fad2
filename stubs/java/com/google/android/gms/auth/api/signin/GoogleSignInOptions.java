package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Google Sign-In's options: the scopes the app asks for. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>());

    private final List<Scope> scopes;

    GoogleSignInOptions(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public List<Scope> getScopes() {
        return Collections.unmodifiableList(scopes);
    }

    public static final class Builder {
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions base) {
            this.scopes = new ArrayList<>(base.scopes);
        }

        /** The local account needs no server token; the client id is not used. */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        /**
         * Google Sign-In adds the email scope here; this stub adds nothing.
         */
        public Builder requestEmail() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            // Duplicates are kept, unlike Google Sign-In's scope set.
            scopes.add(scope);
            Collections.addAll(scopes, more);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
