// Stand-in for Google Play services' GoogleSignInOptions (what a sign-in asks the host for).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        private final GoogleSignInOptions options;

        public Builder(GoogleSignInOptions options) {
            this.options = options;
        }

        /**
         * Nothing beyond the given options can be asked for here, so the result is those options.
         */
        public GoogleSignInOptions build() {
            return options;
        }
    }
}
