/*
 * Stand-in for Google Play services auth (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
