/*
 * Stand-in for Google Sign-In (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
    }

    public Task<Void> signOut() {
        // Done at once with a finished task; the real signOut finishes later.
        GoogleSignIn.preferences(activity).edit().clear().commit();
        return Tasks.forResult(null);
    }
}
