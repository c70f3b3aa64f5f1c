/* Stand-in for Firebase Auth: in-memory email/password accounts, for this project's build and tests. */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
