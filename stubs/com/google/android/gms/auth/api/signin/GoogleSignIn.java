package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in, which can't be had here. It offers the device's Google accounts
 * through Android's account chooser and remembers the chosen one in a preferences file of its own.
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored here, unlike real Google sign-in, where they set the requested
        // scopes and account data.
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = store(context).getString("account", null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /**
     * Takes the chooser's result: the chosen account is signed in; a cancelled chooser fails.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return Tasks.forException(new Exception("Sign-in cancelled"));
        }
        store(GoogleSignInClient.context).edit().putString("account", email).apply();
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
