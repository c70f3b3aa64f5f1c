/* Stand-in for Firebase Auth: in-memory email/password accounts, for this project's build and tests. */
package com.google.firebase.auth;

/** An email and password, made by EmailAuthProvider. */
public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
