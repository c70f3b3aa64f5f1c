/* Stand-in for Firebase Auth: in-memory email/password accounts, for this project's build and tests. */
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
