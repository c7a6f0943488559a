/*
 * Stand-in for Google Play services auth (a sign-in service, not rebuilt here): hands out an
 * access token for a Google account of the device and remembers which account it was handed out
 * for, so that the Drive replacement in this folder can tell whose request it is.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                // The scope is ignored and no server is asked: any Google account on the device
                // gets a fresh random token, unlike the real getToken.
                String token = "stub." + UUID.randomUUID();
                TOKENS.put(token, accountName);
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
        TOKENS.remove(token);
    }

    /** The account that the token was handed out for, or null for a token not handed out or cleared. */
    public static String accountOf(String token) {
        return token == null ? null : TOKENS.get(token);
    }
}
