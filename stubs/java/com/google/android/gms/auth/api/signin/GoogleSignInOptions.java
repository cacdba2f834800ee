package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services (not on this host): behaves as a phone without them. */
public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>(), false);

    private final List<Scope> scopes;
    private final boolean email;

    private GoogleSignInOptions(List<Scope> scopes, boolean email) {
        this.scopes = scopes;
        this.email = email;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            email = options.email;
        }

        /**
         * Takes a single scope, whereas the Play services builder also accepts more as varargs.
         */
        public Builder requestScopes(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, email);
        }
    }
}
