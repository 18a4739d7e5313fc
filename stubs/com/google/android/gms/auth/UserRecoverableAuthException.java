package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' recoverable auth error: the intent that lets the user fix it.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
