/*
 * Stand-in for Google Play services auth (a sign-in service, not rebuilt here): hands out an
 * access token for a Google account of the device and remembers it, so that the Drive
 * replacement in this folder can tell a token it handed out from any other.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = "stub." + UUID.randomUUID();
                TOKENS.add(token);
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
        TOKENS.remove(token);
    }

    public static boolean isValidToken(String token) {
        return token != null && TOKENS.contains(token);
    }
}
