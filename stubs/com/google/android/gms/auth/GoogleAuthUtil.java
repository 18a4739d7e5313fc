package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' token source, which can't be had here: it issues a fresh
 * opaque token for a Google account that is on the device, and refuses any other.
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Ignores scope and returns a random UUID, where Play services fetches an OAuth token.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    /**
     * Issued tokens are not kept, so there is nothing to forget.
     */
    public static void clearToken(Context context, String token) {
    }
}
