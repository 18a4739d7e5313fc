package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's options: the app asks only for the default sign-in.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }
}
