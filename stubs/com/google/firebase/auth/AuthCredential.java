// Stand-in for Firebase Auth's AuthCredential: holds the Google id token for a sign-in.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
