/*
 * Stand-in for Google Sign-In (a sign-in service, not rebuilt here): the sign-in screen is the
 * device's account chooser for Google accounts; the chosen name comes back in the result intent
 * and is kept as the signed-in account until sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    private static final String PREFERENCES = "google_sign_in";
    private static final String KEY_EMAIL = "email";
    private static Context appContext;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        // The options are ignored here: the client never asks for scopes or email, whereas Google
        // Sign-In requests what the options name.
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || appContext == null) {
            return Tasks.forException(new Exception("Sign-in cancelled"));
        }
        preferences(appContext).edit().putString(KEY_EMAIL, name).commit();
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = preferences(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
