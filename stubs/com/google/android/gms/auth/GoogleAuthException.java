package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' auth error, which can't be had here: GoogleAccountCredential
 * catches it.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
