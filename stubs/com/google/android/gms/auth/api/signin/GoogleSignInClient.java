package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in's client: see GoogleSignIn.
 */
public final class GoogleSignInClient {
    static Context context;

    GoogleSignInClient(Context context) {
        GoogleSignInClient.context = context.getApplicationContext();
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
    }

    /**
     * Signs the remembered account in again; fails when none is remembered.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // Succeeds whenever an account is remembered. The real client may still fail and ask for
        // user interaction.
        return account == null ? Tasks.forException(new Exception("Not signed in")) : Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context).edit().remove("account").apply();
        return Tasks.forResult(null);
    }
}
